/*
 * Holds the Bluetooth LE session for the whole process in static fields. These are the broadcast
 * action names, the last screen, speed, brightness and mode values the device reported, the saved
 * device identity, the GATT UUIDs, and the characteristics that BluetoothLeService fills in after
 * service discovery. The send methods build short command frames and write them to the command
 * characteristic through BluetoothLeService.connectedGatt. They do nothing until a connection
 * exists and discovery has found that characteristic.
 */
package com.britezo.alphashow.bluetooths.oldbluetooths;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BleSessionState {
    /**
     * BluetoothLeService broadcasts the screen, speed and brightness actions when the device
     * reports a change, with the new number in the int extra "value".
     */
    public static String screenAction = "com.state.meesge.screen.action";
    public static String speedAction = "com.state.meesge.speed.action";
    public static String brightnessAction = "com.state.meesge.brightness.action";
    public static String unbindAction= "com.state.meesge.UnbindService.action";
    public static String clearListAction = "com.state.meesge.clearList.action";

    public static int screenOn = 0;
    public static int brightness = 1;
    public static int mode = 0;
    public static int speed = 1;
    public static boolean autoReconnect = true;
    public static String deviceName = "";
    public static String address = "";
    /**
     * Must be assigned by whoever binds the service, because reconnect() skips reconnecting while
     * it is null.
     */
    public static BluetoothLeService service;


    /**
     * readUuid and notifyUuid must stay lower case, since they are compared as strings with
     * UUID.toString(), which yields lower-case hex. The other UUIDs pass only through
     * UUID.fromString, which accepts either case.
     */
    public static String deviceInfoServiceUuid = "0000180A-0000-1000-8000-00805f9b34fb";
    public static String serviceUuid = "0000FFE0-0000-1000-8000-00805f9b34fb";
    public static String writeUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static String notifyUuid = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static String commandUuid = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static String readUuid = "0000ffe6-0000-1000-8000-00805f9b34fb";
    public static String extraUuid = "0000ffe7-0000-1000-8000-00805f9b34fb";
    public static String deviceInfoUuid = "00002a28-0000-1000-8000-00805f9b34fb";

    public static BluetoothGattService gattService;
    /**
     * Assigned in onServicesDiscovered from the discovered services, and left null when the device
     * lacks that characteristic.
     */
    public static BluetoothGattCharacteristic writeCharacteristic;
    public static BluetoothGattCharacteristic notifyCharacteristic;
    public static BluetoothGattCharacteristic commandCharacteristic;
    public static BluetoothGattCharacteristic readCharacteristic;
    public static BluetoothGattCharacteristic extraCharacteristic;
    public static BluetoothGattCharacteristic deviceInfoCharacteristic;


    /**
     * Default used until a connection derives a size from the stored device name.
     */
    public static int deviceSize = 56;

    /**
     * Puts the reported and chosen values back to their starting values; autoReconnect is left
     * to the caller.
     */
    public static void reset() {
        screenOn = 0;
        brightness = 1;
        mode = 0;
        speed = 1;
        deviceName = "";
        address = "";
    }

    /**
     * Opcode 0 is also the type under which the device reports screenOn. Start writes value 1 and
     * sendStop writes value 0.
     */
    public static void sendStart(){
        // Each send method checks the connection first and the characteristic second. Either one
        // missing makes the call a silent no-op, and the boolean result of writeCharacteristic is
        // ignored.
        if (BluetoothLeService.connectedGatt == null)
            return;

        byte[] wr = new byte[2];
        wr[0] = 0;
        wr[1] = 0x01;

        if(commandCharacteristic != null){
            commandCharacteristic.setValue(wr);
            BluetoothLeService.connectedGatt.writeCharacteristic(commandCharacteristic);
        }
    }

    public static void sendStop(){
        if(BluetoothLeService.connectedGatt == null)
            return;

        byte[] wr = new byte[2];
        wr[0] = 0;
        wr[1] = 0;

        if(commandCharacteristic != null){
            commandCharacteristic.setValue(wr);
            BluetoothLeService.connectedGatt.writeCharacteristic(commandCharacteristic);
        }
    }

    /**
     * Opcode 2 matches the speed report type. The int is cast to byte, so only its low 8 bits go
     * out; for example, 300 is sent as 44.
     */
    public static void sendSpeed(int data){
        if (BluetoothLeService.connectedGatt == null)
            return;

        byte[] wr = new byte[2];
        wr[0] = 0x02;
        wr[1] = (byte) data;

        if(commandCharacteristic != null){
            commandCharacteristic.setValue(wr);
            BluetoothLeService.connectedGatt.writeCharacteristic(commandCharacteristic);
        }
    }

    /**
     * Opcode 3 matches the brightness report type, with the same 8-bit truncation of the value.
     */
    public static void sendBrightness(int data){
        if (BluetoothLeService.connectedGatt == null)
            return;

        byte[] wr = new byte[2];
        wr[0] = 0x03;
        wr[1] = (byte) data;

        if(commandCharacteristic != null){
            commandCharacteristic.setValue(wr);
            BluetoothLeService.connectedGatt.writeCharacteristic(commandCharacteristic);
        }
    }

    /**
     * A single-byte frame, unlike the two-byte opcode-and-value frames above.
     */
    public static void sendLock(){
        if (BluetoothLeService.connectedGatt == null)
            return;

        byte[] wr = new byte[1];
        wr[0] = (byte) 0x90;

        if(commandCharacteristic != null){
            commandCharacteristic.setValue(wr);
            BluetoothLeService.connectedGatt.writeCharacteristic(commandCharacteristic);
        }
    }


}
