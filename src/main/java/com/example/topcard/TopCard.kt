package com.example.topcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.example.topcard.view.TopCardActivity

object TopCard {
    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var bundle : Bundle

    fun init(key: Int, someClass: SomeClass) {
        bundle = Bundle()
        bundle.putInt("key",key)
        bundle.putSerializable("class",someClass)
    }


    fun start(context: Context) {
        // Passes the bundle as intent extras, and fails if init was never called.
        ContextCompat.startActivity(context, Intent(context, TopCardActivity::class.java).putExtras(bundle), null)
    }

    fun getSomeClass(): SomeClass {
        // Returns the instance given to init.
        return bundle.getSerializable("class") as SomeClass
    }
}
