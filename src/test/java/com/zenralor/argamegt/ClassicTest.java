/*
 * Checks the plugin's classic Bluetooth and media calls: discovery through ACTION_FOUND
 * broadcasts, bonding, finding a connected device through the A2DP and headset proxies, listing
 * audio from MediaStore as JSON, and reading file bytes. Each test starts from startUnityHost.
 * Discovery results are injected by broadcasting ACTION_FOUND and idling the main looper so the
 * receiver the plugin registered can run. MediaProvider answers the plugin's media queries with
 * whatever cursor a test assigns to it.
 */
package com.zenralor.argamegt;

import static com.zenralor.argamegt.UnityHostExample.startUnityHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ClassicTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private BluetoothAdapter adapter;

    @Before
    public void startPlugin() {
        startUnityHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Sets the name that the receiver and isPaired read from the device.
        shadowOf(device).setName(name);
        return device;
    }

    private void found(String mac, String name) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(mac, name)));
        // The broadcast is delivered on the main looper; idling runs
        // FindBlueToothBroadcastReceiver before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void classicDiscoveryListsTheNamedDevicesWithThePrefix() {
        UnityBluetoothLE.initBuleToothle();
        ShadowLooper.idleMainLooper();
        UnityBluetoothLE.startScanClassic("JBL");
        assertTrue(adapter.isDiscovering());
        found("00:1A:7D:00:00:01", "JBL Go");
        // Sony WH lacks the JBL prefix and is dropped.
        found("00:1A:7D:00:00:02", "Sony WH");
        // A device with no name is dropped too.
        found("00:1A:7D:00:00:03", null);
        assertEquals("JBL Go", UnityBluetoothLE.getBluetoothDeviceClassicList());
        assertEquals("00:1A:7D:00:00:01", UnityBluetoothLE.getBluetoothleMacClassic("JBL Go"));

        // A new scan clears the earlier results and, with no prefix, accepts any named device.
        UnityBluetoothLE.startScanClassic();
        assertEquals("", UnityBluetoothLE.getBluetoothDeviceClassicList());
        found("00:1A:7D:00:00:02", "Sony WH");
        assertEquals("Sony WH", UnityBluetoothLE.getBluetoothDeviceClassicList());
        // Stopping ends the adapter's discovery.
        UnityBluetoothLE.stopScanClassic();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void createBondAsksOnlyAnUnbondedDeviceToBond() {
        UnityBluetoothLE.initBuleToothle();
        ShadowLooper.idleMainLooper();
        BluetoothDevice unbonded = device("00:1A:7D:00:00:10", "Drum");
        BluetoothDevice bonding = device("00:1A:7D:00:00:11", "Drum");
        BluetoothDevice next = device("00:1A:7D:00:01:00", "Drum");
        // All three may bond on the shadow, so the bond state afterwards shows which ones the
        // plugin asked.
        shadowOf(unbonded).setCreatedBond(true);
        shadowOf(bonding).setCreatedBond(true);
        shadowOf(bonding).setBondState(BluetoothDevice.BOND_BONDING);
        shadowOf(next).setCreatedBond(true);

        UnityBluetoothLE.createBond("00:1A:7D:00:00:10");
        UnityBluetoothLE.createBond("00:1A:7D:00:00:11");
        assertEquals(BluetoothDevice.BOND_BONDED, unbonded.getBondState());
        // Already bonding, so createBond left it as it was.
        assertEquals(BluetoothDevice.BOND_BONDING, bonding.getBondState());
        // one above in the last octet only: FF wraps to 00
        UnityBluetoothLE.createBondAdd1("00:1A:7D:00:01:FF");
        // The fifth octet keeps its 01: there is no carry.
        assertEquals(BluetoothDevice.BOND_BONDED, next.getBondState());
    }

    @Test
    public void isPairedNamesAConnectedHeadsetWithThePrefix() {
        // Drops both proxies that an earlier init may have left in the static listener.
        UnityBluetoothLEImpl.mProfileListener.onServiceDisconnected(BluetoothProfile.A2DP);
        UnityBluetoothLEImpl.mProfileListener.onServiceDisconnected(BluetoothProfile.HEADSET);
        // before the service has connected there is no adapter to ask for the proxies
        ReflectionHelpers.setStaticField(UnityBluetoothLEImpl.class, "blueadapter", null);
        // With no proxies, isPaired has nothing to search and answers null.
        assertNull(UnityBluetoothLE.isPaired("JBL"));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(a2dp).addDevice(device("00:1A:7D:00:00:21", "Speaker A"), BluetoothProfile.STATE_CONNECTED);
        // JBL Flip is known to A2DP but disconnected, so "JBL" can only match JBL Tune on the
        // headset.
        shadowOf(a2dp).addDevice(device("00:1A:7D:00:00:22", "JBL Flip"), BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(headset).addConnectedDevice(device("00:1A:7D:00:00:23", "JBL Tune"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Init again so the listener gets the two proxies now set on the adapter.
        UnityBluetoothLE.initBuleToothle();
        ShadowLooper.idleMainLooper();

        assertEquals("Speaker A", UnityBluetoothLE.isPaired("Speaker"));
        assertEquals("JBL Tune", UnityBluetoothLE.isPaired("JBL"));
        assertNull(UnityBluetoothLE.isPaired("Bose"));
    }

    @Test
    public void searchMusic10GivesTheAudioRowsAsJson() {
        // The content URI that urlPath values are built from.
        Uri audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "title", "duration"});
        cursor.addRow(new Object[]{7, "/sdcard/Music/rock.mp3", "rock.mp3", "Rock", 180000});
        // a row whose duration is missing keeps the default
        cursor.addRow(new Object[]{8, "/sdcard/Music/jazz.mp3", "jazz.mp3", "Jazz", null});
        // Registers MediaProvider under the media authority, so the plugin's query reaches it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        MediaProvider.rows = cursor;

        // searchMusic10 returns the rows as a JSON array string, one object per row, in cursor
        // order.
        JsonArray songs = JsonParser.parseString(UnityBluetoothLE.searchMusic10()).getAsJsonArray();
        JsonObject song = songs.get(0).getAsJsonObject();
        assertEquals("/sdcard/Music/rock.mp3", song.get("path").getAsString());
        assertEquals("rock.mp3", song.get("name").getAsString());
        assertEquals("Rock", song.get("title").getAsString());
        assertEquals(180000, song.get("duration").getAsLong());
        // urlPath is the external audio content URI with the row id appended, here .../7.
        assertEquals(audio + "/7", song.get("urlPath").getAsString());
        // Row order is kept, so index 1 is the jazz row.
        assertEquals(0, songs.get(1).getAsJsonObject().get("duration").getAsLong());

        // A cursor with no rows gives an empty array, not null.
        MediaProvider.rows = new MatrixCursor(new String[]{"_id"});
        assertEquals("[]", UnityBluetoothLE.searchMusic10());
    }

    /**
     * The media provider, answering every query with the rows that a test gives it.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test can set the cursor before the plugin queries; every query returns this
         * same object.
         */
        static Cursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Uri, projection and selection are ignored, so any filter the plugin sends has no
            // effect here.
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void fileBytesByUriAndByPath() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        byte[] bytes = {1, 2, 3, (byte) 0xFF};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        assertArrayEquals(bytes, UnityBluetoothLE.getByteByUri(Uri.fromFile(file).toString()));
        assertArrayEquals(bytes, UnityBluetoothLE.getByteByPath(file.getPath()));
        // A missing path returns null instead of throwing, and a path-error result is printed.
        assertNull(UnityBluetoothLE.getByteByPath(file.getPath() + ".missing"));
        assertTrue(unity.printed().contains("ShowResult 路径错误"));
    }
}
