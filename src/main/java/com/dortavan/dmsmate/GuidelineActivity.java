package com.dortavan.dmsmate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows how to mount the camera; opened from the device home page.
 */
public class GuidelineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide is only the static layout; the page keeps no state and sends nothing to the
        // device.
        setContentView(R.layout.activity_guideline);
    }
}
