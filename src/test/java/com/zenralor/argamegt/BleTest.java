/*
 * Checks the BLE half of the plugin through the static UnityBluetoothLE calls a Unity script
 * makes, with Robolectric simulating the adapter, the drum and its GATT. startPlugin runs before
 * each test. Most tests then connect through connectedDrum, which must call connect before
 * connectDrum can find the new GATT. Notifications from the drum are injected by send, which calls
 * the plugin's own GATT callback. The UnityMessages rule records what the plugin reports, so
 * toasts and messages can be asserted.
 */
package com.zenralor.argamegt;

import static com.zenralor.argamegt.UnityHostExample.advertisedName;
import static com.zenralor.argamegt.UnityHostExample.connectDrum;
import static com.zenralor.argamegt.UnityHostExample.midiService;
import static com.zenralor.argamegt.UnityHostExample.startUnityHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.media.SoundPool;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private static final String UNKNOWN = "C0:FF:EE:00:00:99";
    /**
     * The MIDI characteristic and service UUIDs as strings, the form Unity passes in and gets
     * back.
     */
    private static final String IO = BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC.toString();
    private static final String MIDI = BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE.toString();

    /**
     * Collects what the plugin sends to Unity; receivedToast, received and printed query it.
     */
    @Rule
    public UnityMessages unity = new UnityMessages();
    private BluetoothLEService service;
    private BluetoothAdapter adapter;
    private BluetoothDevice drum;

    @Before
    public void startPlugin() {
        service = startUnityHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
        drum = adapter.getRemoteDevice(MAC);
        UnityBluetoothLE.initBuleToothle();
        // Lets the work initBuleToothle queued on the main looper run before each test starts.
        ShadowLooper.idleMainLooper();
    }

    private BluetoothGatt connectedDrum(BluetoothGattService... services) {
        // Must come before connectDrum, which reads the GATT this call opened.
        UnityBluetoothLE.connect(MAC);
        return connectDrum(drum, services);
    }

    private void send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hex) {
        characteristic.setValue(ByteUtils.toByteArray(hex));
        // Calls the callback the plugin gave the GATT, as the stack would for a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Test
    public void leScanListsAdvertisedNamesWithThePrefix() {
        UnityBluetoothLE.startScan("Drum");
        assertTrue(UnityBluetoothLE.isScaned());
        // The scan runs through the legacy LeScanCallback, so advertisements are fed to it
        // directly.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(drum, -40, advertisedName("HappyDrum"));
        // Guitar has no "Drum" anywhere in its name and is not listed.
        scan.onLeScan(adapter.getRemoteDevice("C0:FF:EE:00:00:02"), -40, advertisedName("Guitar"));
        BluetoothDevice flagsOnly = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
        shadowOf(flagsOnly).setName("FlagsDrum");
        // Flags only, with no name structure: although the device is called FlagsDrum, it is not
        // listed, unlike the malformed record below.
        scan.onLeScan(flagsOnly, -40, new byte[]{0x02, 0x01, 0x06});
        // a name length above 0x7F can't be read: the device's own name stands in
        BluetoothDevice malformed = adapter.getRemoteDevice("C0:FF:EE:00:00:04");
        shadowOf(malformed).setName("OwnDrum");
        scan.onLeScan(malformed, -40, new byte[]{(byte) 0x85, 0x09, 0x41, 0x42});

        assertEquals(new HashSet<>(Arrays.asList("HappyDrum", "OwnDrum")),
                new HashSet<>(Arrays.asList(UnityBluetoothLE.getBluetoothDeviceList().split(","))));
        assertEquals(MAC, UnityBluetoothLE.getBluetoothleMac("HappyDrum"));
        // Stopping the scan also empties the list.
        UnityBluetoothLE.stopScan();
        assertEquals("", UnityBluetoothLE.getBluetoothDeviceList());

        // With no filter, the next named device is listed.
        UnityBluetoothLE.startScan();
        scan.onLeScan(drum, -40, advertisedName("Guitar"));
        assertEquals("Guitar", UnityBluetoothLE.getBluetoothDeviceList());
    }

    @Test
    public void connectionStateReachesUnity() {
        connectedDrum(midiService());
        // The plugin toasts on each change of connection state; isConnect, the service,
        // trueConnectStatue and isConnectedMac must all agree.
        assertTrue(unity.receivedToast("设备连接成功"));
        assertTrue(UnityBluetoothLE.isConnect(MAC));
        assertTrue(service.isConnectedToAddress(MAC));
        // trueConnectStatue returns the BluetoothProfile state itself.
        assertEquals(BluetoothProfile.STATE_CONNECTED, UnityBluetoothLE.trueConnectStatue(MAC));
        assertEquals(MAC, UnityBluetoothLE.isConnectedMac());

        // The drum drops the link itself, without a disconnect call from Unity.
        shadowOf(drum).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(unity.receivedToast("设备连接断开"));
        assertFalse(UnityBluetoothLE.isConnect(MAC));
        assertFalse(service.isConnectedToAddress(MAC));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, UnityBluetoothLE.trueConnectStatue(MAC));
        assertNull(UnityBluetoothLE.isConnectedMac());

        assertFalse(UnityBluetoothLE.isConnect(UNKNOWN));
        // An address with no peripheral gives -1 rather than a profile state.
        assertEquals(-1, UnityBluetoothLE.trueConnectStatue(UNKNOWN));
        UnityBluetoothLE.disconnect(UNKNOWN, false);
        assertTrue(unity.receivedToast("未连接"));
    }

    @Test
    public void disconnectLeavesOrClosesThePeripheral() {
        connectedDrum(midiService());
        // false drops the link but keeps the peripheral open, so the same object can be connected
        // again.
        UnityBluetoothLE.disconnect(MAC, false);
        assertFalse(UnityBluetoothLE.isConnect(MAC));
        assertFalse(service.findPeripheralWithAddress(MAC).isClose());

        connectedDrum(midiService());
        assertTrue(UnityBluetoothLE.isConnect(MAC));
        // true also closes it, and the service still finds it by address.
        UnityBluetoothLE.disconnect(MAC, true);
        assertFalse(UnityBluetoothLE.isConnect(MAC));
        assertTrue(service.findPeripheralWithAddress(MAC).isClose());
    }

    @Test
    public void gattBrowseListsServicesAndCharacteristics() {
        UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        BluetoothGattService battery = new BluetoothGattService(batteryService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(new BluetoothGattCharacteristic(batteryLevel, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        connectedDrum(midiService(), battery);

        assertEquals(new HashSet<>(Arrays.asList(MIDI, batteryService.toString())),
                new HashSet<>(Arrays.asList(UnityBluetoothLE.getService(MAC).split(","))));
        // Without a service given, only the MIDI service's characteristic is named, not the
        // battery's.
        assertEquals(IO, UnityBluetoothLE.getCharacteristic(MAC));
        assertEquals(batteryLevel.toString(), UnityBluetoothLE.getCharacteristic(MAC, batteryService.toString()));
        // An unknown service gives null and a no-service toast.
        assertNull(UnityBluetoothLE.getCharacteristic(MAC, UUID.randomUUID().toString()));
        assertTrue(unity.receivedToast("没有服务"));
        // An unknown address gives null and a not-connected toast.
        assertNull(UnityBluetoothLE.getService(UNKNOWN));
        assertTrue(unity.receivedToast("未连接"));
    }

    @Test
    public void notifyWriteAndNotificationsReachTheDrumAndUnity() {
        BluetoothGattService midi = midiService();
        UUID plain = UUID.randomUUID();
        midi.addCharacteristic(new BluetoothGattCharacteristic(plain, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        BluetoothGatt gatt = connectedDrum(midi);

        UnityBluetoothLE.notifyCharacteristic(MAC);
        assertTrue(unity.receivedToast("通知设置成功"));
        // Enabling writes ENABLE_NOTIFICATION_VALUE to the characteristic's 0x2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // plain was built without the descriptor, so enabling it fails with two toasts.
        UnityBluetoothLE.notifyCharacteristic(MAC, MIDI, plain.toString());
        assertTrue(unity.receivedToast("descriptor is null"));
        assertTrue(unity.receivedToast("通知设置失败"));

        byte[] command = {(byte) 0x80, (byte) 0x80, (byte) 0xB0, 0x07, 0x64};
        UnityBluetoothLE.writeCharacteristic(MAC, MIDI, IO, command);
        // The bytes reach the GATT exactly as Unity passed them.
        assertArrayEquals(command, shadowOf(gatt).getLatestWrittenBytes());
        // a write that the system turns away while another is pending is reported as failed
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        UnityBluetoothLE.writeCharacteristic(MAC, MIDI, IO, command);
        // The refused write prints the same ShowResult text as a failed notification.
        assertTrue(unity.printed().endsWith("ShowResult 通知设置失败" + System.lineSeparator()));

        send(gatt, midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC), "8080B00764");
        // A notification reaches Unity as one message: the event name, the MAC, the characteristic
        // UUID and the hex value, joined by ~.
        assertTrue(unity.received("BluetoothEventObj", "OnBluetoothMessage",
                "DidUpdateValueForCharacteristic~" + MAC + "~" + IO + "~8080B00764"));
    }

    @Test
    public void javaHostGetsEventsThroughItsOwnCallbacks() {
        final List<String> events = new ArrayList<>();
        final List<BluetoothDevice> scanned = new ArrayList<>();
        PeripheralCallback callback = new PeripheralCallback() {
            @Override
            public void onConnected(Peripheral peripheral) {
                events.add("connected");
            }

            @Override
            public void onServicesDiscovered(Peripheral peripheral, int status) {
                events.add("discovered");
            }

            @Override
            public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
                events.add("read " + ByteUtils.byteToHexString(characteristic.getValue()));
            }

            @Override
            public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
                events.add("changed " + ByteUtils.byteToHexString(characteristic.getValue()));
            }

            @Override
            public void onDisconnected(Peripheral peripheral) {
                events.add("disconnected");
            }
        };
        // A Java host passes its own PeripheralCallback and scan callback; while they are set,
        // scan results go to the callback and not into the Unity device list.
        UnityBluetoothLEImpl.initBuleToothle(UnityPlayer.currentActivity, callback, (device, rssi, record) -> scanned.add(device));
        ShadowLooper.idleMainLooper();
        try {
            UnityBluetoothLE.startScan();
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(drum, -40, advertisedName("HappyDrum"));
            assertEquals(Arrays.asList(drum), scanned);
            assertEquals("", UnityBluetoothLE.getBluetoothDeviceList());

            BluetoothGattService midi = midiService();
            BluetoothGatt gatt = connectedDrum(midi);
            midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC).setValue(new byte[]{0x64});
            // The read reports 0x64, the value set just before.
            service.findPeripheralWithAddress(MAC).read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                    BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
            send(gatt, midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC), "01");
            shadowOf(drum).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            // Each GATT event reaches the host callback once, in the order it happened.
            assertEquals(Arrays.asList("connected", "discovered", "read 64", "changed 01", "disconnected"), events);
        } finally {
            // Passing nulls hands events back to Unity's path, so later tests aren't affected.
            UnityBluetoothLEImpl.initBuleToothle(UnityPlayer.currentActivity, null, null);
        }
    }

    @Test
    public void aDrumNotePlaysItsSampleAndAnUnknownPacketNothing() throws InterruptedException {
        BluetoothGattService midi = midiService();
        BluetoothGatt gatt = connectedDrum(midi);
        // SoundPool isn't exposed, so its shadow is reached through SoundUtil's private soundPool
        // field.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundUtil.getInstance(), "soundPool"));
        // Starts the count from zero so that only the two packets below count.
        pool.clearPlayed();

        BluetoothGattCharacteristic io = midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
        // The first packet is the unknown one and must play nothing; the second carries the snare
        // note.
        send(gatt, io, "8080B00764");
        send(gatt, io, "808099267F8089267F");
        // Playback happens off the test thread, so this polls up to 50 times at 100 ms, five
        // seconds in all.
        for (int i = 0; i < 50 && !pool.wasResourcePlayed(R.raw.snaredrum); i++) {
            Thread.sleep(100);
        }
        assertTrue(pool.wasResourcePlayed(R.raw.snaredrum));
        int played = 0;
        for (int sample : new int[]{R.raw.bassdrum, R.raw.closehithat, R.raw.crashcymbal, R.raw.floortom, R.raw.hightom,
                R.raw.midtom, R.raw.openhithat, R.raw.pedalhithat, R.raw.ridecymbal, R.raw.snaredrum}) {
            played += pool.getResourcePlaybacks(sample).size();
        }
        // Exactly one playback over all ten samples: the second packet sounds the snare once and
        // the first packet nothing.
        assertEquals(1, played);
    }
}
