/*
 * Plays one full Unity session against the plugin inside Robolectric. startUnityHost readies the
 * activity, the bound BluetoothLEService and an enabled adapter. midiService and advertisedName
 * build what the simulated drum offers, and connectDrum completes the connection the plugin
 * opened. The order of calls matters: connect(mac) must come before connectDrum, which picks up
 * the GATT that connect created, and notifications can be enabled only after discovery. BleTest
 * and ClassicTest reuse these static helpers, so changes here reach them too.
 */
package com.zenralor.argamegt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does Unity's part and no more. Robolectric plays Android and the drum, one simulated
 * peripheral that advertises its name and offers the BLE-MIDI service; then UnityBluetoothLE is
 * called as a Unity script would, and the drum sends one note.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playOneNote() {
        startUnityHost();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice drum = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        BluetoothGattService midi = midiService();

        // Unity's script
        UnityBluetoothLE.initBuleToothle();
        // Runs whatever initBuleToothle queued on the main looper, so that work has finished
        // before the scan starts.
        ShadowLooper.idleMainLooper();
        UnityBluetoothLE.startScan("Happy");
        // Calls the registered scan callback as the system would for one advertisement; -40 is the
        // RSSI, and the name in the record is what the "Happy" filter is matched against.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(drum, -40, advertisedName("HappyDrum"));
        System.out.println("getBluetoothDeviceList: " + UnityBluetoothLE.getBluetoothDeviceList());
        String mac = UnityBluetoothLE.getBluetoothleMac("HappyDrum");
        System.out.println("getBluetoothleMac: " + mac);
        UnityBluetoothLE.connect(mac);
        // connect(mac) only asked for a GATT; this reports it connected and lets service discovery
        // run.
        BluetoothGatt gatt = connectDrum(drum, midi);
        System.out.println("isConnect: " + UnityBluetoothLE.isConnect(mac));
        UnityBluetoothLE.notifyCharacteristic(mac);

        // the drum sends one note: bass drum on, then off
        BluetoothGattCharacteristic io = midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
        io.setValue(ByteUtils.toByteArray("808099247F8089247F"));
        // Goes through the callback the plugin handed to the GATT, as a real notification would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, io);
    }

    /**
     * Unity's activity as UnityPlayer.currentActivity, the plugin's service bound to its real
     * binder, and Bluetooth on.
     */
    public static BluetoothLEService startUnityHost() {
        Application app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        // bindService for BluetoothLEService now returns this instance's own binder, so the plugin
        // and the caller share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return service;
    }

    /**
     * Advertising data holding one complete local name: length, type 0x09, the name.
     */
    public static byte[] advertisedName(String name) {
        byte[] bytes = name.getBytes();
        byte[] record = new byte[bytes.length + 2];
        // The length byte counts the type byte plus the name: "HappyDrum" has 9 bytes, which gives
        // an 11-byte record starting 0x0A, 0x09.
        record[0] = (byte) (bytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        return record;
    }

    /**
     * The BLE-MIDI service: one characteristic that notifies and is written, with the 0x2902
     * descriptor.
     */
    public static BluetoothGattService midiService() {
        BluetoothGattService midi = new BluetoothGattService(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // notifyCharacteristic writes the enable value to this descriptor; a characteristic
        // without it can't be enabled.
        io.addDescriptor(new BluetoothGattDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        midi.addCharacteristic(io);
        return midi;
    }

    /**
     * After connect(mac): the drum offers its services and accepts the connection; services are
     * then discovered.
     */
    public static BluetoothGatt connectDrum(BluetoothDevice drum, BluetoothGattService... services) {
        // The newest GATT is the one from the latest connect, so after a disconnect and a second
        // connect the fresh one is used.
        BluetoothGatt gatt = shadowOf(drum).getBluetoothGatts().get(shadowOf(drum).getBluetoothGatts().size() - 1);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Services are added first so the discovery that follows the connection finds them; idling
        // the looper delivers the callbacks before this returns.
        shadowOf(drum).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return gatt;
    }
}
