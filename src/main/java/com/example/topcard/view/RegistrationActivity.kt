/*
 * Collects a username, phone and email, and returns them to the calling activity as a result.
 */
package com.example.topcard.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.topcard.databinding.ActivityRegistrationBinding

class RegistrationActivity : AppCompatActivity() {

    private lateinit var binding : ActivityRegistrationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra keys must match those TopCardActivity reads in onActivityResult. The fields
        // are sent as typed, even when empty.
        binding.submitButton.setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("username", binding.etUsername.text.toString())
            returnIntent.putExtra("phone", binding.etPhone.text.toString())
            returnIntent.putExtra("email", binding.etEmail.text.toString())
            setResult(Activity.RESULT_OK, returnIntent)
            // Finishing after setResult is what delivers the data back to the caller.
            finish()
        }

    }


}
