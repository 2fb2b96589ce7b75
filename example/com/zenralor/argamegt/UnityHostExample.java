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
        // Unity's activity, the plugin's service bound to its real binder, Bluetooth on
        Application app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class),
                Robolectric.setupService(BluetoothLEService.class).onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // the drum: a name in its advertising data, the BLE-MIDI service with the 0x2902 descriptor
        BluetoothDevice drum = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        byte[] name = "HappyDrum".getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        BluetoothGattService midi = new BluetoothGattService(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        io.addDescriptor(new BluetoothGattDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        midi.addCharacteristic(io);

        // Unity's script
        UnityBluetoothLE.initBuleToothle();
        ShadowLooper.idleMainLooper();
        UnityBluetoothLE.startScan("Happy");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(drum, -40, record);
        System.out.println("getBluetoothDeviceList: " + UnityBluetoothLE.getBluetoothDeviceList());
        String mac = UnityBluetoothLE.getBluetoothleMac("HappyDrum");
        System.out.println("getBluetoothleMac: " + mac);
        UnityBluetoothLE.connect(mac);

        BluetoothGatt gatt = shadowOf(drum).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(midi);
        shadowOf(drum).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        System.out.println("isConnect: " + UnityBluetoothLE.isConnect(mac));
        UnityBluetoothLE.notifyCharacteristic(mac);

        // the drum sends one note: bass drum on, then off
        io.setValue(ByteUtils.toByteArray("808099247F8089247F"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, io);
    }
}
