/*
 * Exercises the device scan screen with simulated badges. scan() advertises the badges, opens the
 * screen and pulls the list down so a BLE scan starts. The tests then check which names are
 * listed, how a row changes when tapped, and that the scan stops on time, stops on leaving and
 * restarts after a disconnect. Rows are read by asking the adapter for a fresh view, so they
 * reflect item state rather than the views on screen.
 */
package com.britezo.alphashow;

import static com.britezo.alphashow.Harness.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.SharedPrefs;
import badge.LedBadge;

import com.britezo.alphashow.activity.DevScanActivity;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;
import com.britezo.alphashow.view.RefreshLayout;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    BluetoothLeScanner scanner;
    ActivityController<DevScanActivity> screen;
    DevScanActivity scan;
    ListView list;
    RefreshLayout refresh;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // Scan callbacks registered on this shadowed scanner show whether a scan is running.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /** With these badges advertising, opens the scan screen and pulls the list down. */
    LedBadge[] scan(String... names) throws Exception {
        // Launching home first binds the service, so BleSessionState.service is set before a row
        // is tapped.
        Harness.home();
        LedBadge[] badges = new LedBadge[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each address ends in the index, which keeps addresses distinct for up to ten names.
            badges[i] = new LedBadge(names[i], "11:22:33:44:55:6" + i);
            badges[i].advertise();
        }
        screen = Robolectric.buildActivity(DevScanActivity.class).setup();
        scan = screen.get();
        list = scan.findViewById(R.id.list_view);
        refresh = scan.findViewById(R.id.refreshable_view);
        // A drag from y 10 to 400 in 40-pixel moves is the pull that starts the refresh.
        touch(MotionEvent.ACTION_DOWN, 10);
        for (int y = 40; y <= 400; y += 40)
            touch(MotionEvent.ACTION_MOVE, y);
        touch(MotionEvent.ACTION_UP, 400);
        // One second lets the spinner animation run before its end is forced below.
        idleFor(1);
        // Robolectric runs the spinner's (child 1) animation but skips View.onAnimationEnd, which a
        // real draw pass calls and SwipeRefreshLayout waits for to call its listener.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(refresh.getChildAt(1));
        idle();
        return badges;
    }

    void touch(int action, int y) {
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
    }

    void idleFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    View row(int i) {
        // A null convertView makes the adapter inflate a new row on every call.
        return list.getAdapter().getView(i, null, list);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bluetoothOffAsksToEnable() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DevScanActivity a = Robolectric.buildActivity(DevScanActivity.class).setup().get();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(a.isFinishing());
        // Refusing to enable Bluetooth closes the scan screen.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanListsOnlyBadgeNames() throws Exception {
        // Only C07048_1 and DP_12345 are expected to pass the name filter; DP_1, C07048 and
        // XY_12345 are dropped.
        LedBadge[] b = scan("C07048_1", "DP_12345", "DP_1", "C07048", "XY_12345");
        assertTrue(refresh.isRefreshing());
        // Advertising again must not add duplicate rows; the count stays at 2.
        b[0].advertise();
        b[1].advertise();
        idle();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(i), R.id.device_name));
            assertEquals("Disconnected", text(row(i), R.id.device_connect));
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList("C07048_1", "DP_12345")), names);
        // Six more seconds take the scan to its end, which removes the callback and stops the
        // spinner.
        idleFor(6);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void leavingDuringTheScanStopsIt() throws Exception {
        scan("C07048_1");
        screen.pause().stop().destroy();
        // Destroying the screen mid-scan has to unregister the scan callback.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectToBadgeWithoutSizeDigitsKeepsTheSize() throws Exception {
        scan("C07_LED1");
        list.performItemClick(row(0), 0, 0);
        idle();
        assertTrue(BluetoothLeService.connected);
        // C07_LED1 carries no size digits, so the 56 from Harness.reset stays.
        assertEquals(56, BleSessionState.deviceSize);
    }

    @Test
    public void connectByTappingRow() throws Exception {
        scan("C07048_1");
        // As a Disconnect earlier left it.
        BleSessionState.autoReconnect = false;
        View row = row(0);
        list.performItemClick(row, 0, 0);
        // The tapped row reads Connecting at once, before the looper runs the connection.
        assertEquals("Connecting", text(row, R.id.device_connect));
        idle();
        assertTrue(BluetoothLeService.connected);
        // A tap turns autoReconnect back on even after a Disconnect cleared it.
        assertTrue(BleSessionState.autoReconnect);
        assertEquals("Connected", text(row(0), R.id.device_connect));
    }

    @Test
    public void disconnect() throws Exception {
        LedBadge badge = scan("DP_12345")[0];
        list.performItemClick(row(0), 0, 0);
        // Past the first scan's end, so a scan callback below means a new scan.
        idleFor(6);
        // DP_12345 is expected to set the device size to 64.
        assertEquals(64, BleSessionState.deviceSize);
        scan.findViewById(R.id.rl_disconnect).performClick();
        // After Disconnect, reconnecting is off, the saved address is blank and the GATT link is
        // gone. One connection means no reconnect happened, and a new scan is running that lists
        // the badge as Disconnected.
        idleFor(2);
        assertFalse(BleSessionState.autoReconnect);
        assertEquals("", SharedPrefs.readString(RuntimeEnvironment.getApplication(), "MyAddress"));
        assertNull(BluetoothLeService.connectedGatt);
        assertFalse(BluetoothLeService.connected);
        assertEquals(1, badge.connections());
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Disconnected", text(row(0), R.id.device_connect));
    }
}
