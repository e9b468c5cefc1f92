/*
 * Robolectric tests for TopCardActivity. Each test drives the page's "Android" bridge with JSON
 * messages and taps mock NFC tags through onNewIntent. It then checks the APDUs the shadowed
 * IsoDep receives and the JavaScript evaluated back into the WebView. The Card queues live in a
 * companion, so they are shared by every IsoDep and are cleared before each test. Exceptions that
 * escape on any thread are collected and fail the test in noCrash. Each test calls open first, and
 * a read or load message must reach the activity before a card is tapped.
 */
package com.example.topcard

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcB
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.webkit.JsResult
import android.widget.Button
import android.widget.EditText
import com.example.topcard.postmessage.PostMessage
import com.example.topcard.view.RegistrationActivity
import com.example.topcard.view.TopCardActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

/**
 * The Config registers Card, so Robolectric backs every IsoDep in this class with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TopCardActivityTest.Card::class])
class TopCardActivityTest {

    /** The card: every IsoDep the activity makes answers from the same queue and records what it is sent. */
    @Implements(IsoDep::class)
    class Card : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray {
            sent += data
            // removeFirst throws on an empty queue, so a test must queue one response per command
            // the activity will send.
            return responses.removeFirst()
        }

        companion object {
            /**
             * Arrays are compared by reference in a list, so the asserts check single entries with
             * assertArrayEquals.
             */
            val sent = mutableListOf<ByteArray>()
            val responses = ArrayDeque<ByteArray>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<TopCardActivity>
    /**
     * The getter reads controller each time, so it always returns the activity from the latest
     * open.
     */
    private val activity get() = controller.get()
    /**
     * Fetches the object the activity registered under "Android". Calls on it run on the test
     * thread, not the WebView's JavaScript thread.
     */
    private val bridge get() = shadowOf(activity.webView).getJavascriptInterface("Android") as PostMessage

    @Before
    fun nfcHardware() {
        // Both the package feature and the shadow adapter's hardware flag are set, so
        // NfcAdapter.getDefaultAdapter returns an adapter.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        Card.sent.clear()
        Card.responses.clear()
        // Catches exceptions that kill any thread, including coroutine workers, so a crash off the
        // main thread still fails the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    /** An exception that escapes a bridge or NFC coroutine would crash the app. */
    private val crashes = mutableListOf<Throwable>()

    @After
    fun noCrash() {
        // The handler is reset before the assert, so it does not outlive the test even when the
        // assert fails.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
    }

    private fun open(intent: Intent = Intent(app, TopCardActivity::class.java)) {
        // setup() runs create, start, resume and makes the activity visible.
        controller = Robolectric.buildActivity(TopCardActivity::class.java, intent).setup()
        // onResume posts the example contract: it lands when its toast shows.
        await { ShadowToast.getTextOfLatestToast() == "Contract load" }
    }

    /** Bridge calls run on Dispatchers.IO: idle the main looper until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // 500 rounds of 20 ms give roughly 10 s before the test fails.
        repeat(500) {
            // Runs the main-looper tasks that IO coroutines posted, so their effects are visible
            // to the condition.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** Taps an IsoDep card (tech 3), or a card with another technology. */
    private fun tapCard(vararg responses: String, tech: Int = 3) {
        // Responses are answered in the order given, one per transceive.
        responses.forEach { Card.responses += hex(it) }
        // The id 12 34 56 78 reappears in card-info as SCNumber 0000000012345678, zero-padded to
        // 16 hex digits.
        val tag = Tag.createMockTag(hex("12 34 56 78"), intArrayOf(tech), arrayOf(Bundle()), 0L)
        // As on a device, the intent reaches the activity while it is paused.
        controller.pause().newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).resume()
        // Lets the work posted during the tap, such as the evaluated JavaScript, run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun startOpensTheWebAppWithTheBridgeAndNfcDispatch() {
        val someClass = SomeClass()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The 42 and the object given here come back from the started intent's "key" extra and
        // from getSomeClass.
        TopCard.init(42, someClass)
        TopCard.start(host)
        // nextStartedActivity removes the intent from the shadow's queue, so it can only be read
        // once.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(TopCardActivity::class.java.name, intent.component!!.className)
        assertEquals(42, intent.getIntExtra("key", 0))
        assertSame(someClass, TopCard.getSomeClass())

        // Opening with the captured intent gives the activity the same extras TopCard.start put
        // in.
        open(intent)
        assertEquals("https://app.example/webapp/home", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") is PostMessage)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        assertSame(activity, nfc.enabledActivity)
        // Each inner array is one alternative, so a tag with either NfcB or IsoDep alone is
        // dispatched.
        assertArrayEquals(arrayOf(arrayOf(NfcB::class.java.name), arrayOf(IsoDep::class.java.name)), nfc.techLists)
        // Pausing must turn foreground dispatch off for the same activity.
        controller.pause()
        assertSame(activity, nfc.disabledActivity)
    }

    @Test
    fun readCardSendsTheCardImageToThePage() {
        open()
        // Three read commands, each naming the card image slot its answer fills.
        bridge.postMessage("""{"action":"read-card","data":[
            {"ImageBinFName":"Environment","Request":{"CLA":"94","INS":"B2","P1":"01","P2":"3C","LC":"1D","Data":""}},
            {"ImageBinFName":"ContractList","Request":{"CLA":"94","INS":"B2","P1":"01","P2":"50","LC":"1D","Data":""}},
            {"ImageBinFName":"Counters","Request":{"CLA":"94","INS":"B2","P1":"01","P2":"69","LC":"1D","Data":""}}]}""")
        // The flag drops once the read commands are in place, which switches the activity from
        // writing to reading.
        await { !activity.isWriteRequest }
        // cardRead posts the commands before it clears the flag: let them reach the view model.
        shadowOf(Looper.getMainLooper()).idle()
        // A different page is loaded so that the check after the tap can show the tap did not
        // reload it.
        activity.webView.loadUrl("https://app.example/webapp/card")

        // A trailing 90 00 is stripped and the rest becomes lowercase hex: "05 90 00 11 90 00"
        // gives 05900011. The third answer ends in 62 82, not 90 00, so all six bytes are kept as
        // ab9000cd6282.
        tapCard("05 90 00 11 90 00", "AB CD 90 00", "AB 90 00 CD 62 82")
        // LC 1D with empty data and no LE gives a 5-byte command.
        assertArrayEquals(hex("94 B2 01 3C 1D"), Card.sent[0])
        val cardInfo = """javascript:(GetActionFromApp('card-info', {"SCNumber":"0000000012345678",""" +
            """"SCImage":{"Environment":"05900011","ContractList":"abcd","Counters":"ab9000cd6282"}}))"""
        assertEquals(cardInfo, shadowOf(activity.webView).lastEvaluatedJavascript)
        // The tap pauses and resumes the activity: the page stays where it was, and stays in read mode.
        assertEquals("https://app.example/webapp/card", shadowOf(activity.webView).lastLoadedUrl)
        // Waits out work that runs late after the resume before checking that the flag did not
        // flip back.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isWriteRequest)

        // A card without IsoDep is not sent anything.
        tapCard(tech = 2)
        // The count is still 3 from the first tap.
        assertEquals(3, Card.sent.size)
    }

    @Test
    fun loadContractWritesTheNextCardAndSendsEachResult() {
        open()
        bridge.postMessage("""{"action":"load-contract","data":[
            {"CLA":"94","INS":"8A","P1":"81","P2":"00","LC":"04","LE":"07","Data":"37 17 41 AF"},
            {"CLA":"00","INS":"C0","P1":"00","P2":"00","LC":"00","LE":"05","Data":""}]}""")
        // The load shows a toast of its own, after the one open waited for.
        await { ShadowToast.shownToastCount() == 2 }

        // "12 34 90 00" becomes SW1 90, SW2 00, DataLen 2, Data 1234. "69 82" has only status
        // bytes, so DataLen is 0 and Data is empty.
        tapCard("12 34 90 00", "69 82")
        assertEquals(2, Card.sent.size)
        assertArrayEquals(hex("94 8A 81 00 04 37 17 41 AF 07"), Card.sent[0])
        // LC 00 is dropped and LE 05 is kept.
        assertArrayEquals(hex("00 C0 00 00 05"), Card.sent[1])
        assertEquals(
            "javascript:(GetActionFromApp('cmnds-results', [" +
                """{"Request":{"CLA":"94","INS":"8A","P1":"81","P2":"00","LC":"04","LE":"07","Data":"37 17 41 AF"},""" +
                """"Response":{"SW1":"90","SW2":"00","DataLen":2,"Data":"1234"}},""" +
                """{"Request":{"CLA":"00","INS":"C0","P1":"00","P2":"00","LC":"00","LE":"05","Data":""},""" +
                """"Response":{"SW1":"69","SW2":"82","DataLen":0,"Data":""}}]))""",
            shadowOf(activity.webView).lastEvaluatedJavascript
        )

        // The contract is written once: the card after it is read.
        tapCard()
        // No responses were queued and nothing was sent, so the second card's card-info carries an
        // empty image.
        assertEquals(2, Card.sent.size)
        assertEquals(
            """javascript:(GetActionFromApp('card-info', {"SCNumber":"0000000012345678","SCImage":{}}))""",
            shadowOf(activity.webView).lastEvaluatedJavascript
        )
    }

    @Test
    fun bridgeMessagesThatAreNotJsonLackAFieldOrHoldBadValuesChangeNothing() {
        open()
        // In turn: text that is not JSON, a request missing most of its fields, a read command
        // with LC and data, and an empty contract list.
        bridge.postMessage("read-card")
        bridge.postMessage("""{"action":"read-card","data":[{"ImageBinFName":"Environment","Request":{"CLA":"94"}}]}""")
        bridge.postMessage("""{"action":"read-card","data":[{"ImageBinFName":"Environment","Request":""" +
            """{"CLA":"94","INS":"B2","P1":"01","P2":"3C","LC":"02","Data":"01 02"}}]}""")
        bridge.postMessage("""{"action":"load-contract","data":[]}""")
        // Gives any background handling time to post its results before the asserts.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // The activity stays in write mode and keeps running, and noCrash also confirms nothing
        // threw.
        assertTrue(activity.isWriteRequest)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registrationResultShowsInADialogThatCanCloseTheSession() {
        open()
        // The WebChromeClient's alert handler is called directly, as the page would.
        shadowOf(activity.webView).webChromeClient.onJsAlert(activity.webView, "", "Registered", JsResult {})
        bridge.postMessage("""{"action":"return-to-register"}""")
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        // The registration form is started for a result with request code 589.
        assertEquals(589, started.requestCode)

        val registration = Robolectric.buildActivity(RegistrationActivity::class.java, started.intent).setup().get()
        // The email is left empty, which shows below as "Your email: " with nothing after it.
        registration.requireViewById<EditText>(R.id.etUsername).setText("dana")
        registration.requireViewById<EditText>(R.id.etPhone).setText("0501234567")
        registration.requireViewById<Button>(R.id.submitButton).performClick()
        assertTrue(registration.isFinishing)
        val result = shadowOf(registration)
        assertEquals(Activity.RESULT_OK, result.resultCode)

        // Hands the registration's result back to the top card activity, which shows the dialog.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Registered", shadowOf(dialog).title)
        assertEquals("Your username: dana\nYour phone: 0501234567\nYour email: ", shadowOf(dialog).message)
        // The negative button closes only the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // The same result is delivered again to get a fresh dialog for the positive button.
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The positive button finishes the top card activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeSessionFromThePageFinishesWithAToast() {
        open()
        bridge.postMessage("""{"action":"close-session"}""")
        // Finishing happens off the test thread, so the test waits for it.
        await { activity.isFinishing }
        assertEquals("Session Closed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backStepsThroughHistoryBeforeLeaving() {
        open()
        val webView = shadowOf(activity.webView)
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        webView.setCanGoBack(true)
        // With history available, the key is consumed and the page goes back one step instead of
        // the activity closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, down))
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        // With no history, the down and up pair falls through to the default back handling, which
        // finishes the activity.
        activity.dispatchKeyEvent(down)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // goBack is not called again, so the second press left the activity instead.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
