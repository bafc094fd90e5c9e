/*
 * Fills the welcome screen with localized texts. When Get Started is pressed, it records in the
 * shared preferences that onboarding is complete and moves on to the tab host.
 */
package com.brarotra.BraroTraCarWash.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.R;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Log.i("INFO", "Inside WelcomeActivity onCreate...");

        ((TextView) findViewById(R.id.text_welcome_title)).setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_WELCOME"));
        ((TextView) findViewById(R.id.text_welcome_greeting_line_1)).setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_1"));
        ((TextView) findViewById(R.id.text_welcome_greeting_line_2)).setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GREETING_LINE_2"));

        // The button label comes from the same localized lookup as the texts above.
        Button buttonGetStarted = (Button) findViewById(R.id.button_welcome_get_started);
        buttonGetStarted.setText(AppManager.getLocalizedString("com.brarotra.BraroTraCarWash.STRING_WELCOME_FRAGMENT_GET_STARTED"));
        buttonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed GET STARTED");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the same preferences file name as the rest of the app, so any code reading
                // KEY_USER_COMPLETED_ONBOARDING there sees the flag.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.brarotra.BraroTraCarWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                editor.putBoolean("com.brarotra.BraroTraCarWash.KEY_USER_COMPLETED_ONBOARDING", true);
                // commit writes synchronously, so the flag is stored before the tab host starts.
                editor.commit();

                startActivity(new Intent(WelcomeActivity.this, TabsActivity.class));
                // Finishing removes the welcome screen from the task, so back from the tab host
                // does not return here.
                finish();
            }
        });
    }
}
