/*
 * Checks that StartApp.open gives a player screen with four rows, none marked current, no track at
 * 0:00 / 0:00 and Play shown, and that a screen's two service bindings are released on stop and
 * made again on restart.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the player screen opens with its title, its list and its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void thePlayerScreenOpens() {
        assertEquals("Title: Audio\n"
                + "   Tone A\n"
                + "   Tone B\n"
                + "   Remote tone\n"
                + "   Live stream\n"
                + "Now: No track  0:00 / 0:00\n"
                + "Controls: [Play] [Prev] [Next] [Shuffle] [Repeat]\n", StartApp.describe(StartApp.open()));
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThemAndComingBackBindsAgain() {
        StartApp.open();
        Application app = RuntimeEnvironment.getApplication();
        // The screen already opened by StartApp.open keeps its own bindings, so the asserts below
        // count only the new screen's two.
        int others = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<Audio607624> screen =
                Robolectric.buildActivity(Audio607624.class).create().start();
        assertEquals(others + 2, shadowOf(app).getBoundServiceConnections().size());
        // No pump runs between start and stop, which is the case the test's name describes: the
        // count must still fall back to others.
        screen.stop();
        assertEquals(others, shadowOf(app).getBoundServiceConnections().size());
        // restart runs onRestart and onStart again, so the screen binds both services anew.
        screen.restart();
        assertEquals(others + 2, shadowOf(app).getBoundServiceConnections().size());
    }
}
