/*
 * Inflates the registration layout and looks up its three text fields and its submit button by id.
 * The constructor is private, so inflate is the only way to build the binding.
 */
package com.example.topcard.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.example.topcard.R

/**
 * View binding for activity_registration.
 */
class ActivityRegistrationBinding private constructor(
    val root: LinearLayout,
    val etUsername: EditText,
    val etPhone: EditText,
    val etEmail: EditText,
    val submitButton: Button
) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityRegistrationBinding {
            // With no parent, the root comes back detached, so the caller has to set it as the
            // content view. The cast throws if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_registration, null, false) as LinearLayout
            // requireViewById throws instead of returning null when an id is missing, so a layout
            // mismatch fails here rather than at first use.
            return ActivityRegistrationBinding(
                root,
                root.requireViewById(R.id.etUsername),
                root.requireViewById(R.id.etPhone),
                root.requireViewById(R.id.etEmail),
                root.requireViewById(R.id.submitButton)
            )
        }
    }
}
