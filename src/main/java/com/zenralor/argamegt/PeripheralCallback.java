/*
 * Gives empty default handlers for GATT events reported per Peripheral, so a subclass overrides
 * only the ones it needs. A Peripheral built without a callback uses an anonymous instance in
 * which all of these do nothing.
 */
package com.zenralor.argamegt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class PeripheralCallback {
    public void onServicesDiscovered(Peripheral peripheral, int status){};

    public void onCharacteristicChanged(Peripheral peripheral,
                                        BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor,
                                  int status){};

    /**
     * Receives the result of a read started by Peripheral.read; OTAUpdate.onCharacteristicRead
     * takes the same three arguments.
     */
    public void onCharacteristicRead(Peripheral peripheral,
                                     BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onDisconnected(Peripheral peripheral) {
    }

    public void onConnected(Peripheral peripheral) {
    }

    public void onConnecting(Peripheral peripheral) {
    }

    public void onCharacteristicWrite(Peripheral peripheral,
                                      BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onReadRemoteRssi(Peripheral peripheral, int rssi, int status) {
    }
}
