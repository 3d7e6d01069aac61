package app.core.base.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontRendererTest {
    private static byte[][] render(String text) {
        return new FontRenderer(RuntimeEnvironment.getApplication()).render(text, "ASC", 1, 6, 8, 8, 56);
    }

    private static boolean lit(byte[][] d, int x, int y) {
        return (d[x / 8][y] & (0x80 >> (x % 8))) != 0;
    }

    // Columns in [from, to) lit in every one of the glyph rows 0..6.
    private static List<Integer> strokes(byte[][] d, int from, int to) {
        List<Integer> found = new ArrayList<>();
        for (int x = from; x < to; x++) {
            boolean all = true;
            for (int y = 0; y < 7; y++) all &= lit(d, x, y);
            if (all) found.add(x);
        }
        return found;
    }

    @Test
    public void rendersHIInFirstFourteenColumns() {
        byte[][] d = render("HI");
        assertEquals(7, d.length);
        assertEquals(8, d[0].length);

        // H: two vertical strokes in cell 0..5, a bar joining them on one row, open on others.
        List<Integer> h = strokes(d, 0, 6);
        assertEquals(2, h.size());
        int a = h.get(0), b = h.get(1);
        assertTrue(b - a >= 3);
        int barRows = 0, openRows = 0;
        for (int y = 0; y < 7; y++) {
            int between = 0;
            for (int x = a + 1; x < b; x++) if (lit(d, x, y)) between++;
            if (between == b - a - 1) barRows++;
            if (between == 0) openRows++;
        }
        assertEquals(1, barRows);
        assertEquals(6, openRows);

        // I: cell 7..12 holds one vertical stroke, alone on the middle row.
        List<Integer> i = strokes(d, 7, 13);
        assertEquals(1, i.size());
        for (int x = 7; x < 13; x++) assertEquals(x == i.get(0), lit(d, x, 3));

        // Nothing after the 14 columns of "HI" plus gap, nor on the descender row.
        for (int x = 0; x < 56; x++) {
            for (int y = 0; y < 8; y++) {
                if (x >= 14 || y == 7) assertFalse(x + "," + y, lit(d, x, y));
            }
        }
    }

    @Test
    public void longerTextGrowsPastWidth() {
        // 13 characters of 7 columns: 91 columns, padded to 12 tiles.
        assertEquals(12, render("Hello,welcome").length);
    }
}
