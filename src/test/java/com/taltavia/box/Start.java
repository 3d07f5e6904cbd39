package com.taltavia.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric as
 * Android would, prints what the screen shows, then taps 同意 and prints what that did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the same manifest lookup as PrivacyActivityTest, so it fails unless the launcher is
        // PrivacyActivity.
        PrivacyActivity activity = PrivacyActivityTest.launch(app);
        System.out.println("Launched " + activity.getLocalClassName() + "; the screen shows:");
        for (String text : PrivacyActivityTest.texts(activity.findViewById(R.id.contentContainer), new ArrayList<>())) {
            // Indents the continuation lines of multi-line texts under their first line.
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        PrivacyActivityTest.tap(activity, "同意");
        // The printed activity is null if the tap started nothing.
        System.out.println("Tapped 同意: agreed_privacy = "
                + activity.getPreferences().getBoolean("agreed_privacy", false) + " in cook_app; started "
                + shadowOf(app).getNextStartedActivity());
    }
}
