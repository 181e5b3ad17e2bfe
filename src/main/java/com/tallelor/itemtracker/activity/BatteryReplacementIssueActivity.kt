/*
 * Shows a static battery replacement issue layout. The go-back button, the toolbar home item and
 * the back key all lead to the same exit: finish the activity and slide it out toward the bottom.
 * The activity itself is the click listener, registered in onCreate.
 */
package com.tallelor.itemtracker.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.tallelor.common.DaggerAndroid
import com.tallelor.itemtracker.R

/*
 * Battery replacement issue screen with a button that goes back to the item.
 */
class BatteryReplacementIssueActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        DaggerAndroid.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_replacement_issue)

        val goBackButton = findViewById<Button>(R.id.button_go_back_to_item)
        goBackButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view == findViewById<Button>(R.id.button_go_back_to_item)) {
            onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        finish()
        // This has to follow finish(). The 0 means the screen being revealed gets no enter
        // animation.
        overridePendingTransition(0, R.anim.slide_to_bottom)
    }
}
