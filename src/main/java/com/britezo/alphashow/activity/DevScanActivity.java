/*
 * Scans for nearby Bluetooth LE devices, lists the ones whose names pass a prefix filter, and
 * starts a connection to the row the user taps. Scan results arrive on scanCallback and are posted
 * as TYPE_SCAN_DATA messages to messageHandler, which appends them to the devices list shared with
 * the adapter. A pull to refresh posts TYPE_SCAN, which clears the list, puts back the saved
 * connected device and runs a timed scan that stopScanTask ends. The broadcast receiver keeps row
 * status text in step with Bluetooth power and GATT broadcasts, and the SharedPrefs keys MyAddress
 * and mDeviceName identify the connected device across these paths.
 */
package com.britezo.alphashow.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.base.adapter.DeviceListAdapter;
import app.model.Labels;
import app.prefs.SharedPrefs;

import com.britezo.alphashow.R;
import com.britezo.alphashow.bluetooths.oldbluetooths.BleSessionState;
import com.britezo.alphashow.bluetooths.oldbluetooths.BluetoothLeService;
import com.britezo.alphashow.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists nearby BLE devices that pass the name filter and connects to the one tapped. Each Labels
 * row holds a device's address, name and shown status text.
 */
public class DevScanActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Set to this activity in onCreate and used by updateConnectedDevice for SharedPrefs reads.
     */
    private Context context;
    private DeviceListAdapter adapter = null;
    /**
     * Rows behind the list view; the adapter reads this same list, so a change here only shows
     * after notifyDataSetChanged.
     */
    private List<Labels> devices = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched lazily by scanLeDevice from bluetoothAdapter and kept for later start and stop
     * calls.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Created in onCreate; runs the delayed stopScanTask.
     */
    private Handler workHandler;
    /**
     * True from startScan until stopScanTask or a Bluetooth off broadcast clears it; a new scan
     * request while it is true only moves the stop back.
     */
    private boolean scanning = false;
    /**
     * Gate read by scanCallback: false drops incoming results without stopping the radio scan;
     * each scan request sets it true again.
     */
    private boolean scanEnabled = true;

    private RefreshLayout refreshLayout;
    private ListView deviceList;
    private RelativeLayout cancelButton;
    private RelativeLayout disconnectButton;
    // 连接状态广播
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Falls back to 1000 when the extra is absent, which matches neither case below,
                // so nothing happens.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth has just come on, so the connected row is restored and
                        // pull-to-refresh is armed, as checkBluetooth does when Bluetooth is
                        // already on.
                        updateConnectedDevice();
                        setRefreshListener();
                        if (refreshLayout != null)
                            refreshLayout.startRefreshing();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Turning Bluetooth off ends the scan, so the pending stop is dropped.
                        workHandler.removeCallbacks(stopScanTask);
                        scanning = false;
                        scanLeDevice(false);
                        break;
                }
                return;
            } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                // With a saved device name, the row with the saved address is marked connected or
                // added; without one, rows showing the connecting text are promoted to connected
                // instead.
                if (devices.size() > 0) {
                    if (!SharedPrefs.readString(context, "mDeviceName").equals("")) {
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).getAddress().equals(SharedPrefs.readString(context, "MyAddress"))) {
                                devices.get(i).setStatus(getString(R.string.str_connected_show));
                                break;
                            } else if (i == devices.size() - 1) {
                                Labels dev = new Labels();
                                dev.setStatus(getString(R.string.str_connected_show));
                                dev.setAddress(SharedPrefs.readString(context, "MyAddress"));
                                dev.setName(SharedPrefs.readString(context, "mDeviceName"));
                                devices.add(dev);
                            }
                        }
                    } else {
                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i).getStatus().equals(getString(R.string.str_connection_show))) {
                                devices.get(i).setStatus(getString(R.string.str_connected_show));
                            }
                        }
                    }
                } else {
                    if (!SharedPrefs.readString(context, "mDeviceName").equals("")) {
                        Labels dev = new Labels();
                        dev.setStatus(getString(R.string.str_connected_show));
                        dev.setAddress(SharedPrefs.readString(context, "MyAddress"));
                        dev.setName(SharedPrefs.readString(context, "mDeviceName"));
                        devices.add(dev);
                    }
                }

                // Without an adapter the list changes but nothing is redrawn; otherwise control
                // falls through to the notify at the end.
                if (adapter == null) {
                    return;
                }
            } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                if (devices.size() <= 0) {
                    return;
                }
                // Every row, not only the connected one, is shown as disconnected.
                for (int i = 0; i < devices.size(); i++) {
                    if (!devices.get(i).getStatus().equals(getString(R.string.str_disconnect_show))) {
                        devices.get(i).setStatus(getString(R.string.str_disconnect_show));
                    }
                }
                if (adapter == null) {
                    return;
                }
            } else if (action.equals(BleSessionState.clearListAction)) {
                if (devices == null) {
                    return;
                }
                // When the adapter is missing the clear is skipped, so the list stays as it was.
                if (adapter == null) {
                    return;
                }
                devices.clear();
            } else {
                // Other actions leave the list alone and skip the notify.
                return;
            }
            // Shared end of the connected, disconnected and clear-list branches; each branch that
            // reaches it has already checked the adapter for null.
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Message codes for messageHandler: TYPE_SCAN starts a scan, TYPE_SCAN_CLEAR empties the list
     * before a scan, TYPE_SCAN_DATA appends one scanned device.
     */
    private static final int TYPE_SCAN_DATA = 2;
    private static final int TYPE_SCAN = 0;
    private static final int TYPE_SCAN_CLEAR = 1;
    /**
     * Built during field setup with Handler(Callback), so it uses the looper of the thread that
     * creates the activity; scan results pass through it so the list is changed there rather than
     * on the scanner callback.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TYPE_SCAN:
                    scanLeDevice(true);
                    break;
                case TYPE_SCAN_CLEAR:
                    // An empty list skips the refill, so updateConnectedDevice is not called from
                    // here when there is nothing to clear.
                    if (devices.size() > 0) {
                        devices.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        // Puts the saved connected device back after the clear so it stays listed
                        // during a rescan.
                        updateConnectedDevice();
                    }
                    break;
                case TYPE_SCAN_DATA:
                    Labels dev = new Labels();
                    // These bundle keys must match the ones scanCallback writes, with DeviceAddres
                    // as spelled there.
                    String state = msg.getData().getString("DecState");
                    String addr = msg.getData().getString("DeviceAddres");
                    String name = msg.getData().getString("DeviceName");
                    int rssi = msg.getData().getInt("rssi");
                    dev.setStatus(state);
                    dev.setAddress(addr);
                    dev.setName(name);
                    dev.setRssi(rssi);
                    devices.add(dev);
                    if (devices.size() > 0 && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // scanLeDevice(false) only clears this flag, so results are dropped while the radio
            // scan keeps running until stopScanTask stops it.
            if (scanEnabled == false) {
                return;
            }
            if (result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            if (device == null) {
                return;
            }
            String deviceName = device.getName();
            if (deviceName == null) {
                return;
            }
            if (deviceName.equals("")) {
                return;
            }
            int rssi = result.getRssi();

            // Names of four characters or fewer are dropped; longer ones must contain an
            // underscore and pass isTargetDevice. For example C07_1 passes, C07X1 fails the
            // underscore test and AB_12 fails the prefix test.
            if (deviceName.length() > 4) {
                if (!deviceName.contains("_")) {
                    return;
                }

                if (!isTargetDevice(deviceName)) {
                    return;
                }
                // New scan rows always start with the disconnected text; the receiver and
                // updateConnectedDevice change it later.
                String state = getString(R.string.str_disconnect_show);
                if (devices.size() > 0) {
                    // Only devices not yet in the list are posted
                    for (int i = 0; i < devices.size(); i++) {
                        // A matching address means the device is already listed, so nothing is
                        // posted; only the last index with no match posts.
                        if (device.getAddress().equals(devices.get(i).getAddress())) {
                            break;
                        } else if (i == devices.size() - 1) {
                            Bundle bundle = new Bundle();
                            bundle.putString("DecState", state);
                            bundle.putString("DeviceAddres", device.getAddress());
                            bundle.putString("DeviceName", device.getName());
                            bundle.putInt("rssi", rssi);

                            Message message = new Message();
                            message.what = TYPE_SCAN_DATA;
                            message.setData(bundle);
                            messageHandler.sendMessage(message);
                        }
                    }
                } else {

                    // With an empty list the first matching device is posted without a lookup.
                    Bundle bundle = new Bundle();
                    bundle.putString("DecState", state);
                    bundle.putString("DeviceAddres", device.getAddress());
                    bundle.putString("DeviceName", device.getName());
                    bundle.putInt("rssi", rssi);
                    Message message = new Message();
                    message.what = TYPE_SCAN_DATA;
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * Case-sensitive prefix test on the advertised name, as String.startsWith is.
     */
    private boolean isTargetDevice(String deviceName) {
        return deviceName.startsWith("C07") || deviceName.startsWith("DP");
    }

    /**
     * Ends a timed scan: cancels any other pending copy of itself, stops the refresh animation,
     * and stops the radio scan when a scanner exists.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (stopScanTask != null && workHandler != null) {
                workHandler.removeCallbacks(stopScanTask);
            }
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
            }
            if (leScanner != null) {
                scanning = false;
                leScanner.stopScan(scanCallback);
            }
        }
    };

    /**
     * Saves the chosen device's name and address in BleSessionState, then asks the service to
     * connect when one exists. The row becomes the connecting text either way, and the tapped row
     * view is set directly because the adapter is not notified here.
     */
    private void connectDevice(int idx, View v) {
        BleSessionState.deviceName = devices.get(idx).getName();
        BleSessionState.address = devices.get(idx).getAddress();
        if (BleSessionState.service != null) {
            // Results are muted before connecting; the radio scan itself still ends through the
            // pending stopScanTask.
            scanLeDevice(false);
            BleSessionState.service.connect(devices.get(idx).getAddress());
            BleSessionState.autoReconnect = true;
        }
        devices.get(idx).setStatus(getString(R.string.str_connection_show));
        ((TextView) v.findViewById(R.id.device_connect)).setText(R.string.str_connection_show);
    }

    private void bindListeners() {
        deviceList.setOnItemClickListener(this);
        cancelButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
    }

    private void findViews() {
        refreshLayout = findViewById(R.id.refreshable_view);
        deviceList = findViewById(R.id.list_view);
        cancelButton = findViewById(R.id.rl_cancel);
        disconnectButton = findViewById(R.id.rl_disconnect);
    }

    /**
     * Runs on every onResume. Without a Bluetooth adapter the activity ends; with Bluetooth off
     * the enable request uses request code 1, and a cancelled result finishes the activity in
     * onActivityResult; with Bluetooth on the connected row is restored and pull-to-refresh is
     * armed.
     */
    private void checkBluetooth() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            updateConnectedDevice();
            setRefreshListener();
        }
    }

    /**
     * Makes the device saved under MyAddress show as connected while BluetoothLeService.connected
     * is true: a row with that address gets the connected text and saved name, otherwise a new row
     * is appended. Returns at once when no address is saved, and while not connected adds no row
     * and changes no status. Synchronized on the activity instance.
     */
    private synchronized void updateConnectedDevice() {
        String addr = SharedPrefs.readString(context, "MyAddress");
        if (addr.equals("")) {
            return;
        }
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                Labels dev = devices.get(i);
                if (dev.getAddress().equals(addr)) {
                    if (BluetoothLeService.connected) {
                        dev.setStatus(getString(R.string.str_connected_show));
                        dev.setName(SharedPrefs.readString(context, "mDeviceName"));
                    }
                    break;
                } else if (i == devices.size() - 1) {
                    if (BluetoothLeService.connected) {
                        Labels connectedDev = new Labels();
                        connectedDev.setStatus(getString(R.string.str_connected_show));
                        connectedDev.setAddress(SharedPrefs.readString(context, "MyAddress"));
                        connectedDev.setName(SharedPrefs.readString(context, "mDeviceName"));
                        devices.add(connectedDev);
                    }
                }
            }
        } else {
            // This Labels is only added when connected; otherwise it is discarded.
            Labels dev = new Labels();
            if (BluetoothLeService.connected) {
                dev.setStatus(getString(R.string.str_connected_show));
                dev.setAddress(SharedPrefs.readString(context, "MyAddress"));
                dev.setName(SharedPrefs.readString(context, "mDeviceName"));
                devices.add(dev);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With enable true it clears the list through TYPE_SCAN_CLEAR, unmutes results, starts a radio
     * scan if none is running and schedules stopScanTask. With enable false it only mutes results
     * and stops the refresh animation, leaving a running scan to stopScanTask or onDestroy.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothAdapter == null) {
            Log.e("TAG", "scanLeDevice()   bluetoothAdapter==null");
            return;
        }
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (enable) {
            // The clear is posted, not done inline, so it runs in queue order: scan rows queued
            // before it are added and then wiped with the rest.
            Message message = new Message();
            message.what = TYPE_SCAN_CLEAR;
            messageHandler.sendMessage(message);
            scanEnabled = true;
            if (scanning) {
                if (stopScanTask == null) {
                    return;
                }
                if (workHandler == null) {
                    return;
                }
                // A scan is already running, so the pending stop is removed and the one posted
                // below restarts the full timeout from now instead of adding a second stop.
                workHandler.removeCallbacks(stopScanTask);

            } else {
                // getBluetoothLeScanner can return null, for example while Bluetooth is off; then
                // neither a scan nor a timed stop is set up.
                if (leScanner == null) {
                    return;
                }
                leScanner.startScan(scanCallback);
                scanning = true;
            }
            // The scan runs for six seconds
            workHandler.postDelayed(stopScanTask, 1000 * 6);
        } else {
            scanEnabled = false;
            if (refreshLayout != null) {
                refreshLayout.finishRefreshing();
            }
        }
    }

    /**
     * Each pull posts TYPE_SCAN rather than scanning directly, so the scan starts from
     * messageHandler. Called on every resume and Bluetooth-on broadcast.
     */
    private void setRefreshListener() {
        refreshLayout.setRefreshListener(new RefreshLayout.RefreshListener() {

            @Override
            public void onRefresh() {
                Message message = new Message();
                message.what = TYPE_SCAN;
                messageHandler.sendMessage(message);
            }
        }, 0);
    }

    /**
     * When a service exists, auto reconnect is turned off before the disconnect, the saved address
     * and name are blanked so updateConnectedDevice stops adding the row back, and the static GATT
     * handles are cleared. The list is then emptied only if the adapter exists.
     */
    public void resetConnection() {
        if (BleSessionState.service != null) {
            BleSessionState.autoReconnect = false;
            BleSessionState.reset();
            BleSessionState.service.disconnect();
            SharedPrefs.writeString(DevScanActivity.this, "MyAddress", "");
            SharedPrefs.writeString(DevScanActivity.this, "mDeviceName", "");
            BluetoothLeService.connected = false;
            BluetoothLeService.connectedGatt = null;
            BleSessionState.gattService = null;
            BleSessionState.writeCharacteristic = null;
            BleSessionState.notifyCharacteristic = null;
        }
        if (devices != null) {
            if (adapter == null) {
                return;
            }
            devices.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is started for a result here; refusing it ends the
        // activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_cancel:
                finish();
                overridePendingTransition(R.anim.activity_rx, R.anim.activity_close);
                break;
            case R.id.rl_disconnect:
                // Mutes scan results, drops the connection and the list, then starts the refresh
                // animation.
                scanLeDevice(false);
                resetConnection();
                if (refreshLayout != null) {
                    refreshLayout.startRefreshing();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devscan);
        context = this;
        workHandler = new Handler();

        // Views must be found before bindListeners and the adapter hookup, which use them.
        findViews();
        bindListeners();
        adapter = new DeviceListAdapter(this, devices);
        deviceList.setAdapter(adapter);
        // The receiver stays registered until onDestroy, so status updates also arrive while the
        // activity is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction(BleSessionState.clearListAction);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stopScanTask != null && workHandler != null) {
            workHandler.removeCallbacks(stopScanTask);
        }
        // Mutes results and stops a scan still running before the receiver is removed and the
        // list is emptied.
        scanLeDevice(false);
        // Still true only if a scan started and stopScanTask never ran; its callbacks were removed
        // above, so it cannot run later.
        if (scanning) {
            leScanner.stopScan(scanCallback);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (devices != null) {
            devices.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int idx, long id) {
        if (devices.size() > 0) {
            // Taps on rows not showing the disconnected text are ignored.
            if (devices.get(idx).getStatus().equals(getString(R.string.str_disconnect_show))) {
                // Connect only while no listed device is connected or connecting
                boolean flag = true;
                // Checks the whole list: with rows [disconnected, connecting], tapping row 0 finds
                // row 1 not disconnected, flag becomes false and nothing connects.
                for (int i = 0; i < devices.size(); i++) {
                    if (!devices.get(i).getStatus().equals(getString(R.string.str_disconnect_show))) {
                        flag = false;
                    }
                }

                if (flag) {
                    connectDevice(idx, v);
                }
            } else {
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks Bluetooth each time the activity returns, which also re-arms pull-to-refresh.
        checkBluetooth();
    }

}
