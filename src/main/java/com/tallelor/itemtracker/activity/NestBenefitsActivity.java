/*
 * Offers two ways into Nest setup. havePin opens NestPinActivity. connect opens NestPinActivity
 * and then NestWebViewActivity, so the web view sits above the PIN screen in the back stack. Both
 * paths finish this screen, so back does not return to it.
 */
package com.tallelor.itemtracker.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;

import com.tallelor.itemtracker.R;

public class NestBenefitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nest_benefits);

        findViewById(R.id.havePin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), NestPinActivity.class));
                finish();
            }
        });

        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), NestPinActivity.class));
                startActivity(new Intent(getApplicationContext(), NestWebViewActivity.class));
                finish();
            }
        });
    }
}
