/*
 * Robolectric tests of the static entry points Unity calls on UnityBluetoothLE and
 * UnityMessageUtils, and of the byte helpers ByteUtils and ConvertUtils. The UnityMessages rule
 * captures what the UnityPlayer stub prints, so tests can check which messages reached Unity.
 * Tests that need an activity or adapter call startUnityHost first.
 */
package com.zenralor.argamegt;

import static com.zenralor.argamegt.UnityHostExample.startUnityHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * A public field, as JUnit rules require. The rule swaps System.out before each test and
     * restores it afterwards.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();

    @Test
    public void initBindsTheServiceAndTellsUnityWhetherBluetoothIsOn() {
        startUnityHost();
        UnityBluetoothLE.initBuleToothle();
        // Idling runs the work that init posts to the main thread before the toast is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(unity.receivedToast("蓝牙服务启动"));
        assertTrue(UnityBluetoothLE.bleEnabled());

        // Turning the adapter off changes both bleEnabled and the toast that the next init sends.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(UnityBluetoothLE.bleEnabled());
        UnityBluetoothLE.initBuleToothle();
        ShadowLooper.idleMainLooper();
        assertTrue(unity.receivedToast("蓝牙服务没有启动"));
    }

    @Test
    public void adapterControlStartsItsIntents() {
        startUnityHost();
        Activity activity = UnityPlayer.currentActivity;
        UnityBluetoothLE.enabledBle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        UnityBluetoothLE.jumpSetting();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        UnityBluetoothLE.jumpAPPSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent must carry a package: URI naming the app, not just the action.
        assertEquals("package:com.raldezo.Happyjazzdrum", intent.getDataString());
    }

    @Test
    public void deviceIdentity() {
        startUnityHost();
        assertEquals(Build.PRODUCT, UnityBluetoothLE.androidName());
        assertEquals(Build.BRAND, UnityBluetoothLE.androidRom());
        // Expects the API level as text, not the release name.
        assertEquals("35", UnityBluetoothLE.androidVersion());

        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d1e4b5a67");
        assertEquals("3f2a9c0d1e4b5a67", UnityBluetoothLE.getEID());
        // the one ID that many devices share counts as none: a random 20-character EID instead
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String eid = UnityBluetoothLE.getEID();
        assertTrue(eid, eid.matches("[a-zA-Z0-9]{20}"));
        // Two calls give different values, so the random EID is not kept between calls.
        assertNotEquals(eid, UnityBluetoothLE.getEID());
    }

    @Test
    public void permissionsGrantedDeniedAndDeniedWithoutRationale() {
        startUnityHost();
        Activity activity = UnityPlayer.currentActivity;
        String granted = Manifest.permission.BLUETOOTH_SCAN;
        String deniedWithRationale = Manifest.permission.ACCESS_FINE_LOCATION;
        String denied = Manifest.permission.BLUETOOTH_CONNECT;
        shadowOf(activity).grantPermissions(granted);
        // Only the location permission shows a rationale, so the connect permission is neither
        // granted nor explained.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(deniedWithRationale, true);

        assertEquals(0, UnityBluetoothLE.checkPermission(true, granted));
        assertEquals(-1, UnityBluetoothLE.checkPermission(true, deniedWithRationale));
        assertEquals(-1, UnityBluetoothLE.checkPermission(false, denied));
        assertEquals(1, UnityBluetoothLE.checkPermission(true, denied));

        assertEquals(0, UnityBluetoothLE.checkPermissions(true, new String[]{granted}));
        assertEquals(-1, UnityBluetoothLE.checkPermissions(true, new String[]{granted, deniedWithRationale}));
        assertEquals(-1, UnityBluetoothLE.checkPermissions(false, new String[]{denied, granted}));
        // One denied-without-rationale entry makes the whole check 1, even with a rationale entry
        // before it.
        assertEquals(1, UnityBluetoothLE.checkPermissions(true, new String[]{deniedWithRationale, denied}));
    }

    @Test
    public void unityMessagesReachTheMainCamera() {
        UnityMessageUtils.payString("order-1");
        UnityMessageUtils.loginString("user-1");
        UnityMessageUtils.shareSuccess("wechat");
        assertTrue(unity.received("Main Camera", "PayString", "order-1"));
        assertTrue(unity.received("Main Camera", "loginString", "user-1"));
        assertTrue(unity.received("Main Camera", "shareSuccess", "wechat"));
    }

    @Test
    public void hexConversionsOfTheNotifyPath() {
        // Each byte becomes two upper-case digits, including 0x00 as "00" and 0xFF as "FF".
        assertEquals("00A0FF7F", ByteUtils.byteToHexString(new byte[]{0, (byte) 0xA0, (byte) 0xFF, 0x7F}));
        // Lower-case digits are read as well.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x24, 0x7F}, ByteUtils.toByteArray("80247f"));
        // a 0x prefix is dropped and an odd length gets a leading zero
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ByteUtils.toByteArray("0xABC"));
        // the upper-case hex that byteToHexString gives reads back
        assertArrayEquals(new byte[]{0, (byte) 0xA0, (byte) 0xFF, 0x7F}, ByteUtils.hexStringToByte("00A0FF7F"));
    }

    @Test
    public void bleDecryptChecksTheChecksumAndGivesTheDecodedBytes() {
        byte[] packet = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x01, 0x7E};
        assertEquals(1, ConvertUtils.getInstance().ble_decrypt(packet, packet.length));
        assertArrayEquals(new byte[]{(byte) 0xA7, (byte) 0xD9, 0x3B, 0x25, 0x7F, 0x01, 0x7E}, packet);
        byte[] damaged = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0x01, 0x7F};
        assertEquals(0, ConvertUtils.getInstance().ble_decrypt(damaged, damaged.length));
    }
}
