package io.rong.imkit.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the kit's full-screen pages, which draw their own top bar; they set up their page in createApp. */
public class RongBaseNoActionbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        createApp(savedInstanceState);
    }

    protected void createApp(Bundle savedInstanceState) {
    }
}
