/*
 * Robolectric tests of the plugin's over-the-air firmware flow, in three stages. First, fetching
 * version info and the image from a local OtaServer, which the HTTP proxy properties route to.
 * Second, comparing the version a drum reports over GATT with the online version and answering the
 * dialogs that follow. Third, sending the saved image from DefaultOTAActivity. Every test shares
 * the object OTAUpdate.getInstance(activity) returns, the listener that logs its callbacks into
 * events, the 45-byte image and the temporary firmware folder. startPlugin must run before
 * anything else, because it starts the Unity host that sets UnityPlayer.currentActivity and
 * provides the BluetoothLEService.
 */
package com.zenralor.argamegt;

import static com.zenralor.argamegt.UnityHostExample.connectDrum;
import static com.zenralor.argamegt.UnityHostExample.midiService;
import static com.zenralor.argamegt.UnityHostExample.startUnityHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import otaserver.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class OTATest {
    /**
     * The same address names the remote device and the host's connection. The two must match, or
     * findPeripheralWithAddress would not find the peripheral that the GATT events belong to.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    /**
     * The listener appends here in call order, and tests compare the whole list. An extra, missing
     * or reordered callback, such as "cancel" before "checked true", fails them.
     */
    private final List<String> events = new ArrayList<>();
    private final OTAUpdate.OTAUpdateListener listener = new OTAUpdate.OTAUpdateListener() {
        @Override
        public void onReadyStartOTA() {
            events.add("ready");
        }

        @Override
        public void onCancelStartOTA() {
            events.add("cancel");
        }

        @Override
        public void onCheckOTAUpdateFinished(boolean hasOTAUpdate) {
            events.add("checked " + hasOTAUpdate);
        }
    };
    /**
     * startPlugin fills this with 0 to 44, one distinct value per index. A shifted, truncated or
     * partly zeroed copy therefore fails assertArrayEquals, and the update test can tell that the
     * last write held exactly bytes 40 to 44.
     */
    private final byte[] image = new byte[45];
    private BluetoothLEService service;
    private Activity activity;
    private OTAUpdate ota;
    private BluetoothDevice drum;
    private HttpServer server;
    private File firmware;

    /**
     * Order matters: currentActivity is only read after startUnityHost has set it, and getInstance
     * needs that activity.
     */
    @Before
    public void startPlugin() throws IOException {
        service = startUnityHost();
        activity = UnityPlayer.currentActivity;
        drum = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        ota = OTAUpdate.getInstance(activity);
        ota.setOTAUpdateListener(listener);
        // Clears the success message that okWithEnoughBatteryStartsTheUpdateScreen sets, so no
        // test starts with one left over.
        ota.setSuccessMessage(null);
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The temporary folder is the server's root, and publish writes app folders into it.
        firmware = Files.createTempDirectory("firmware").toFile();
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // the server address below.
        server = OtaServer.start(0, firmware);
        // With the JVM proxy set to the local server, plain HTTP requests for any host go there,
        // and the server routes them by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Clearing the proxy properties keeps later tests from sending requests to a server that is no
     * longer listening.
     */
    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Marks the active network as connected, either as wifi or as mobile. The tests expect
     * fetching only on wifi.
     */
    private void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * For example, publish("happydrum", 7) writes firmware/happydrum/7.bin holding the image, and
     * the server offers the highest-numbered file of an app.
     */
    private void publish(String appId, int version) throws IOException {
        File folder = new File(firmware, appId);
        folder.mkdirs();
        Files.write(new File(folder, version + ".bin").toPath(), image);
    }

    @Test
    public void onWifiANewerFirmwareIsDownloadedAndItsVersionSaved() throws Exception {
        publish("happydrum", 3);
        publish("happydrum", 7);
        wifi(true);
        ota.setAppID("happydrum");
        ota.updateOnlineConfig();
        // The fetch runs off the test thread. The loop polls for up to 50 × 100 ms = 5 s until a
        // version appears, and if time runs out the assertion below fails with 0.
        for (int i = 0; i < 50 && ota.getOnlineAppVersion() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(7, ota.getOnlineAppVersion());
        assertArrayEquals(image, Files.readAllBytes(new File(ota.getSaveLocation()).toPath()));
    }

    @Test
    public void offWifiNothingIsFetchedAndANonZeroCodeOrNoVersionSavesNothing() throws Exception {
        publish("happydrum", 7);
        // HttpServer picks the longest matching context path, so this handler takes only olddrum
        // from the general info handler.
        server.createContext("/api/v2/ota/olddrum", exchange -> {
            byte[] json = "{\"code\":0,\"description\":\"no version\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        // Failures on the plugin's background threads would otherwise go unseen. The default
        // handler collects them, and the finally block restores the runner's handler even if a
        // call throws.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            wifi(false);
            ota.setAppID("happydrum");
            ota.updateOnlineConfig();
            wifi(true);
            ota.setAppID("otherdrum");
            ota.updateOnlineConfig();
            ota.setAppID("olddrum");
            ota.updateOnlineConfig();
            // Nothing signals that a response was ignored, so the test waits a fixed time for all
            // three requests to finish.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(0, ota.getOnlineAppVersion());
        assertFalse(new File(ota.getSaveLocation()).exists());
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aDownloadThatBreaksOffKeepsTheImageAndVersionBefore() throws Exception {
        Files.write(new File(ota.getSaveLocation()).toPath(), image);
        ota.setOnlineAppVersion(3);
        publish("happydrum", 7);
        // This longer path wins over the general firmware handler for happydrum's files only. It
        // sends 20 bytes of a chunked body (length 0), then throws, which ends the exchange before
        // the body is complete.
        server.createContext("/firmware/happydrum/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[20]);
            exchange.getResponseBody().flush();
            throw new IOException("the connection breaks off");
        });
        wifi(true);
        ota.setAppID("happydrum");
        ota.updateOnlineConfig();
        Thread.sleep(1500);
        assertEquals(3, ota.getOnlineAppVersion());
        assertArrayEquals(image, Files.readAllBytes(new File(ota.getSaveLocation()).toPath()));
    }

    /**
     * Gives every characteristic both read and write permission. The properties argument decides
     * whether it is a read or a write characteristic, and the bytes become its starting value.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte... value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * The drum's OTA service: app version 3 and patch version 1, little-endian, and the image data.
     */
    private static BluetoothGattService otaService() {
        BluetoothGattService service = new BluetoothGattService(OTAClient.SERVICE_OTA_INTERFACE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The 3 read from here is the value the update intent later carries as "current version".
        characteristic(service, OTAClient.CHAR_OTA_APP_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, (byte) 3, (byte) 0);
        characteristic(service, OTAClient.CHAR_OTA_PATCH_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, (byte) 1, (byte) 0);
        characteristic(service, OTAClient.CHAR_OTA_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    /**
     * A host that hands the drum's discovery and reads on to OTAUpdate; the drum reports its
     * battery through the MIDI characteristic.
     */
    private Peripheral checkDrum(int battery, boolean withOtaService) {
        // Setting the online version to 7 before connecting makes the drum's version 3 the older
        // one when the check runs.
        ota.setOnlineAppVersion(7);
        // Only discovery and reads are passed on to ota, and those are all the version check
        // needs.
        Peripheral peripheral = service.connect(MAC, new PeripheralCallback() {
            @Override
            public void onServicesDiscovered(Peripheral peripheral, int status) {
                ota.onServicesDiscovered(peripheral, status);
            }

            @Override
            public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
                ota.onCharacteristicRead(peripheral, characteristic, status);
            }
        });
        BluetoothGattService midi = midiService();
        // The battery byte is set before connectDrum, so reads made while connecting already see
        // it.
        midi.getCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC).setValue(new byte[]{(byte) battery});
        if (withOtaService) {
            connectDrum(drum, otaService(), midi);
        } else {
            connectDrum(drum, midi);
        }
        return peripheral;
    }

    /**
     * A click posts work to the main thread. Idling the main looper runs that work, so listener
     * calls and new dialogs exist before the assertions.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void anOlderDrumIsToldAndLaterCancels() {
        Peripheral peripheral = checkDrum(80, true);
        // Exactly one callback is expected once the check finishes, with no "ready" until the user
        // answers.
        assertEquals(Arrays.asList("checked true"), events);
        assertTrue(peripheral.isHasOTAUpdate());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ota_has_udpate), title(dialog));
        // The negative button counts as declining, and it adds "cancel" after the check event.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("checked true", "cancel"), events);
    }

    @Test
    public void aDrumWithoutTheOtaServiceHasNoUpdate() {
        checkDrum(80, false);
        assertEquals(Arrays.asList("checked false"), events);
    }

    @Test
    public void okWithEnoughBatteryStartsTheUpdateScreen() {
        ota.setSuccessMessage("鼓已升级");
        checkDrum(60, true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DefaultOTAActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("current version", 0));
        assertEquals(7, intent.getIntExtra("latest version", 0));
        assertEquals("鼓已升级", intent.getStringExtra("success message"));
        assertEquals(Arrays.asList("checked true", "ready"), events);
    }

    @Test
    public void okWithLowBatteryShowsTheLowBatteryDialog() {
        // Because no activity was started, the new latest dialog is the low-battery one, with the
        // level 59 in its title.
        checkDrum(59, true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.battery, 59), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Builds the screen with the same extras the check puts in its intent. setup() runs it through
     * create, start and resume, and idling runs the work it posted.
     */
    private DefaultOTAActivity openScreen(boolean withImage) throws IOException {
        if (withImage) {
            Files.write(new File(ota.getSaveLocation()).toPath(), image);
        }
        Intent intent = new Intent(activity, DefaultOTAActivity.class).putExtra("current version", 3).putExtra("latest version", 7);
        DefaultOTAActivity screen = Robolectric.buildActivity(DefaultOTAActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Registering a callback for MAC before connecting gives the host a peripheral to look up. The
     * returned gatt is the one whose writes the tests inspect.
     */
    private BluetoothGatt connectedDrum() {
        service.connect(MAC, new PeripheralCallback() {
        });
        return connectDrum(drum, otaService());
    }

    @Test
    public void updateSendsTheWholeImageToTheDrum() throws IOException {
        // The host's own callback is kept so the end of the test can check that the update leaves
        // the same object in place.
        BluetoothGatt gatt = connectedDrum();
        PeripheralCallback hostCallback = service.findPeripheralWithAddress(MAC).getCallback();
        DefaultOTAActivity screen = openScreen(true);
        assertEquals(screen.getString(R.string.ota_current_version, 3), text(screen, R.id.currentVersion));
        assertEquals(screen.getString(R.string.ota_new_version, 7), text(screen, R.id.latestVersion));

        screen.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        // Only the last write is visible, and it holds bytes 40 to 44, the end of the 45-byte
        // image. Progress 100 and the success text confirm that the screen counted every byte.
        assertArrayEquals(Arrays.copyOfRange(image, 40, 45), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertEquals(screen.getString(R.string.ota_success), text(screen, R.id.percent));
        assertSame(hostCallback, service.findPeripheralWithAddress(MAC).getCallback());
    }

    @Test
    public void aFailedWriteOrADisconnectionStopsTheUpdate() throws IOException {
        BluetoothGatt gatt = connectedDrum();
        DefaultOTAActivity screen = openScreen(true);
        // the system turns the first write away
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        screen.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.ota_fail), text(screen, R.id.percent));

        // the drum takes the first write and goes away before it answers
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // setGattCallback replaces the plugin's callback, so the original is kept here for the
        // replacement to pass the disconnection on to the plugin.
        final BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic data, int status) {
                plugin.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
        screen.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.ota_disconnected), text(screen, R.id.percent));
    }

    @Test
    public void noImageOrNoSingleDrumSendsNothing() throws IOException {
        DefaultOTAActivity screen = openScreen(false);
        screen.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.ota_only_one_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        connectedDrum();
        screen.findViewById(R.id.update).performClick();
        // No looper idle is needed here, so the failure text is expected to be set during the
        // click itself.
        assertEquals(screen.getString(R.string.ota_fail), text(screen, R.id.percent));
    }
}
