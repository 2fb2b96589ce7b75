/*
 * Sends a firmware image to the drum one packet per write, and each write waits for its
 * onCharacteristicWrite before the next goes out. start saves the peripheral's callback and puts
 * this object in its place. Every outcome, whether success, failure or disconnect, first calls
 * finish to restore the saved callback and then tells the listener. mOffset and mPacketLength
 * carry the position from one write to the next.
 */
package com.zenralor.argamegt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * The drum's OTA service: its version characteristics, and the sending of a firmware image to its
 * data characteristic, 20 bytes a write with response, the next one on each successful write.
 * While sending, this is the Peripheral's callback; the previous one is set back at the end.
 */
public class OTAClient extends PeripheralCallback {
    public static final UUID SERVICE_OTA_INTERFACE = UUID.fromString("6a5b0000-3c41-4d2a-9e61-2f7c8d0e4b10");
    /**
     * App version and patch version, each a little-endian short.
     */
    public static final UUID CHAR_OTA_APP_VERSION = UUID.fromString("6a5b0001-3c41-4d2a-9e61-2f7c8d0e4b10");
    public static final UUID CHAR_OTA_PATCH_VERSION = UUID.fromString("6a5b0002-3c41-4d2a-9e61-2f7c8d0e4b10");
    public static final UUID CHAR_OTA_DATA = UUID.fromString("6a5b0003-3c41-4d2a-9e61-2f7c8d0e4b10");
    private static final int PACKET_SIZE = 20;

    private Peripheral mPeripheral;
    private byte[] mImage;
    private int mOffset;
    private int mPacketLength;
    private PeripheralCallback mPreviousCallback;
    private OTAClientListener mListener;

    public OTAClient(Peripheral peripheral, byte[] image, OTAClientListener listener) {
        mPeripheral = peripheral;
        mImage = image;
        mListener = listener;
    }

    public void start() {
        mPreviousCallback = mPeripheral.getCallback();
        mPeripheral.setCallback(this);
        mOffset = 0;
        sendNext();
    }

    private void sendNext() {
        // Only the last packet can be short: a 45-byte image goes as 20, 20 and 5.
        mPacketLength = Math.min(PACKET_SIZE, mImage.length - mOffset);
        byte[] packet = Arrays.copyOfRange(mImage, mOffset, mOffset + mPacketLength);
        // A write refused at once fails straight away, with no callback to wait for.
        if (!mPeripheral.write(SERVICE_OTA_INTERFACE, CHAR_OTA_DATA, packet, true)) {
            finish();
            mListener.onFail();
        }
    }

    private void finish() {
        mPeripheral.setCallback(mPreviousCallback);
    }

    @Override
    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        // Writes on other characteristics are ignored here, not passed on to the saved callback.
        if (!CHAR_OTA_DATA.equals(characteristic.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish();
            mListener.onFail();
            return;
        }
        // Advances by what was just sent; progress is whole percent rounded down, so after 20 of
        // 45 bytes it is 20*100/45 = 44.
        mOffset += mPacketLength;
        mListener.onProgress(mOffset * 100 / mImage.length);
        if (mOffset < mImage.length) {
            sendNext();
        } else {
            finish();
            mListener.onSuccess();
        }
    }

    @Override
    public void onDisconnected(Peripheral peripheral) {
        // A disconnect ends the transfer wherever it stands.
        finish();
        mListener.onDisconnected();
    }

    public interface OTAClientListener {
        void onProgress(int percent);
        void onSuccess();
        void onFail();
        void onDisconnected();
    }
}
