/*
 * Turns BLE notifications from a drum peripheral into drum sounds. Once services are discovered,
 * it subscribes to notifications on the characteristic named by the battery-level constants. Each
 * changed value is converted to a hex string and tested against a set of regular expressions, and
 * a match selects a raw sound resource for SoundUtil to play. Connect and disconnect events only
 * pass through to the base callback. SoundUtil must already be initialized with these resources,
 * or no sample is found for the id.
 */
package com.zenralor.argamegt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.regex.Pattern;

public class TestDrum extends PeripheralCallback {
    /**
     * Each pattern must match the whole hex string. It has to begin with its first 8-digit group
     * and contain its second group later, with [\w]* absorbing anything in between and after. For
     * example, "80809924AB8089247F00" matches patternBassdrum. The letters are uppercase and
     * matching is case-sensitive, so a lowercase hex string matches nothing.
     */
    final String patternBassdrum = "80809924[\\w]*8089247F[\\w]*";
    final String patternCrashcymbal = "80809931[\\w]*8089317F[\\w]*";
    /**
     * A second code pattern that plays the same crash cymbal sound as patternCrashcymbal.
     */
    final String patternCrashcymbal2 = "80809939[\\w]*8089397F[\\w]*";
    final String patternRidecymbal = "80809933[\\w]*8089337F[\\w]*";
    final String patternOpenhithat = "8080992E[\\w]*80892E7F[\\w]*";
    final String patternClosehithat = "8080992A[\\w]*80892A7F[\\w]*";
    final String patternPedalhithat = "8080992C[\\w]*80892C7F[\\w]*";
    final String patternHightom = "80809930[\\w]*8089307F[\\w]*";
    final String patternMidtom = "8080992D[\\w]*80892D7F[\\w]*";
    final String patternFloortom = "80809929[\\w]*8089297F[\\w]*";
    final String patternSnaredrum = "80809926[\\w]*8089267F[\\w]*";

    @Override
    public void onServicesDiscovered(Peripheral peripheral, int status) {
        // Subscribes as soon as service discovery completes, using the battery-level constants as
        // the service and characteristic UUIDs.
        UnityBluetoothLEImpl.notifyCharacteristic(peripheral.getAddress(),
                BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE.toString(),
                BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC.toString());
    }

    @Override
    public void onConnected(Peripheral peripheral) {
        super.onConnected(peripheral);
    }

    @Override
    public void onDisconnected(Peripheral peripheral) {
        super.onDisconnected(peripheral);
    }

    /**
     * 响应硬件的通知，判断是哪一个鼓点来播放对应的声音
     */
    @Override
    public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
        // The base callback runs before the value is decoded.
        super.onCharacteristicChanged(peripheral, characteristic);
        final byte[] value = characteristic.getValue();
        String key = ByteUtils.byteToHexString(value);

        // All eleven patterns start with different 8-digit prefixes and must match from the first
        // character, so at most one branch can apply. Any other value, such as one matching none
        // of the prefixes, plays nothing.
        if (Pattern.matches(patternBassdrum, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.bassdrum, 2000);
        } else if (Pattern.matches(patternCrashcymbal, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.crashcymbal, 5000);
        } else if (Pattern.matches(patternCrashcymbal2, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.crashcymbal, 5000);
        } else if (Pattern.matches(patternRidecymbal, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.ridecymbal, 5000);
        } else if (Pattern.matches(patternOpenhithat, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.openhithat, 500);
        } else if (Pattern.matches(patternClosehithat, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.closehithat, 3000);
        } else if (Pattern.matches(patternPedalhithat, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.pedalhithat, 100);
        } else if (Pattern.matches(patternHightom, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.hightom, 3000);
        } else if (Pattern.matches(patternMidtom, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.midtom, 3000);
        } else if (Pattern.matches(patternFloortom, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.floortom, 2000);
        } else if (Pattern.matches(patternSnaredrum, key)) {
            SoundUtil.getInstance().playMakeCallSounds(R.raw.snaredrum, 3000);
        }
    }
}
