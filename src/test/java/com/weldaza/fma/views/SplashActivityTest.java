package com.weldaza.fma.views;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.weldaza.fma.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.State;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The launcher loads the studio list; when the server knows no studios for the app's owner it
     * shows the error dialog, and its retry button loads the list again and goes on.
     */
    @Test
    public void launcherShowsRetryableErrorWhenStudioListFails() {
        State state = StandIn.start().state();
        String owner = state.owner.id;
        // With an owner ID the server doesn't know, it lists no studios, so the launcher's load
        // fails.
        state.owner.id = "unknown";
        try {
            StandIn.App app = new StandIn.App(false);
            app.launch();
            assertTrue(app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
            assertTrue(app.current() instanceof SplashActivity);

            // Put back before the retry, so that the retry's load succeeds and the launcher moves
            // on.
            state.owner.id = owner;
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(app.waitFor(() -> !(app.current() instanceof SplashActivity), 20000));
        } finally {
            // Runs even when an assertion fails, so the owner is restored for anything that runs
            // afterwards.
            state.owner.id = owner;
        }
    }
}
