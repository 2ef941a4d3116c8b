package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
