/*
 * Wraps one BluetoothGatt connection so other code can read, write and subscribe to
 * characteristics by service and characteristic UUID. read, write and setNotify first require the
 * tracked state to be STATE_CONNECTED, then look up the service and characteristic, showing a
 * toast and returning false when either is missing. Connection state lives in two fields: mState,
 * set by this class and its callers, and trueState, which must equal BluetoothGatt.STATE_CONNECTED
 * for isConnected to be true. The callback, the OTA flag and the service-discovery flag are kept
 * here for the owning service to read and set.
 */
package com.zenralor.argamegt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class Peripheral {
    public static final String TAG = Peripheral.class.getSimpleName();
    public static final int STATE_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 2;

    private BluetoothLEService mBluetoothLEService;
    private BluetoothGatt mBluetoothGatt;
    private String mAddress;
    private int mState;
    /**
     * Starts as an empty anonymous subclass, so callbacks can be invoked without a null check; the
     * three-argument constructor replaces it.
     */
    private PeripheralCallback mCallback = new PeripheralCallback() {};
    private boolean mServiceDiscovered;
    /**
     * Set only by close or setClose, which lets callers tell a deliberate close from a plain
     * disconnect.
     */
    private boolean mClose;
    private boolean mHasOTAUpdate;

    /**
     * Kept apart from mState; the initial value is not BluetoothGatt.STATE_CONNECTED, so
     * isConnected stays false until setTrueState reports a connection.
     */
    private int trueState = 257;

    /**
     * Starts disconnected, and no address is set here, so setAddress must be called before
     * connect.
     */
    Peripheral(BluetoothGatt gatt, BluetoothLEService bluetoothLEService) {
        mState = Peripheral.STATE_DISCONNECTED;
        mBluetoothGatt = gatt;
        mBluetoothLEService = bluetoothLEService;
    }

    Peripheral(BluetoothGatt gatt, BluetoothLEService bluetoothLEService, PeripheralCallback callback) {
        mState = Peripheral.STATE_DISCONNECTED;
        mBluetoothGatt = gatt;
        mBluetoothLEService = bluetoothLEService;
        mCallback = callback;
    }

    /**
     * confirm chooses a write with or without response; true means only that the GATT client
     * accepted the write, and the outcome arrives later through the GATT callback.
     */
    public boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] data, boolean confirm) {
        if (mState == Peripheral.STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到特征值 uuid: " + characteristicUuid.toString());
                return false;
            }
            // Value and write type are set on the characteristic object just before the write, so
            // they apply to this write.
            characteristic.setValue(data);
            if (confirm) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            UnityBluetoothLEImpl.toastMessage("设备没有连接");
            return false;
        }
    }

    public boolean read(UUID serviceUuid, UUID characteristicUuid) {
        if (mState == Peripheral.STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到特征值 uuid: " + characteristicUuid.toString());
                return false;
            }
            // Returns whether the read was started; the value arrives asynchronously through the
            // GATT callback.
            return mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            UnityBluetoothLEImpl.toastMessage("设备没有连接");
            return false;
        }
    }

    public boolean setNotify(UUID serviceUuid, UUID characteristicUuid, boolean enable){
        if (mState == Peripheral.STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                UnityBluetoothLEImpl.toastMessage("没有找到特征值 uuid: " + characteristicUuid.toString());
                return false;
            }

            // Enabling locally only routes notifications to this client, while the descriptor
            // write tells the device to send them, so both steps are needed.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                // Only the notification value is written, never the indication value.
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                    return false;
                }
            } else {
                UnityBluetoothLEImpl.toastMessage("descriptor is null");
                return false;
            }

            // True means the descriptor write was accepted; its result comes back later through
            // onDescriptorWrite.
            return true;
        } else {
            UnityBluetoothLEImpl.toastMessage("设备没有连接");
            return false;
        }
    }

    /**
     * Sets the state first, so read and write refuse at once; it calls disconnect, not
     * BluetoothGatt.close, and marks mClose only when a GATT object exists.
     */
    public void close() {
        mState = Peripheral.STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
            mClose = true;
        }
    }

    /**
     * Same as close, but leaves mClose unchanged.
     */
    public void disconnect() {
        mState = Peripheral.STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
        }
    }

    public void connect() {
        // Passes the stored address to the service.
        mBluetoothLEService.connect(mAddress);
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        mBluetoothGatt = bluetoothGatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        // The tracked state and the reported GATT state must both show a connection before the
        // device counts as connected.
        return mState == Peripheral.STATE_CONNECTED && trueState == BluetoothGatt.STATE_CONNECTED;
    }

    public void setState(int state) {
        mState = state;
    }

    public PeripheralCallback getCallback() {
        return mCallback;
    }

    public void setCallback(PeripheralCallback callback) {
        mCallback = callback;
    }

    public String getName() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice().getName();
        }

        return null;
    }

    public boolean isServiceDiscovered() {
        return mServiceDiscovered;
    }

    public void setServiceDiscovered(boolean serviceDiscovered) {
        mServiceDiscovered = serviceDiscovered;
    }

    public boolean isClose() {
        return mClose;
    }

    public void setClose(boolean close) {
        mClose = close;
    }

    public boolean hasCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Unlike hasService, a missing service or characteristic shows a toast here; both expect
        // mBluetoothGatt to be set.
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            UnityBluetoothLEImpl.toastMessage("没有找到服务 uuid: " + serviceUuid.toString());
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            UnityBluetoothLEImpl.toastMessage("没有找到特征值 uuid: " + characteristicUuid.toString());
            return false;
        }

        return true;
    }

    public boolean hasService(UUID serviceUuid) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            return false;
        }

        return true;
    }

    public boolean isHasOTAUpdate() {
        return mHasOTAUpdate;
    }

    /**
     * OTAUpdate sets this from the result of checkUpdate.
     */
    public void setHasOTAUpdate(boolean hasOTAUpdate) {
        mHasOTAUpdate = hasOTAUpdate;
    }

    public int getTrueState() {
        return trueState;
    }

    public void setTrueState(int trueState) {
        this.trueState = trueState;
    }
}
