/*
 * Drives the home screen against a simulated LedBadge at a fixed address. Each test resets shared
 * state, connects the way the scan screen does, then checks what reaches the badge, the
 * preferences and the preview. connect() must run before the helpers that read home, since it is
 * what sets that field. Seek bars are moved through slide(), which calls the activity's
 * stop-tracking handler directly and then drains the main looper so posted work lands.
 */
package com.britezo.alphashow;

import static com.britezo.alphashow.Harness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.prefs.SharedPrefs;
import badge.LedBadge;

import com.britezo.alphashow.activity.HomeActivity;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;
import com.britezo.alphashow.view.CustomDialog;
import com.britezo.alphashow.view.SimulationLED;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    static final String ADDR = "11:22:33:44:55:66";
    Application app = RuntimeEnvironment.getApplication();
    LedBadge badge;
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Fresh statics and a freshly bound service for every test; without this, a connection or
        // frame list left by an earlier test would leak in.
        Harness.reset();
        badge = new LedBadge("C07048_1", ADDR);
    }

    /** Connects as DevScanActivity does when the user taps the badge. */
    void connect() {
        home = Harness.home();
        BleSessionState.deviceName = "C07048_1";
        BleSessionState.address = ADDR;
        BleSessionState.service.connect(ADDR);
        idle();
    }

    int switchIcon() {
        // Reads back which drawable resource the switch icon was built from, so tests can tell
        // swich_on from swich_off.
        return shadowOf(((ImageView) home.findViewById(R.id.iv_swich)).getDrawable()).getCreatedFromResId();
    }

    void slide(int bar, int progress) {
        SeekBar s = home.findViewById(bar);
        s.setProgress(progress);
        home.onStopTrackingTouch(s);
        idle();
    }

    int progress(int bar) {
        return ((SeekBar) home.findViewById(bar)).getProgress();
    }

    @Test
    public void connectEnablesNotificationsAndShowsDialog() {
        connect();
        assertTrue(BluetoothLeService.connected);
        assertEquals(ADDR, SharedPrefs.readString(app, "MyAddress"));
        assertEquals("C07048_1", SharedPrefs.readString(app, "mDeviceName"));
        // The badge named C07048_1 is expected to set the device size to 48, replacing the 56 that
        // Harness.reset leaves.
        assertEquals(48, BleSessionState.deviceSize);
        // The standard client characteristic configuration descriptor; notifications count as
        // enabled when it holds ENABLE_NOTIFICATION_VALUE.
        UUID cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BleSessionState.notifyCharacteristic.getDescriptor(cccd).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BleSessionState.readCharacteristic.getDescriptor(cccd).getValue());
        assertArrayEquals(new long[]{500, 200, 500, 1},
                shadowOf(app.getSystemService(android.os.Vibrator.class)).getPattern());
        // The connected dialog is launched as an activity, so it is built from that intent to
        // check that it marks itself visible and closes on OK.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomDialog.class.getName(), dialog.getComponent().getClassName());
        CustomDialog shown = Robolectric.buildActivity(CustomDialog.class, dialog).setup().get();
        assertTrue(CustomDialog.visible);
        shown.findViewById(R.id.tv_ok).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void screenOnOff() {
        connect();
        home.findViewById(R.id.rl_swich).performClick();
        idle();
        assertEquals(1, badge.screen);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                BleSessionState.screenAction.equals(i.getAction()) && i.getIntExtra("value", -1) == 1));
        assertEquals(R.drawable.swich_on, switchIcon());
        assertNotNull(SimulationLED.frameList);
        home.findViewById(R.id.rl_swich).performClick();
        idle();
        assertEquals(0, badge.screen);
        assertEquals(R.drawable.swich_off, switchIcon());
        // Turning the screen off clears the preview's frame list, which SimulationLED draws with
        // every dot dark.
        assertNull(SimulationLED.frameList);
    }

    @Test
    public void brightnessAndSpeed() {
        connect();
        slide(R.id.seekbar_b, 5);
        // The value sent is one above the bar's progress: progress 5 gives brightness 6, progress
        // 3 gives speed 4, and speed 4 gives a 150 ms scroll step.
        assertEquals(6, badge.brightness);
        assertEquals("#ff1a1a", SimulationLED.ledColor);
        slide(R.id.seekbar_s, 3);
        assertEquals(4, badge.speed);
        assertEquals(150, SimulationLED.scrollDelay);

        // With reconnecting off, drop leaves the badge disconnected, so the later slides only
        // toast and the badge keeps its earlier values.
        BleSessionState.autoReconnect = false;
        badge.drop();
        idle();
        slide(R.id.seekbar_b, 2);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        assertEquals(6, badge.brightness);
        slide(R.id.seekbar_s, 7);
        assertEquals(4, badge.speed);
    }

    @Test
    public void badgeReports() {
        BleSessionState.speed = 5;
        BleSessionState.screenOn = 1;
        connect();
        String colour = SimulationLED.ledColor;
        // A report of 2 with value 0 is expected to set speed to 1 and the speed bar to 0; a
        // report of 3 with value 5 moves the brightness bar to 4 and changes the LED colour; a
        // report of 0 with 0 turns the switch icon off.
        badge.report(2, 0);
        idle();
        assertEquals(1, BleSessionState.speed);
        assertEquals(0, progress(R.id.seekbar_s));
        badge.report(3, 5);
        idle();
        assertEquals(4, progress(R.id.seekbar_b));
        assertNotEquals(colour, SimulationLED.ledColor);
        assertEquals(R.drawable.swich_on, switchIcon());
        badge.report(0, 0);
        idle();
        assertEquals(R.drawable.swich_off, switchIcon());
    }

    @Test
    public void reconnect() {
        // A saved address and name make the home screen connect on launch without a scan; that
        // counts as the badge's first connection.
        SharedPrefs.writeString(app, "MyAddress", ADDR);
        SharedPrefs.writeString(app, "mDeviceName", "C07048_1");
        home = Harness.home();
        assertTrue(BluetoothLeService.connected);
        assertEquals(1, badge.connections());
        badge.drop();
        // While autoReconnect is true, a dropped link is reconnected, raising the count to 2; once
        // it is false the count stays.
        idle();
        assertTrue(BluetoothLeService.connected);
        assertEquals(2, badge.connections());
        BleSessionState.autoReconnect = false;
        badge.drop();
        idle();
        assertFalse(BluetoothLeService.connected);
        assertEquals(2, badge.connections());
    }
}
