// Test stand-in for the LED name badge, acting on Robolectric's Bluetooth shadows. It is not the
// badge rebuilt: it plays the badge's side of the GATT protocol so the app's own Bluetooth code runs
// end to end, and every answer it sends is computed from what the app wrote.
package badge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class LedBadge {
    private static final UUID CCCD = uuid("2902");
    /** Last value the app commanded on ffe5 (or the badge reported itself); 0 until then. */
    public int screen, speed, brightness;

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> writes = new ArrayList<>();
    private final List<byte[]> headers = new ArrayList<>();
    private final List<TreeMap<Integer, byte[]>> packets = new ArrayList<>();
    private boolean silent;
    private int connections;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ack, state;

    public LedBadge(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Puts the badge's advertisement in the air: a scan started later finds it, and so does a scan
     * already running. The phone's Bluetooth must be on.
     */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The link drops, e.g. the badge went out of range: the app hears STATE_DISCONNECTED. */
    public void drop() {
        final BluetoothGatt g = gatt;
        main.post(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The badge reports a state change of its own on ffe6, as [type, value]. */
    public void report(int type, int value) {
        if (type == 0) screen = value;
        if (type == 2) speed = value;
        if (type == 3) brightness = value;
        notify(state, new byte[]{(byte) type, (byte) value});
    }

    /** While silent the badge still records ffe1 writes but acknowledges none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** How many GATT connections the app opened to this badge. */
    public int connections() {
        return connections;
    }

    /** Every write to ffe1 in order, resends included. */
    public List<byte[]> writes() {
        return writes;
    }

    /** The 7-byte header of the text-th transfer, 0-based. */
    public byte[] header(int text) {
        return headers.get(text);
    }

    /**
     * The text-th transfer's packets, index byte stripped, joined in index order and cut into
     * 8-byte rows; the header's parity byte says whether the last row is padding.
     */
    public byte[][] rows(int text) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : packets.get(text).values())
            all.write(p, 0, p.length);
        byte[] b = all.toByteArray();
        byte[][] rows = new byte[b.length / 8 - header(text)[6]][];
        for (int i = 0; i < rows.length; i++)
            rows[i] = Arrays.copyOfRange(b, i * 8, i * 8 + 8);
        return rows;
    }

    /** A new connection: the badge offers its services afresh (notifications off until enabled). */
    private void accept(BluetoothGatt g) {
        connections++;
        gatt = g;
        app = shadowOf(g).getGattCallback();
        BluetoothGattService data = new BluetoothGattService(uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(g, data, "ffe1", BluetoothGattCharacteristic.PROPERTY_WRITE);
        ack = add(g, data, "ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(g, data, "ffe5", BluetoothGattCharacteristic.PROPERTY_WRITE);
        state = add(g, data, "ffe6", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(g, data, "ffe7", BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(g, info, "2a28", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(g).addDiscoverableService(data);
        shadowOf(g).addDiscoverableService(info);
        // The shadow reports each write to the gatt callback; the badge sits in front of the app's
        // callback to receive them, and passes every event on. STATE_CONNECTED comes from the
        // shadow's connect(), which the app calls.
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getUuid(), c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private void received(UUID uuid, byte[] v) {
        if (uuid.equals(uuid("ffe1"))) {
            writes.add(v);
            if (v.length == 7) {
                headers.add(v);
                packets.add(new TreeMap<>());
            } else {
                packets.get(packets.size() - 1).put(v[0] & 0xFF, Arrays.copyOfRange(v, 1, v.length));
            }
            // The acknowledgement echoes the write it confirms.
            if (!silent)
                notify(ack, v);
        } else if (uuid.equals(uuid("ffe5")) && v.length == 2) {
            report(v[0] & 0xFF, v[1] & 0xFF);
        }
    }

    /** Notifies only when the app enabled notifications through the 0x2902 descriptor. */
    private void notify(final BluetoothGattCharacteristic c, final byte[] v) {
        final BluetoothGatt g = gatt;
        main.post(() -> {
            if (!Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                return;
            // As the stack does: the value is set, then the callback whose default passes it on to
            // the older onCharacteristicChanged(gatt, c).
            c.setValue(v);
            app.onCharacteristicChanged(g, c, v);
        });
    }

    private BluetoothGattCharacteristic add(BluetoothGatt g, BluetoothGattService s, String id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        shadowOf(g).allowCharacteristicNotification(c);
        return c;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
