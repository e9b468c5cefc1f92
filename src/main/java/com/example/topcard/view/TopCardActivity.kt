/*
 * Hosts a web app in a WebView and links it to the device's NFC reader. On its first resume it sets
 * up the WebView with a JavaScript bridge; on each resume it hands the WebView to the view model's
 * NFC manager and enables foreground dispatch, so NfcB or IsoDep tags arrive here through
 * onNewIntent. Bridge callbacks post read or write command sets into the view model, and each sets
 * a write flag. The NFC manager receives that flag with every discovered tag. The page can also open
 * RegistrationActivity, whose result is shown in a dialog that can end the session. Dispatch is
 * turned off again in onPause.
 */
package com.example.topcard.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.topcard.databinding.ActivityTopCardBinding
import com.example.topcard.model.RequestJson
import com.example.topcard.postmessage.PostMessage
import com.example.topcard.postmessage.PostMessageInterface
import com.example.topcard.utils.Constants
import com.example.topcard.viewmodel.MainViewModel
import kotlinx.coroutines.launch

class TopCardActivity : AppCompatActivity(), PostMessageInterface {

    private lateinit var binding: ActivityTopCardBinding
    private val viewModel: MainViewModel by viewModels()
    private lateinit var postMessage: PostMessage
    private var intentFiltersArray: Array<IntentFilter>? = null
    /**
     * Each inner array lists technologies that a tag must all support, and the outer array ORs
     * those lists together. This NfcF default is replaced in startNfcProcess before dispatch is
     * enabled.
     */
    private var techListsArray = arrayOf(arrayOf(NfcF::class.java.name))
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    lateinit var webView: WebView
    /**
     * Holds the text of the last JavaScript alert, which becomes the title of the registration
     * result dialog.
     */
    var jsMessage: String? = null

    /**
     * Passed to the NFC manager with every discovered tag. loadContract sets it to true, and
     * cardRead or a completed write sets it back to false, so a contract is written once.
     */
    var isWriteRequest = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTopCardBinding.inflate(layoutInflater)
        webView = binding.webView
        setContentView(binding.root)
        // This is null on devices without NFC, and the ?. calls in onResume and onPause then skip
        // dispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        postMessage = PostMessage()
        // The listener is set before the bridge is exposed, so the bridge already has this
        // activity to call back.
        postMessage.setListener(this)
        postMessage.postMessage(Constants.writeJsonExample)
        // Page scripts reach the bridge through a global object named Android.
        webView.addJavascriptInterface(postMessage, "Android")
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl("https://app.example/webapp/home")
        // Alerts serve as a message channel rather than being shown. Confirm lets the JavaScript
        // alert call return, and returning true suppresses the default dialog.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                Log.d("LogTag", message)
                jsMessage = message
                result.confirm()
                return true
            }
        }

    }

    private fun startNfcProcess() {
        viewModel.nfcManager.setWebview(webView)
        try {
            // SINGLE_TOP sends tag intents to this running instance through onNewIntent, rather
            // than starting a new copy of the activity.
            val intent =
                Intent(
                    this,
                    javaClass,
                ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_MUTABLE lets the system add the tag extras to the intent when it fires.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
            // A tag matches if it supports NfcB or IsoDep, because each technology sits in its own
            // inner array.
            techListsArray = arrayOf(
                arrayOf(NfcB::class.java.name),
                arrayOf(IsoDep::class.java.name)
            )
        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.message, Toast.LENGTH_SHORT).show()
            Log.d("NfcReadDataActivity", ex.message.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. startNfcProcess must run before the dispatch call below, because
        // that call uses the pending intent and tech lists it builds, and before initWebView, so
        // that the view model is made here before the example contract reaches it on another thread.
        // The WebView is set up on the first resume only, so a tag or a return from registration
        // does not reload the page.
        startNfcProcess()
        if (!::postMessage.isInitialized) initWebView()
        nfcAdapter?.enableForegroundDispatch(
            this,
            pendingIntent,
            intentFiltersArray,
            techListsArray
        )
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must only be active while the activity is in the foreground, so it
        // is switched off here.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest tag intent.
        setIntent(intent)
        useIntent(intent)
    }

    private fun useIntent(intent: Intent) {
        // Intents without an action or an EXTRA_TAG are ignored.
        val action = intent.action ?: return
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        // An NfcB tag without IsoDep is ignored too.
        val isoDep = IsoDep.get(tag) ?: return
        // Only ACTION_TECH_DISCOVERED intents reach the manager, and the current write flag
        // chooses its mode.
        if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
            lifecycleScope.launch { manageIsoRequest(isoDep) }
        }
    }

    private fun manageIsoRequest(isoDep: IsoDep) {
        if (viewModel.nfcManager.manageIsoRequest(this, isoDep, isWriteRequest)) isWriteRequest = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun cardRead(data: MutableMap<String, Array<Int?>>) {
        Log.i("PostMessageInterface", "cardRead")
        // postValue is used because bridge callbacks can arrive off the main thread. Observers
        // then receive the latest map on the main thread.
        viewModel.apduReadCommands.postValue(data)
        isWriteRequest = false

    }

    override fun returnToRegister() {
        val intent = Intent(this, RegistrationActivity::class.java)
        // 589 identifies this request, and the result comes back through onActivityResult.
        startActivityForResult(intent, 589)
        Log.i("PostMessageInterface", "returnToRegister")
    }

    override fun loadContract(data: Array<RequestJson?>) {
        // Write commands are queued and the flag is switched, so the next scanned tag is written
        // rather than read.
        viewModel.apduWriteCommands.postValue(data)
        isWriteRequest = true
        // The Toast is posted to the main looper because this callback may run on the bridge's
        // thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@TopCardActivity, "Contract load", Toast.LENGTH_SHORT).show()
        }
        Log.i("PostMessageInterface", "loadContract")
    }


    override fun closeSession() {
        // The bridge calls this off the main thread, so the work is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@TopCardActivity, "Session Closed", Toast.LENGTH_SHORT).show()
            Log.i("PostMessageInterface", "closeSession")
            onBackPressed()
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 589) {
            // On RESULT_OK, the three registration fields appear one per line in a dialog titled
            // with the last JavaScript alert. Close Session ends the activity through
            // closeSession, while Continue only dismisses the dialog.
            if (resultCode == RESULT_OK) {
                AlertDialog.Builder(this)
                    .setTitle(jsMessage)
                    .setMessage("Your username: ${data?.getStringExtra("username") + System.getProperty("line.separator")}Your phone: ${data?.getStringExtra("phone") + System.getProperty("line.separator")}Your email: ${data?.getStringExtra("email")}")
                    .setPositiveButton("Close Session") { _, _ ->
                        closeSession()
                    }
                    .setNegativeButton("Continue", null)
                    .show()
            }
        }
    }

}
