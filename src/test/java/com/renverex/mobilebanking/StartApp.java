/*
 * Runs the launcher once to save a screenshot and print the screen's visible texts for inspection,
 * asserting nothing about what they show.
 */
package com.renverex.mobilebanking;

import com.renverex.mobilebanking.activities.AuthorizationActivity;

import org.junit.Test;

/**
 * The README's start command: starts the launcher activity under Robolectric against the stub
 * server, lets the splash pass, writes the screen to target/screens/start.png and prints its texts.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        AuthorizationActivity activity = launch();
        // The absolute path tells where screenshot() wrote the image, whatever the working
        // directory is.
        System.out.println("Screen written to " + screenshot(activity.getWindow().getDecorView(), "start").getAbsolutePath());
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
