/*
 * Walks the app's screens the way a user would at launch, starting from the package's launch
 * intent. Each pass builds the activity named by the current intent and waits until it finishes or
 * reaches the tab host or welcome screen. It then prints the screen's visible texts and follows
 * the next activity that screen started. On the welcome screen it presses Get Started to move on.
 * The loop ends when a screen starts no further activity, so the tab host ends the walk unless
 * something else starts from it.
 */
package com.brarotra.BraroTraCarWash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarotra.BraroTraCarWash.activities.TabsActivity;
import com.brarotra.BraroTraCarWash.activities.WelcomeActivity;
import com.brarotra.BraroTraCarWash.utilities.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does, from the manifest's launcher activity, against the back-end
 * stand-in serving stubs/backend/data, and prints the screens that it passes through. Run it with
 * the command in README.md.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws ClassNotFoundException {
        // The launcher activity declared in the manifest, resolved through the package manager
        // exactly as the home screen would resolve it.
        Intent intent = AppManager.getInstance().getPackageManager().getLaunchIntentForPackage(AppManager.getInstance().getPackageName());
        while (intent != null) {
            // The class comes from the intent's component name, so any activity the previous
            // screen started can be built here; asSubclass throws if the named class is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Loading screens finish themselves, while the tab host and welcome screen stay open,
            // so these three conditions cover every screen the walk can stop on.
            waitFor(() -> activity.isFinishing() || activity instanceof TabsActivity || activity instanceof WelcomeActivity);
            System.out.println("Screen: " + screen.getSimpleName() + " " + texts(activity.getWindow().getDecorView()));
            if (activity instanceof WelcomeActivity) {
                // The welcome screen waits for this button, and without the click it would start
                // nothing and the walk would stop there.
                activity.findViewById(R.id.button_welcome_get_started).performClick();
            }
            // The loader may ask for its next screen more than once: the first request counts.
            intent = shadowOf(activity).getNextStartedActivity();
            // Dropping the remaining queued starts keeps a repeated request from being read as the
            // next screen's successor on the following pass.
            shadowOf(AppManager.getInstance()).clearNextStartedActivities();
        }
    }

    /**
     * Collects texts depth-first, parent before children, in child order, so the printed list
     * follows the layout from top to bottom; buttons are TextViews and are included, while hidden
     * or empty views are skipped.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
            }
        }
        return texts;
    }
}
