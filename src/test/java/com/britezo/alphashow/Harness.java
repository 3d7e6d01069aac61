/*
 * Shared setup for the Robolectric tests. reset() puts the app's statics back to a known start and
 * turns Bluetooth on. It also makes binding BluetoothLeService hand out the instance kept in
 * service. home() then launches the home screen on top of that, so reset() has to come first in
 * each test.
 */
package com.britezo.alphashow;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import app.db.DbHelper;
import app.db.TextDao;
import app.model.TextItem;

import com.britezo.alphashow.activity.HomeActivity;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;
import com.britezo.alphashow.view.CustomDialog;
import com.britezo.alphashow.view.SimulationLED;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share. */
public class Harness {
    /** The service whose binder HomeActivity gets. */
    public static BluetoothLeService service;

    /** Puts back statics that outlive a test, turns Bluetooth on, registers the binder. */
    public static void reset() throws Exception {
        BleSessionState.reset();
        BleSessionState.autoReconnect = true;
        BleSessionState.service = null;
        // 56 is the size that a badge name without size digits leaves in place, which ScanTest
        // checks.
        BleSessionState.deviceSize = 56;
        BleSessionState.gattService = null;
        BleSessionState.writeCharacteristic = null;
        BleSessionState.notifyCharacteristic = null;
        BleSessionState.commandCharacteristic = null;
        BleSessionState.readCharacteristic = null;
        BleSessionState.extraCharacteristic = null;
        BleSessionState.deviceInfoCharacteristic = null;
        BluetoothLeService.connected = false;
        BluetoothLeService.connectedGatt = null;
        TextDao.instance = null;
        // DbHelper's singleton field is reached through reflection and nulled, so the next use
        // builds a new instance rather than one from an earlier test.
        Field f = DbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        CustomDialog.visible = false;
        SimulationLED.frameList = null;

        // With the adapter off, the screens ask the user to enable Bluetooth instead, as
        // bluetoothOffAsksToEnable shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(BluetoothLeService.class);
        // Robolectric then delivers this binder to any bindService call for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    /** Launches HomeActivity; its service connection runs. */
    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Saves a text as AddActivity and the check boxes leave it. */
    public static void save(String text, int pattern, int checked) {
        TextItem item = new TextItem();
        item.setText(text);
        item.setPattern(pattern);
        item.setChecked(checked);
        TextDao.getInstance(RuntimeEnvironment.getApplication()).insert(item);
    }

    public static void idle() {
        // The main looper holds posted work until it is idled. This runs only what is due now;
        // delayed tasks need a timed idle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
