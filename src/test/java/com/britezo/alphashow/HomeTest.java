/*
 * Checks the home screen's LED preview. It covers which saved texts become frames, how brightness
 * and speed map to the preview's colour and scroll delay, and that the screen redraws and unbinds
 * across the lifecycle. Frames are compared with the activity's own renderText output at each
 * frame's size, so the tests check selection and order, not glyph shapes.
 */
package com.britezo.alphashow;

import static com.britezo.alphashow.Harness.save;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.db.TextDao;
import app.model.ByteGrid;
import app.model.TextItem;

import com.britezo.alphashow.activity.HomeActivity;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.view.SimulationLED;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Screen on, so the preview has frames to compare.
        BleSessionState.screenOn = 1;
    }

    void assertFrames(HomeActivity home, String... texts) {
        List<ByteGrid> frames = SimulationLED.frameList;
        assertEquals(texts.length, frames.size());
        for (int i = 0; i < texts.length; i++)
            assertTrue(texts[i], Arrays.deepEquals(home.renderText(texts[i], frames.get(i).getSize()), frames.get(i).getData()));
    }

    int litDots(View led) {
        // Draws the view into an offscreen bitmap and counts pixels exactly in the lit colour;
        // anti-aliased edges differ from it, so only dot interiors count.
        Bitmap b = Bitmap.createBitmap(led.getWidth(), led.getHeight(), Bitmap.Config.ARGB_8888);
        led.draw(new Canvas(b));
        int lit = 0, colour = Color.parseColor(SimulationLED.ledColor);
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == colour) lit++;
        return lit;
    }

    @Test
    public void previewDrawsSavedTextsAndRestoresStateOnResume() {
        // One unchecked text; with nothing checked every saved text is shown, so HI becomes the
        // only frame.
        save("HI", 2, 0);
        BleSessionState.brightness = 3;
        BleSessionState.speed = 2;
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        Harness.idle();
        assertNotNull(BleSessionState.service);
        // No badge is connected; the home screen stays.
        assertFalse(home.isFinishing());
        assertFrames(home, "HI");
        // Expected pairs: brightness 3 gives #cc0000 and speed 2 gives 210 ms; after resume,
        // brightness 8 gives #ff4c4c with the bar at 7, and speed 8 gives 30 ms. The delays fit
        // 270 minus 30 times speed.
        assertEquals("#cc0000", SimulationLED.ledColor);
        assertEquals(210, SimulationLED.scrollDelay);
        View led = ((ViewGroup) home.findViewById(R.id.rl_led_bg)).getChildAt(0);
        assertTrue(litDots(led) > 0);

        BleSessionState.brightness = 8;
        BleSessionState.speed = 8;
        // Pausing and resuming must read the shared state again into the preview and the bars.
        c.pause().resume();
        assertEquals("#ff4c4c", SimulationLED.ledColor);
        assertEquals(30, SimulationLED.scrollDelay);
        assertEquals(7, ((SeekBar) home.findViewById(R.id.seekbar_b)).getProgress());
        assertTrue(litDots(led) > 0);

        c.pause().stop().destroy();
        // Destroying the activity has to unbind it from the service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void previewShowsGreetingAllTextsOrOnlyTheChecked() {
        HomeActivity home = Harness.home();
        // With no saved texts, the preview falls back to a greeting.
        assertFrames(home, "Hello,welcome to use Alpha Show!");

        save("A", 0, 0);
        save("B", 1, 1);
        save("C", 2, 0);
        save("D", 0, 1);
        // B and D are checked, so only they appear, in saved order; clearing every check brings
        // all four back.
        home.updateLedFrames(true);
        assertFrames(home, "B", "D");

        TextDao dao = TextDao.getInstance(RuntimeEnvironment.getApplication());
        for (TextItem item : dao.loadAll()) dao.updateChecked(0, item.getId());
        home.updateLedFrames(true);
        assertFrames(home, "A", "B", "C", "D");
    }
}
