/*
 * Shows the configuration layout in a screen that a touch outside its window does not close.
 */
package com.evnoto.motionpicture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ConfigureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        setFinishOnTouchOutside(false);
    }



}
