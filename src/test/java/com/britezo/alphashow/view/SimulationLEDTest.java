/*
 * Renders "HI" into one 56-column frame and checks the pixels that SimulationLED draws at each dot
 * centre. setUp sets the view's static settings and frame list before building the view. Because
 * these are static, every test starts from the same values. A null frameList means the display is
 * off, and running the looper for one scrollDelay tests the scrolling.
 */
package com.britezo.alphashow.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import app.core.base.font.FontRenderer;
import app.model.ByteGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SimulationLEDTest {
    /**
     * Equals ledColor, so a lit dot's centre pixel must match it exactly.
     */
    private static final int RED = Color.parseColor("#ff0000");
    private SimulationLED view;
    private byte[][] data;

    @Before
    public void setUp() {
        // These settings are static and shared, so they are set again before every test; otherwise
        // drawsNoneLitWhenOff's null frameList would carry into later tests.
        SimulationLED.dotRadius = 4f;
        SimulationLED.dotSpacingX = 1f;
        SimulationLED.dotSpacingY = 1f;
        SimulationLED.curveDivisor = 8f;
        SimulationLED.scrollDelay = 100;
        SimulationLED.ledColor = "#ff0000";
        Activity activity = Robolectric.setupActivity(Activity.class);
        // 56 columns make 7 tiles of 8 columns; data[tile][row] holds one byte per tile row,
        // leftmost column in the top bit.
        data = new FontRenderer(activity).render("HI", "ASC", 1, 6, 8, 8, 56);
        ByteGrid frame = new ByteGrid();
        frame.setData(data);
        SimulationLED.frameList = new ArrayList<>();
        SimulationLED.frameList.add(frame);
        view = new SimulationLED(activity, null);
        // The 672 by 120 size is the one draw() and the dot coordinates rely on.
        activity.setContentView(view, new ViewGroup.LayoutParams(672, 120));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 56 dots of step 12 px (radius 4, gap 4) span 668 px, centred in 672; top margin 120 / 8.
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(672, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void assertShows(Bitmap bitmap, int shift) {
        for (int c = 0; c < 56; c++) {
            for (int r = 0; r < 8; r++) {
                // The shift wraps around: with shift 1, dot 55 shows source column 0.
                int x = (c + shift) % 56;
                // Column x is bit 7 - x % 8 of tile x / 8; for x = 9 that is tile 1 with mask
                // 0x40.
                boolean lit = (data[x / 8][r] & (0x80 >> (x % 8))) != 0;
                // Dot centres: x = 2 margin + 4 radius + 12c, and y = 15 top + 4 radius + 12r; for
                // example, dot (1, 0) sits at (18, 19).
                assertEquals(c + "," + r, lit, bitmap.getPixel(6 + 12 * c, 19 + 12 * r) == RED);
            }
        }
    }

    @Test
    public void drawsLitDotsWhereFrameIsLit() {
        assertShows(draw(), 0);
    }

    @Test
    public void drawsNoneLitWhenOff() {
        // With no frames, every dot centre must be opaque and not red.
        SimulationLED.frameList = null;
        Bitmap bitmap = draw();
        for (int c = 0; c < 56; c++) {
            for (int r = 0; r < 8; r++) {
                int pixel = bitmap.getPixel(6 + 12 * c, 19 + 12 * r);
                assertNotEquals(RED, pixel);
                assertEquals(255, Color.alpha(pixel));
            }
        }
    }

    @Test
    public void scrollsOneColumnLeftPerStep() {
        draw();
        // One scrollDelay of 100 ms moves the picture one column left, so dot c shows source
        // column c + 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertShows(draw(), 1);
    }
}
