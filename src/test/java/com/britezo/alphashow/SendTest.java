/*
 * Drives the send flow from the text list to a LedBadge that answers the app's GATT writes, then
 * checks what reached the badge's ffe1 characteristic and which toast the user saw. setUp resets
 * the harness and creates a fresh badge before each test. send() can store the badge in shared
 * prefs so the home screen reconnects to it, then taps Send. Tests run the main looper with idle()
 * or waitMs() so acknowledgements and timers fire, then read badge.writes(), header() and rows().
 */
package com.britezo.alphashow;

import static com.britezo.alphashow.Harness.idle;
import static com.britezo.alphashow.Harness.save;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import app.core.base.font.FontRenderer;
import app.prefs.SharedPrefs;
import badge.LedBadge;

import com.britezo.alphashow.activity.FontListActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * The badge's address, also written as "MyAddress" in send(); the two must match for the home
     * screen to reconnect to this badge.
     */
    static final String ADDR = "11:22:33:44:55:66";
    Application app = RuntimeEnvironment.getApplication();
    LedBadge badge;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // A new badge for each test, built after the reset, so writes, headers and packets start
        // empty.
        badge = new LedBadge("C07048_1", ADDR);
    }

    /** The saved badge is reconnected by the home screen; then the user taps Send in the list. */
    View send(boolean connected) {
        // When false no badge is saved, so Send finds no connection and shows "Not connected", as
        // notConnectedSendsNothing checks.
        if (connected) {
            SharedPrefs.writeString(app, "MyAddress", ADDR);
            SharedPrefs.writeString(app, "mDeviceName", "C07048_1");
        }
        Harness.home();
        View button = Robolectric.buildActivity(FontListActivity.class).setup().get().findViewById(R.id.rl_send);
        // The button is returned so a test can tap Send a second time.
        button.performClick();
        return button;
    }

    void waitMs(long ms) {
        // Advances the main looper's clock and runs the delayed posts that fall due, so timeouts
        // and resends happen without real waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void sendsEachCheckedTextAfterTheLastAcknowledgement() {
        save("HI", 1, 1);
        // The third argument marks a text as checked; "NO" has 0 and is skipped, so only two
        // transfers reach the badge and header(1) belongs to "HELLO WORLD".
        save("NO", 0, 0);
        save("HELLO WORLD", 2, 1);
        send(true);
        idle();
        assertEquals("Sent successfully", ShadowToast.getTextOfLatestToast());

        // The badge C07048 is 48 columns wide: "HI" fills 6 tiles, an even count, in 3 packets.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 3, -1, 0}, badge.header(0));
        // rows(0) is the packet payload rejoined, which must equal the renderer's output at this
        // badge's 48-column width.
        assertTrue(Arrays.deepEquals(new FontRenderer(app).render("HI", "ASC", 1, 6, 8, 8, 48), badge.rows(0)));
        // The second header follows the third packet's acknowledgement.
        assertEquals(7, badge.writes().get(4).length);
        // 11 characters of 8 columns make 11 tiles, an odd count: 6 packets, the last half 0xFF.
        assertArrayEquals(new byte[]{2, 2, 2, 3, 6, -1, 1}, badge.header(1));
        assertTrue(Arrays.deepEquals(new FontRenderer(app).render("HELLO WORLD", "ASC", 2, 6, 8, 8, 48), badge.rows(1)));
        List<byte[]> writes = badge.writes();
        byte[] last = writes.get(writes.size() - 1);
        // The last write is the sixth packet of the second text, so its index byte is 5.
        assertEquals(5, last[0]);
        // Bytes 9 to 16 are the second half of that 16-byte payload; with 11 tiles this half is
        // padding, and 0xFF reads as -1 in a signed byte.
        for (int i = 9; i < 17; i++) assertEquals(-1, last[i]);

        // Success dismissed the loading dialog, so its timeout never fires.
        waitMs(20000);
        // An unchanged toast after 20 seconds shows that no timeout toast replaced the success
        // message.
        assertEquals("Sent successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondSendTapLeavesNoDialogShowing() {
        save("HI", 1, 1);
        View button = send(true);
        // The first dialog is captured before the second tap, because after that tap
        // getLatestDialog returns the newer dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        button.performClick();
        idle();
        // Runs well past any timeout, so a dialog still showing at this point would stay up.
        waitMs(20000);
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unacknowledgedPacketIsResentThreeTimesThenFails() {
        save("HI", 1, 1);
        save("AB", 1, 1);
        // Two texts are saved, yet only the first is ever written, because its packet 0 fails.
        send(true);
        // The header is acknowledged; packet 0 never is.
        badge.setSilent(true);
        idle();
        waitMs(2000);
        List<byte[]> writes = badge.writes();
        // One header plus four copies of packet 0: the first write and three resends.
        assertEquals(5, writes.size());
        for (int i = 1; i < 5; i++) assertArrayEquals(writes.get(1), writes.get(i));
        // The repeated write is packet 0, because its index byte is 0.
        assertEquals(0, writes.get(1)[0]);
        assertEquals("Send failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unacknowledgedHeaderTimesOut() {
        save("HI", 1, 1);
        // Silent from the start, so even the header goes unacknowledged.
        badge.setSilent(true);
        send(true);
        // One millisecond short of the timeout there is no toast; the next millisecond brings it,
        // so the header timeout is exactly 1000 ms.
        waitMs(999);
        assertNull(ShadowToast.getTextOfLatestToast());
        waitMs(1);
        assertEquals("Send timed out", ShadowToast.getTextOfLatestToast());
        // The header is written only once and is not resent, unlike the packets.
        assertEquals(1, badge.writes().size());
    }

    @Test
    public void notConnectedSendsNothing() {
        save("HI", 1, 1);
        send(false);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertTrue(badge.writes().isEmpty());
    }
}
