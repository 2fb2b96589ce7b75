/*
 * Handles classic discovery broadcasts: each found device that has a name, and matches the
 * nameClassic prefix when one is set, is stored by name with its address in
 * UnityBluetoothLEImpl.mBluetoothDeviceClassicMap.
 */
package com.zenralor.argamegt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 经典蓝牙搜索结果：把找到的设备名称和mac地址放入mBluetoothDeviceClassicMap
 */
public class FindBlueToothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            // A device with no name is skipped, and so is one not starting with nameClassic if set.
            if (TextUtils.isEmpty(deviceName)) {
                return;
            }
            if (UnityBluetoothLEImpl.nameClassic == null || deviceName.startsWith(UnityBluetoothLEImpl.nameClassic)) {
                // Keyed by name, so a second device with the same name replaces the first one's
                // address.
                UnityBluetoothLEImpl.mBluetoothDeviceClassicMap.put(deviceName, device.getAddress());
            }
        }
    }
}
