/*
 * Shows a prompt whose button asks the system for fine location access. Whatever the user answers,
 * the result callback closes the activity, so this screen never inspects the outcome itself.
 */
package com.tallelor.itemtracker.activity

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.tallelor.itemtracker.R

/**
 * Asks for the fine location permission and closes once the user has answered.
 */
class PermissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission)
        findViewById<Button>(R.id.enable_permissions).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ActivityCompat.requestPermissions(this@PermissionActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_REQUEST_LOCATION)
            }
        })
    }

    /**
     * This runs for any request code and for grant or denial alike, because neither requestCode
     * nor grantResults is read before finish().
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        finish()
    }

    companion object {
        /**
         * This value comes back as requestCode in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_LOCATION = 1
    }
}
