/*
 * Inflates the top card layout, whose root must be a WebView, and exposes that single view as both
 * root and webView.
 */
package com.example.topcard.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.example.topcard.R

/**
 * View binding for activity_top_card, whose root is the WebView itself.
 */
class ActivityTopCardBinding private constructor(val root: WebView, val webView: WebView) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTopCardBinding {
            val root = inflater.inflate(R.layout.activity_top_card, null, false) as WebView
            // The same instance is passed twice, so either name reaches one WebView.
            return ActivityTopCardBinding(root, root)
        }
    }
}
