/*
 * Runs a bound Android service that owns the BLE GATT connection and keeps it in static fields, so
 * BleSessionState can write commands through it. initialize() must run first to get the adapter
 * and a Handler. connect() then opens the link, and the GATT callback discovers services, stores
 * characteristics in BleSessionState, enables notifications and shows CustomDialog through
 * dialogHandler. Device reports on the read characteristic update BleSessionState and are
 * rebroadcast as intents. sendPackets() runs a stop-and-wait transfer: a header, then one 16-byte
 * packet per acknowledgement on the notify characteristic, each guarded by a 220 ms resend timer,
 * with the result reported through TransferCallback.
 */
package com.britezo.alphashow.bluetooths.oldbluetooths;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import app.prefs.SharedPrefs;

import com.britezo.alphashow.view.CustomDialog;

import java.util.UUID;

public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared with BleSessionState's send methods. It is cleared by closeGatt(), and it must be
     * non-null on a disconnect event for reconnect() to run.
     */
    public static BluetoothGatt connectedGatt;
    public static boolean connected = false;

    /**
     * Packets of the transfer in progress, as built by buildPackets. sendIndex is the next packet
     * to write, and retryCount counts the resends of the current one.
     */
    private byte[][] packets = null;
    private int sendIndex = 0;
    private int retryCount = 0;
    private int sending = 0;//当前是否处于发送状态，0不发送，1发送中

    private Handler handler = null;
    private Runnable resendRunnable;
    private TransferCallback sendListener;

    /**
     * Built while the service is constructed, so it runs on that thread's looper, which for an
     * Android service is the main thread. The GATT callback posts message 0 here to start
     * CustomDialog unless it is already visible; any other message does nothing.
     */
    private Handler dialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!CustomDialog.visible) {
                        Intent it = new Intent(BluetoothLeService.this, CustomDialog.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    }
                    break;
                case 1:
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is only requested here; its result arrives later in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                connectedGatt = gatt;
                connected = true;

                // The saved pair is overwritten only when both values are non-empty; otherwise the
                // name saved earlier is read back below.
                if (!BleSessionState.deviceName.equals("") && !BleSessionState.address.equals("")) {
                    SharedPrefs.writeString(BluetoothLeService.this, "MyAddress", BleSessionState.address);
                    SharedPrefs.writeString(BluetoothLeService.this, "mDeviceName", BleSessionState.deviceName);
                }

                String name = SharedPrefs.readString(BluetoothLeService.this, "mDeviceName");
                // deviceSize comes from the stored name. A "DP_" prefix gives 64; otherwise
                // characters 3 to 5 are read as digits, e.g. "ABC032xx" gives 32. Names that are not
                // digits there, and names shorter than 6 characters, keep the previous size.
                if (!name.equals("") && name.length() >= 6) {
                    if (name.substring(0, 3).equals("DP_")) {
                        BleSessionState.deviceSize = 64;
                    } else {
                        try {
                            BleSessionState.deviceSize = Integer.parseInt(name.substring(3, 6));
                        } catch (NumberFormatException e) {
                            // deviceSize stays as it was.
                        }
                    }
                }

                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                System.out.println("======================连接上设备");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // mode is reset because only type-34 reports from the device refresh it.
                connected = false;
                BleSessionState.mode = 0;

                gatt.close();
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                System.out.println("======================连接断开");
                // connectedGatt becomes null through closeGatt(), which disconnect() and onUnbind
                // call, so a disconnect the app asked for skips the reconnect, while a dropped
                // link reconnects when autoReconnect is set.
                if (connectedGatt != null) {
                    if (BleSessionState.autoReconnect) {
                        reconnect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Old references are cleared first, so a characteristic missing after this
                // discovery reads as null rather than as one from an earlier connection.
                // deviceInfoCharacteristic is replaced only when its service exists.
                BleSessionState.writeCharacteristic = null;
                BleSessionState.notifyCharacteristic = null;
                BleSessionState.commandCharacteristic = null;
                BleSessionState.readCharacteristic = null;
                BleSessionState.extraCharacteristic = null;

                BluetoothGattService deviceInfoService = gatt.getService(UUID.fromString(BleSessionState.deviceInfoServiceUuid));
                BluetoothGattService dataService = gatt.getService(UUID.fromString(BleSessionState.serviceUuid));
                if (dataService != null) {
                    // Notifications are enabled on the read characteristic, which carries status
                    // reports, and on the notify characteristic, whose notifications act as the
                    // per-packet acknowledgements in onCharacteristicChanged.
                    BleSessionState.readCharacteristic = dataService.getCharacteristic(UUID.fromString(BleSessionState.readUuid));
                    setNotification(gatt, BleSessionState.readCharacteristic, true);

                    BleSessionState.notifyCharacteristic = dataService.getCharacteristic(UUID.fromString(BleSessionState.notifyUuid));
                    setNotification(gatt, BleSessionState.notifyCharacteristic, true);

                    BleSessionState.commandCharacteristic = dataService.getCharacteristic(UUID.fromString(BleSessionState.commandUuid));

                    BleSessionState.writeCharacteristic = dataService.getCharacteristic(UUID.fromString(BleSessionState.writeUuid));

                    BleSessionState.extraCharacteristic = dataService.getCharacteristic(UUID.fromString(BleSessionState.extraUuid));
                }
                if (deviceInfoService != null) {
                    BleSessionState.deviceInfoCharacteristic = deviceInfoService.getCharacteristic(UUID.fromString(BleSessionState.deviceInfoUuid));
                    setNotification(gatt, BleSessionState.deviceInfoCharacteristic, true);
                }

                broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

                // After the vibration, the dialog is started by posting to dialogHandler, so the
                // activity launch happens on that handler's thread rather than on the GATT
                // callback thread.
                vibrate();
                Message msg = new Message();
                msg.what = 0;
                dialogHandler.sendMessage(msg);

            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (BleSessionState.readUuid.equals(characteristic.getUuid().toString())) {
                // Frames are [type, value], and both bytes are made unsigned: 0xC8 arrives as -56
                // and becomes 200. A frame shorter than two bytes throws
                // ArrayIndexOutOfBoundsException.
                byte[] v = characteristic.getValue();
                int type = v[0];
                int value = v[1];

                if (type < 0) type += 256;
                if (value < 0) value += 256;
                Intent it = null;
                switch (type) {
                    case 0:
                        System.out.println("开关屏-------------------------->" + value);

                        BleSessionState.screenOn = value;
                        it = new Intent(BleSessionState.screenAction);
                        it.putExtra("value", value);
                        sendBroadcast(it);
                        break;
                    case 2:
                        System.out.println("移动速度-------------------------->" + value);
                        // Speed 0 is raised to 1, so speed listeners receive at least 1.
                        if (value == 0 || value == 1)
                            value = 1;
                        BleSessionState.speed = value;
                        it = new Intent(BleSessionState.speedAction);
                        it.putExtra("value", value);
                        sendBroadcast(it);
                        break;
                    case 3:
                        System.out.println("亮度-------------------------->" + value);
                        // After the unsigned conversion the value cannot be negative, so this only
                        // turns 0 into 1.
                        if (value <= 0)
                            value = 1;

                        BleSessionState.brightness = value;
                        it = new Intent(BleSessionState.brightnessAction);
                        it.putExtra("value", value);
                        sendBroadcast(it);
                        break;
                    // Mode reports update state without a broadcast, and any other type is
                    // ignored.
                    case 34:
                        BleSessionState.mode = value;
                        break;
                }
            }

            if (BleSessionState.notifyUuid.equals(characteristic.getUuid().toString())) {
                // While sending, any notification on this characteristic counts as the
                // acknowledgement of the last write, header or packet, and its content is not
                // checked.
                if (sending == 1) {
                    System.out.println("发送成功---------------index:" + (sendIndex - 1));
                    // Cancels the pending resend of the packet just acknowledged; the header write
                    // has no such timer.
                    if (resendRunnable != null)
                        handler.removeCallbacks(resendRunnable);

                    if (packets.length > 0) {
                        if (sendIndex < packets.length) {
                            final int index = sendIndex;
                            if (handler == null)
                                handler = new Handler();

                            retryCount = 0;//重试次数归零

                            // The runnable keeps its own index, so each retry rewrites the same
                            // packet. It reposts itself every 220 ms: firings 1 to 3 resend and
                            // raise retryCount to 3, and the fourth, about 880 ms after the first
                            // write, stops and reports failure.
                            resendRunnable = new Runnable() {
                                public void run() {
                                    if (retryCount >= 3) {
                                        handler.removeCallbacks(resendRunnable);
                                        System.out.println("发送失败-------------------停止>");
                                        sendListener.onSendFailure();//返回发送失败事件
                                    } else {
                                        writePacket(index);
                                        //如果发送失败会调用这里重发
                                        handler.postDelayed(resendRunnable, 220);
                                        retryCount++;
                                        System.out.println("重发:" + index + "-------------------------重发次数:" + retryCount);
                                    }
                                }
                            };

                            handler.postDelayed(resendRunnable, 220);

                            // sendIndex advances after the write, so the next acknowledgement logs
                            // sendIndex - 1, which is this packet.
                            writePacket(sendIndex);
                            System.out.println("packets.length:" + packets.length + "---------------index:" + sendIndex);
                            sendIndex++;
                        } else {
                            // Acknowledgement of the last packet ends the transfer. Setting
                            // sending back to 0 makes later notifications be ignored until the
                            // next sendPackets.
                            handler.removeCallbacks(resendRunnable);

                            sending = 0;
                            System.out.println("---------------发送完成！");
                            sendListener.onSendSuccess();
                        }
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        private void vibrate() {
            // Durations in milliseconds: the first value is the delay before vibrating, then on
            // and off alternate, and -1 plays the pattern once without repeating.
            long[] pattern = {500, 200, 500, 1}; // 停止开启停止开启
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        }
    };

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Hands bound clients this service instance directly, which works only for clients in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }


    /**
     * The frame is the packet index as one byte, then the packet's bytes, giving 17 with 16-byte
     * packets. The width is taken from packets[0], since buildPackets makes every row the same
     * length. The index is cast to byte, so packet 200 goes out as 0xC8.
     */
    private void writePacket(int index) {
        if (bluetoothAdapter == null || connectedGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        byte[] wr = new byte[packets[0].length + 1];

        for (int i = 0; i < wr.length; i++) {
            if (i == 0)
                wr[i] = (byte) index;
            else
                wr[i] = packets[index][i - 1];
        }

        if (BleSessionState.writeCharacteristic != null) {
            BleSessionState.writeCharacteristic.setValue(wr);
            connectedGatt.writeCharacteristic(BleSessionState.writeCharacteristic);
        }
    }

    /**
     * 7-byte header: mode, index+1, count, constant 3, packet count, 0xFF, row parity. Its acknowledgement
     * triggers packet 0. The packet count is cast to byte, so it wraps above 255.
     */
    private void writeHeader(int evenNumber, int mode, int index, int count) {
        if (bluetoothAdapter == null || connectedGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        byte[] wr = new byte[7];
        wr[0] = (byte) mode;
        wr[1] = (byte) (index + 1);
        wr[2] = (byte) count;
        wr[3] = 3;
        wr[4] = (byte) packets.length;//包数
        wr[5] = -1;
        wr[6] = (byte) evenNumber;//偶数标识，0为偶数，1为奇数

        if (BleSessionState.writeCharacteristic != null) {
            sendIndex = 0;//发送文字
            System.out.println("-------------------<发送文字！>");
            BleSessionState.writeCharacteristic.setValue(wr);
            connectedGatt.writeCharacteristic(BleSessionState.writeCharacteristic);
        }
    }

    /**
     * Returns false without a descriptor write when the adapter or gatt is missing, when the local
     * subscription fails, or when the characteristic has no client configuration descriptor.
     * Otherwise it returns whether the descriptor write was started.
     */
    public boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                   boolean enabled) {
        if (bluetoothAdapter == null || gatt == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        // Writing this descriptor switches notifications at the device;
        // setCharacteristicNotification alone only affects delivery on the phone.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig == null)
            return false;

        if (enabled) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Null or empty data does nothing and the callback is not called. packets, sending and the
     * callback are set before the header is written, because its acknowledgement is handled in
     * onCharacteristicChanged, which reads them.
     */
    public void sendPackets(byte[][] data, int pattern, int index, int count, TransferCallback callback) {
        if (data != null && data.length > 0) {
            sendListener = callback;

            // Parity of the row count: 5 rows give 1, and buildPackets pads that odd count with
            // one row of 0xFF.
            int n = 0;
            if (data.length % 2 == 0)
                n = 0;
            else
                n = 1;

            packets = buildPackets(data);

            sending = 1;
            writeHeader(n, pattern, index, count);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Closes without first calling disconnect(). Clearing connectedGatt also makes BleSessionState
     * sends no-ops and blocks the reconnect on a later disconnect event.
     */
    public void closeGatt() {
        if (connectedGatt == null) {
            return;
        }
        connectedGatt.close();
        connectedGatt = null;
    }


    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (connectedGatt != null) {
            // The previous connection is closed first, so only one GATT client stays open.
            connectedGatt.close();
            connectedGatt = null;
        }
        connectedGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");

        if (connectedGatt != null) {
            // connect() is called again on the new object, and its result becomes the return
            // value.
            if (connectedGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || connectedGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // closeGatt() runs right after disconnect() and clears connectedGatt, so the resulting
        // disconnect event does not reconnect.
        connectedGatt.disconnect();
        closeGatt();

    }

    private void reconnect() {
        // An empty saved address means none was ever stored, and nothing happens. The 1000 ms
        // sleep blocks the GATT callback thread that called this, and the reconnect goes through
        // BleSessionState.service rather than this instance.
        String address = SharedPrefs.readString(BluetoothLeService.this, "MyAddress");
        if (!address.equals("") && BleSessionState.service != null) {
            try {
                Thread.sleep(1000);
                BleSessionState.service.connect(address);
                System.out.println("======================重新连接");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public byte[][] buildPackets(byte[][] originalData) {
        if (originalData != null && originalData.length > 0) {
            byte[][] packet = null;

            // Each 16-byte packet holds two rows. The row count is rounded up to even and then
            // halved, so 5 rows give 6 and then 3 packets.
            int A = 16;
            int B = 0;
            if (originalData.length % 2 == 0)
                B = originalData.length;
            else
                B = originalData.length + 1;

            int C = B / 2;

            packet = new byte[C][A];

            // Prefilled with 0xFF, so any unused tail, such as the missing sixth row, is sent as
            // 0xFF.
            for (int i = 0; i < packet.length; i++)
                for (int j = 0; j < packet[i].length; j++)
                    packet[i][j] = -1;//255

            // Bytes of all rows are copied in order, starting the next packet every 16 bytes
            // whatever the row boundaries. Three 8-byte rows fill packet 0 with rows 0 and 1, and
            // packet 1 with row 2 followed by eight 0xFF bytes. Input with more than packets*16
            // bytes throws ArrayIndexOutOfBoundsException.
            int x = 0;
            int y = 0;
            for (int c = 0; c < originalData.length; c++) {
                for (int r = 0; r < originalData[c].length; r++) {
                    if (x == A) {
                        x = 0;
                        y += 1;
                    }
                    packet[y][x] = originalData[c][r];
                    x += 1;
                }
            }
            return packet;
        }
        return null;
    }


    /**
     * Must run before connect, the send methods and setNotification, which return early while the
     * adapter is null. The resend Handler is created here on the calling thread's looper,
     * replacing any earlier one.
     */
    public boolean initialize() {
        handler = new Handler();
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * onSendSuccess runs in the GATT callback after the last packet is acknowledged. onSendFailure
     * runs from the resend Handler after three unanswered resends of one packet.
     */
    public interface TransferCallback {
        void onSendSuccess();

        void onSendFailure();
    }

}
