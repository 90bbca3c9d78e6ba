/*
 * Displays the activity_test layout on creation and adds no behaviour of its own.
 */
package com.quavetia.vpnclient.sdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
