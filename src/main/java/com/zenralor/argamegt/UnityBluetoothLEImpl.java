/*
 * Bridges a Unity game to Android Bluetooth, media and settings through static methods that share
 * one set of static fields. initBuleToothle binds BluetoothLEService, and only when that bind
 * completes does mServiceConnection set the adapter and request the A2DP and headset proxies that
 * mProfileListener keeps for isPaired. LE scans fill a name-to-address map from mLeScanCallback,
 * unless a caller-supplied scan callback takes the results instead. Connection and GATT events
 * pass through mPeripheralCallback, which reports status text to Unity, forwards events to an
 * optional caller callback and sends characteristic changes to Unity as "~"-separated text.
 * Scanning, connecting and the peripheral queries therefore need the service to be bound first.
 */
package com.zenralor.argamegt;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every field and method is static, so all callers share one service binding, one adapter, both
 * device maps and the callbacks.
 */
public class UnityBluetoothLEImpl {
    /**
     * Null until the bind completes and again after the service disconnects; connect, isConnect,
     * getService and the other peripheral methods dereference it directly, so they assume a bound
     * service.
     */
    private static BluetoothLEService mBluetoothLEService;
    /**
     * Set only in onServiceConnected, so bleEnabled, reInitHeadset and the classic scan methods
     * see null until the service is bound.
     */
    private static BluetoothAdapter blueadapter;
    /**
     * Maps an advertised device name to its address for the current LE scan; a name seen twice
     * keeps the last address put. Cleared by startScan and stopScan.
     */
    private static ConcurrentHashMap<String, String> mBluetoothDeviceMap = new ConcurrentHashMap<>();
    public final static String BLUETOOTHLE_SERVICE_READY = "bluetoothle_service_ready";
    /**
     * Read by getBluetoothleMacClassic and getBluetoothDeviceClassicList and cleared when a
     * classic scan starts; nothing in this class adds entries to it.
     */
    public static ConcurrentHashMap<String, String> mBluetoothDeviceClassicMap = new ConcurrentHashMap<>();
    /**
     * Holds the result of the last service startScan call; reset on service disconnect but not by
     * stopScan.
     */
    private static boolean scaned;
    static BluetoothA2dp mBluetoothA2dp;
    static BluetoothHeadset mBluetoothHeadset;
    static ServiceConnection mServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be BluetoothLEService's LocalBinder, since it is cast without a
            // check.
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            if (mBluetoothLEService != null) {
                blueadapter = BluetoothAdapter.getDefaultAdapter();
                if (blueadapter == null || !blueadapter.isEnabled()) {
                    toastMessage("蓝牙服务没有启动");
                } else {
                    toastMessage("蓝牙服务启动");
                }
                // Proxies are requested only after blueadapter is set; without an adapter
                // reInitHeadset requests none.
                reInitHeadset();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes isConnected return false and turns the scan methods
            // into no-ops until the service binds again.
            mBluetoothLEService = null;
            scaned=false;
        }
    };
    /**
     * Optional listener set only by the three-argument initBuleToothle; each forward in
     * mPeripheralCallback checks it for null.
     */
    private static PeripheralCallback mcallback;
    /**
     * When set, this receives every LE scan result in place of the built-in handling, so
     * mBluetoothDeviceMap stays empty and the name filter is not applied.
     */
    private static BluetoothAdapter.LeScanCallback mScanCallback;
    /**
     * Name filter for LE scans: null or empty accepts every named device, otherwise the parsed
     * name must contain it anywhere.
     */
    private static String name;
    private Peripheral mPeripheral;
    /**
     * Stores each profile proxy as it arrives and drops it on disconnect; isPaired only queries
     * proxies that are currently held.
     */
    static BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
            } else if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
            }
        }
    };

    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(mScanCallback!=null){
                mScanCallback.onLeScan(device,rssi,scanRecord);
            }else{
                String deviceName;
                try {
                    // The name from the advertising data is preferred; device.getName() is used
                    // only if parsing throws, so a record that parses to null is skipped below.
                    deviceName=parseDeviceName(scanRecord);
                } catch (Exception e) {
                    deviceName=device.getName();
                }

                if(TextUtils.isEmpty(deviceName)){
                    return;
                }

                // With name "GT", a device advertising "ARGT-01" is stored because contains
                // matches any position; with no filter every non-empty name is stored.
                if(TextUtils.isEmpty(name)||deviceName.contains(name)){
                    mBluetoothDeviceMap.put(deviceName,device.getAddress());
                }
            }
        }
    };

    public static String androidName() {
        return Build.PRODUCT;
    }

    public static String androidRom() {
        return Build.BRAND;
    }

    public static String androidVersion() {
        // Example: API level 29 is returned as the string "29".
        return Build.VERSION.SDK_INT + "";
    }

    /**
     * Returns the secure Android ID, or an empty string when it is null or equals the fixed value
     * compared below.
     */
    public static String getAndroidID() {
        String androidID = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(androidID)) {
            return "";
        } else {
            return androidID == null ? "" : androidID;
        }
    }

    /**
     * Without an Android ID a new random string is made on every call, so the result then differs
     * between calls.
     */
    public static String getEID() {
        String androidID = getAndroidID();
        if (TextUtils.isEmpty(androidID)) {

            return getRandomString();
        } else {
            return androidID;
        }
    }

    static String randomChars = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";

    /**
     * Twenty characters, each drawn from the 62 in randomChars; nextInt(62) spans exactly its
     * indices 0 to 61.
     */
    private static String getRandomString() {
        // A fresh Random per call; nothing is stored, so repeated calls give unrelated strings.
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        //长度为几就循环几次
        for (int i = 0; i < 20; ++i) {
            //产生0-61的数字
            int number = random.nextInt(62);
            //将产生的数字对应的字符追加到sb中
            sb.append(randomChars.charAt(number));
        }
        //将承载的字符转换成字符串
        return sb.toString();
    }

    /**
     * Reads the whole content into memory in 4 KB chunks; on an IOException it returns null, and
     * the finally block closes both streams either way.
     */
    public static byte[] getByteByUri(String uriStr) {
        ContentResolver r = UnityPlayer.currentActivity.getContentResolver();
        InputStream inputStream = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            inputStream = r.openInputStream(Uri.parse(uriStr));

            byte[] buff = new byte[4096];
            int rc = 0;
            while ((rc = inputStream.read(buff)) != -1) {
                bos.write(buff, 0, rc);
            }
            return bos.toByteArray();
        } catch (IOException e1) {
            e1.printStackTrace();
            return null;
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Same chunked read as getByteByUri but from a file path; a failure is also reported to Unity
     * through toastMessage before returning null.
     */
    public static byte[] getByteByPath(String audioPath) {

        InputStream inputStream = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            inputStream = new FileInputStream(audioPath);
            byte[] buff = new byte[4096];
            int rc = 0;
            while ((rc = inputStream.read(buff)) != -1) {
                bos.write(buff, 0, rc);
            }
            return bos.toByteArray();
        } catch (IOException e1) {
            e1.printStackTrace();
            toastMessage("路径错误" + e1.getMessage());
            return null;
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives every characteristic change before the caller callback does.
     */
    static TestDrum testDrum = new TestDrum();

    /**
     * Lists the device's audio files as a JSON array of AudioBean objects; a null or empty cursor
     * yields "[]".
     */
    public static String searchMusic10() {
        List list = new ArrayList();
        ContentResolver r = UnityPlayer.currentActivity.getContentResolver();
        Uri uri;
        String selection=null;
        // From Android Q the audio collection is queried directly; earlier versions query the
        // files table filtered to rows whose media type is audio.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q){
            uri=MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }else{
            uri= MediaStore.Files.getContentUri("external");
            selection=MediaStore.Files.FileColumns.MEDIA_TYPE
                    + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        Cursor cursor = r.query(uri, null,selection, null, null);
        // moveToFirst only guards against an empty result; each row is then visited by absolute
        // position from 0 to getCount() - 1.
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                AudioBean bean = new AudioBean();
                // Each AudioBean field is filled from the column with the same name; a field with
                // no such column, or a number field whose value is missing, keeps its default.
                Field[] fields = bean.getClass().getDeclaredFields();
                for (Field field : fields
                ) {
                    //因为某些字段是私有的所以要设置访问权限
                    field.setAccessible(true);
                    try {
                        if (field.getType() == long.class) {
                            int index = cursor.getColumnIndex(field.getName());
                            if (index >= 0) {
                                field.setLong(bean, Long.parseLong(cursor.getString(index)));
                            }

                        } else {
                            int index = cursor.getColumnIndex(field.getName());
                            if (index >= 0) {
                                field.set(bean, cursor.getString(index));
                            }
                        }
                    } catch (IllegalAccessException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                }

                // Called after the reflected fields are filled, with the same content URI the rows
                // were read from.
                bean.initUrl(uri);
                list.add(bean);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Only AudioBean fields marked with @Expose appear in the JSON.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(list);
    }

     /**
      * Binding is asynchronous, so the adapter and service become usable only after
      * onServiceConnected runs. Each call registers another ACTION_FOUND receiver and initialises
      * SoundUtil with the ten drum samples.
      */
     public static void initBuleToothle() {
        UnityPlayer.currentActivity.bindService(new Intent(UnityPlayer.currentActivity, BluetoothLEService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
        registerReceiver(UnityPlayer.currentActivity);
        SoundUtil.getInstance().init(R.raw.bassdrum, R.raw.closehithat, R.raw.crashcymbal, R.raw.floortom, R.raw.hightom,
                R.raw.midtom, R.raw.openhithat, R.raw.pedalhithat, R.raw.ridecymbal, R.raw.snaredrum);

    }

     /**
      * Variant without sound setup that stores the caller's callbacks; a null leScanCallback keeps
      * the built-in map filling and name filter.
      */
     public static void initBuleToothle(Activity activity, PeripheralCallback callback, BluetoothAdapter.LeScanCallback leScanCallback){
         activity.bindService(new Intent(activity, BluetoothLEService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
         mcallback=callback;
         mScanCallback=leScanCallback;
         registerReceiver(activity);
    }

    /**
     * Requests only the proxies not yet held, so a connected profile is not requested twice; it
     * needs UnityPlayer.currentActivity for a context and does nothing before the adapter is set.
     */
    private static void reInitHeadset() {
        if (blueadapter == null) {
            return;
        }
        if (mBluetoothA2dp == null&&UnityPlayer.currentActivity!=null) {
            blueadapter.getProfileProxy(UnityPlayer.currentActivity.getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
        }

        if (mBluetoothHeadset == null&&UnityPlayer.currentActivity!=null) {
            blueadapter.getProfileProxy(UnityPlayer.currentActivity.getApplicationContext(), mProfileListener, BluetoothProfile.HEADSET);
        }
    }
    /**
     * Same as the private overload but with the caller's activity; nothing is requested until
     * blueadapter is set.
     */
    public static void reInitHeadset(Activity activity) {
        if (blueadapter == null) {
            return;
        }
        if (mBluetoothA2dp == null) {
            blueadapter.getProfileProxy(activity.getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);
        }

        if (mBluetoothHeadset == null) {
            blueadapter.getProfileProxy(activity.getApplicationContext(), mProfileListener, BluetoothProfile.HEADSET);
        }
    }
    /**
     * Returns false before the service binds even when Bluetooth is on, because blueadapter is
     * still null.
     */
    public static boolean bleEnabled(){
        if (blueadapter!=null&&blueadapter.isEnabled()){
            return true;
        }
        return false;
    }
    /**
     * Opens the system dialog that asks to turn Bluetooth on; the answer is not tracked here and
     * blueadapter is not refreshed.
     */
    public static void enabledBle(){
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        UnityPlayer.currentActivity.startActivity(enableBtIntent);
    }
    public static void jumpSetting(){
        Intent intent = new  Intent ( Settings.ACTION_BLUETOOTH_SETTINGS ) ;
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Opens this app's details page in system settings; request code 0 is not handled in this
     * class.
     */
    public static void jumpAPPSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));
        UnityPlayer.currentActivity.startActivityForResult(intent, 0);
    }

    /**
     * Checks A2DP devices first, then headset devices, and returns the first connected name
     * starting with the prefix. When either proxy is missing it is requested for a later call, and
     * null is returned now because proxies arrive asynchronously.
     */
    public static String isPaired(String startswith) {
        if (mBluetoothA2dp != null) {
            List<BluetoothDevice> list = mBluetoothA2dp.getConnectedDevices();
            if (list != null) {
                for (BluetoothDevice device : list
                ) {
                    if (device.getName() != null && device.getName().startsWith(startswith) && mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        return device.getName();
                    }
                }
            }
        }
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
            if (list != null) {
                for (BluetoothDevice device : list
                ) {
                    if (device.getName() != null && device.getName().startsWith(startswith) && mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                        return device.getName();
                    }
                }
            }
        }
        if(mBluetoothA2dp==null||mBluetoothHeadset==null){
            reInitHeadset();
        }
        return null;
    }


    /**
     * Expects a 17-character "XX:XX:XX:XX:XX:XX" address: the first 15 characters, trailing colon
     * included, are kept and the last octet is incremented modulo 256 in uppercase hex. Example:
     * "00:11:22:33:44:FE" becomes "00:11:22:33:44:FF", and "...:FF" becomes "...:00" with no carry
     * into the fifth octet.
     */
    public static String getMacAdd1(String mac) {
        if (mac == null) {
            return null;
        }
        String head = mac.substring(0, 15);
        String lastOctet = mac.substring(15);

        Integer integer = Integer.valueOf(lastOctet, 16);
        return head + String.format("%02X", (integer + 0x01) & 0xFF);
    }

    /**
     * Bonds the device whose address is one above the given one, and only when it is not already
     * bonded or bonding.
     */
    public static void createBondAdd1(String mac) {
        BluetoothDevice device = blueadapter.getRemoteDevice(getMacAdd1(mac));
        int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_NONE) {
            //配对
            device.createBond();
        }
    }

    /**
     * Starts bonding only from BOND_NONE, so a repeated call while bonding or bonded does nothing.
     */
    public static void createBond(String mac) {
        BluetoothDevice device = blueadapter.getRemoteDevice(mac);
        int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_NONE) {
            //配对
            device.createBond();
        }
    }

    /*必须是le_scan*/
    public static void startScan() {
        // Clearing the filter makes this scan collect every named device.
        name = null;
        if (mBluetoothLEService != null) {
            // The map is cleared before scanning so the list reflects only this scan; without a
            // bound service nothing runs and scaned keeps its old value.
            mBluetoothDeviceMap.clear();

            scaned = mBluetoothLEService.startScan(mLeScanCallback);
        }
    }

    public static void startScan(String startWith) {
        // Unlike the classic scan's prefix, this filter matches the text anywhere in the name.
        name = startWith;
        if (mBluetoothLEService != null) {
            mBluetoothDeviceMap.clear();
            scaned = mBluetoothLEService.startScan(mLeScanCallback);
        }
    }

    public static void stopScan() {
        if (mBluetoothLEService != null) {
            // Stopping also empties the map, so getBluetoothDeviceList returns "" afterwards; read
            // the names before calling this.
            mBluetoothDeviceMap.clear();
            mBluetoothLEService.stopScan(mLeScanCallback);
        }

    }

    /**
     * Joins the device names from the current scan with commas, in the map's key order; an empty
     * map gives "".
     */
    public static String getBluetoothDeviceList() {
        Set<String> stringSet = mBluetoothDeviceMap.keySet();
        StringBuilder builder = new StringBuilder();
        for (String str : stringSet
        ) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * Null when no device with exactly this name was stored during the current scan.
     */
    public static String getBluetoothleMac(String deviceName) {
        return mBluetoothDeviceMap.get(deviceName);
    }

    /**
     * Parse the name of the bluetooth device contained in the Advertising Data
     * or Scan Response
     *
     * @param advData
     *            The advertising data or scan response
     * @return The name of the bluetooth device
     */
    public static String parseDeviceName(byte[] advData) {
        // Walks the advertising structures: each starts with a length byte counting the type byte
        // plus its data. Example: 05 09 44 72 75 6D gives length 5, type 0x09 and 4 data bytes,
        // returning "Drum". The loop ends at a zero length or when fewer than three bytes remain.
        if (advData == null) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(advData).order(
                ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            // 长度为0时代表没有更多数据
            byte length = buffer.get();
            if (length == 0)
                break;
            // 单字节的类型决定数据的含义
            byte type = buffer.get();
            // 减去类型字节，剩余为数据长度
            length -= 1;
            switch (type) {
                // blutooth flag
                case 0x01:
                    // The flags structure carries one data byte, which is read here.
                    buffer.get();
                    length--;
                    break;
                // 蓝牙UUID
                case 0x02:
                case 0x03:
                case 0x14:
                    // UUID lists are consumed in whole 2-, 4- or 16-byte entries; any remainder is
                    // skipped by the position jump below.
                    while (length >= 2) {
                        buffer.getShort();
                        length -= 2;
                    }
                    break;
                case 0x04:
                case 0x05:
                    while (length >= 4) {
                        buffer.getInt();
                        length -= 4;
                    }
                    break;
                case 0x06:
                case 0x07:
                case 0x15:
                    while (length >= 16) {
                        buffer.getLong();
                        buffer.getLong();
                        length -= 16;
                    }
                    break;
                // 蓝牙设备名称
                case 0x08:
                case 0x09:
                    // Types 0x08 and 0x09 are the shortened and complete local name; the first one
                    // found is decoded with the platform default charset and trimmed.
                    byte[] nameBytes = new byte[length];
                    buffer.get(nameBytes, 0, length);
                    return new String(nameBytes).trim();
                case (byte) 0xFF:
                    // Only the 2-byte company identifier is read; the rest of the manufacturer
                    // data is skipped below.
                    buffer.getShort();
                    length -= 2;
                    break;
                // no data
                default:
                    break;
            }
            // Moves past the data not consumed by the case above, including all data of unlisted
            // types, so the next length byte is read at the right place.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }
        return null;
    }

    /**
     * Connection progress and GATT results arrive later through mPeripheralCallback.
     */
    public static void connect(String mac) {
        mBluetoothLEService.connect(mac, mPeripheralCallback);
    }

    /**
     * Every event first calls the base implementation, then reports to Unity or forwards to
     * mcallback when set; onConnecting is reported to Unity but not forwarded.
     */
    private static PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);
            toastMessage("设备连接成功");
            if(mcallback!=null){
                mcallback.onConnected(peripheral);
            }
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            super.onDisconnected(peripheral);
            toastMessage("设备连接断开");
            if(mcallback!=null){
                mcallback.onDisconnected(peripheral);
            }
        }

        @Override
        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
            toastMessage("连接中");
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            super.onServicesDiscovered(peripheral, status);
            if(mcallback!=null){
                mcallback.onServicesDiscovered(peripheral,status);
            }
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);
            if(mcallback!=null){
                mcallback.onCharacteristicRead(peripheral,characteristic,status);
            }
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(peripheral, characteristic, status);
            if(mcallback!=null){
                mcallback.onCharacteristicWrite(peripheral,characteristic,status);
            }
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            if (characteristic.getValue() != null) {
                // A null value skips all listeners and the Unity message. Otherwise Unity receives
                // "DidUpdateValueForCharacteristic~address~uuid~hex" after testDrum and mcallback
                // have run.
                String byteStr = ByteUtils.byteToHexString(characteristic.getValue());

                if(testDrum!=null){
                    testDrum.onCharacteristicChanged(peripheral,characteristic);
                }
                if(mcallback!=null){
                    mcallback.onCharacteristicChanged(peripheral,characteristic);
                }
                UnitySend("DidUpdateValueForCharacteristic~" + peripheral.getAddress() + "~" + characteristic.getUuid() + "~" + byteStr);
            }
        }
    };

    /**
     * Registers on the application context so it outlives the activity; each call adds a new
     * receiver for ACTION_FOUND.
     */
    public static void registerReceiver(Activity activity) {
        FindBlueToothBroadcastReceiver receiver = new FindBlueToothBroadcastReceiver();
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);//用BroadcastReceiver来取得搜索结果
        activity.getApplication().registerReceiver(receiver, intent);
    }

    /**
     * Prefix set by startScanClassic(String) and reset to null by the no-argument form; this class
     * does not read it itself.
     */
    public static String nameClassic;

    public static void startScanClassic() {
        nameClassic = null;
        if (blueadapter != null) {
            mBluetoothDeviceClassicMap.clear();
            // Cancelling first makes the call restart any discovery already running instead of
            // joining it.
            blueadapter.cancelDiscovery();
            blueadapter.startDiscovery();
        }
    }

    public static void startScanClassic(String startswith) {
        nameClassic = startswith;
        if (blueadapter != null) {
            mBluetoothDeviceClassicMap.clear();
            blueadapter.cancelDiscovery();
            blueadapter.startDiscovery();
        }
    }

    /**
     * 尝试取消周围蓝牙的扫描
     */
    public static void stopScanClassic() {
        if (blueadapter != null) {
            blueadapter.cancelDiscovery();
        }
    }

    /**
     * Null when no entry exists under exactly this name.
     */
    public static String getBluetoothleMacClassic(String deviceName) {
        return mBluetoothDeviceClassicMap.get(deviceName);
    }

    /**
     * Same comma-joined format as getBluetoothDeviceList, for the classic map.
     */
    public static String getBluetoothDeviceClassicList() {
        Set<String> stringSet = mBluetoothDeviceClassicMap.keySet();
        StringBuilder builder = new StringBuilder();
        for (String str : stringSet
        ) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(str);
        }
        return builder.toString();
    }

    /**
     * 判断是否连接
     *
     * @param mac
     * @return
     */
    public static boolean isConnect(String mac) {
        // False when the service has no peripheral at this address, otherwise the peripheral's own
        // connected flag.
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            return false;
        } else {
            return peripheral.isConnected();
        }
    }

    /**
     * Returns -1 for an address the service does not know, otherwise the peripheral's getTrueState
     * value.
     */
    public static int trueConnectStatue(String mac) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            return -1;
        } else {
            return peripheral.getTrueState();
        }
    }

    /**
     * Returns 0 (PERMISSION_GRANTED) when granted. When denied it returns 1 if grant is true and
     * no rationale should be shown, otherwise -1 (PERMISSION_DENIED); with grant false a denied
     * permission always gives -1.
     */
    public static int checkPermission(boolean grant, String permission) {
        int check = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            //表示用户被勾选下次不在提醒请求权限 第一次是false
            if (grant&&!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
                return 1;
            }
        }
        return check;
    }

    /**
     * Returns 1 as soon as any denied permission meets the grant-and-no-rationale test, otherwise
     * -1 if any permission was denied, and 0 when all are granted or the array is empty.
     */
    public static int checkPermissions(boolean grant, String[] permissions) {
        int check;
        int notAllows = 0;
        for (String permission : permissions
        ) {
            check = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, permission);
            if (check != PackageManager.PERMISSION_GRANTED) {
                //表示用户被勾选下次不在提醒请求权限 第一次是false
                if (grant&&!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
                    return 1;
                } else {
                    notAllows = check;
                }
            }
        }
        return notAllows;
    }

    /**
     * 当前蓝牙服务连接了么
     *
     * @return
     */
    public static boolean isConnected() {
        if (mBluetoothLEService == null) {
            return false;
        }
        // True when the service reports at least one connected peripheral.
        List<Peripheral> list = mBluetoothLEService.getConnectedPeripherals();
        if (list != null && !list.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 返回已连接的mac地址
     *
     * @return
     */
    public static String isConnectedMac() {
        // With several connected peripherals only the first in the service's list is reported.
        List<Peripheral> list = mBluetoothLEService.getConnectedPeripherals();
        if (list != null && !list.isEmpty()) {
            return list.get(0).getAddress();
        } else {
            return null;
        }
    }

    public static String getService(String mac) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            toastMessage("未连接");
            return null;
        }

        // Lists the services from the last discovery as comma-joined UUID strings; before
        // discovery completes this is usually "".
        List<BluetoothGattService> list = peripheral.getBluetoothGatt().getServices();
        StringBuilder builder = new StringBuilder();
        for (BluetoothGattService service : list
        ) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(service.getUuid().toString());
        }

        return builder.toString();
    }

    public static String getCharacteristic(String mac, String serviceUUid) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            toastMessage("未连接");
            return null;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed UUID string.
        BluetoothGattService service = peripheral.getBluetoothGatt().getService(UUID.fromString(serviceUUid));
        if (service == null) {
            toastMessage("没有服务");
            return null;
        }
        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        StringBuilder builder = new StringBuilder();
        for (BluetoothGattCharacteristic characteristic : list
        ) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(characteristic.getUuid().toString());
        }

        return builder.toString();
    }

    public static void notifyCharacteristic(String mac, String serviceUUid, String charactUUid) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            toastMessage("未连接");
            return;
        }
        // The boolean from setNotify is only reported to Unity as status text.
        boolean result = peripheral.setNotify(UUID.fromString(serviceUUid), UUID.fromString(charactUUid), true);
        if (result) {
            toastMessage("通知设置成功");
        } else {
            toastMessage("通知设置失败");
        }
    }

    public static void writeCharacteristic(String mac, String serviceUUid, String charactUUid, byte[] data) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            toastMessage("未连接");
            return;
        }
        // Both outcomes are reported through toastMessage only.
        boolean result = peripheral.write(UUID.fromString(serviceUUid), UUID.fromString(charactUUid), data, false);
        if (result) {
            toastMessage("通知设置成功");
        } else {
            toastMessage("通知设置失败");
        }
    }

    public static void disconnect(String mac, boolean all) {
        Peripheral peripheral = mBluetoothLEService.findPeripheralWithAddress(mac);
        if (peripheral == null) {
            toastMessage("未连接");
            return;
        }
        // all selects close() on the peripheral, otherwise disconnect() is used.
        if(all){
            peripheral.close();
        }else{
            peripheral.disconnect();
        }
    }

    public static boolean isScaned() {
        return scaned;
    }

    /**
     * Shows no Android toast: it prints the text and sends it to the ShowResult method of the
     * Unity object named BluetoothEventObj.
     */
    public static void toastMessage(final String message) {
        System.out.println(message);
        UnityPlayer.UnitySendMessage("BluetoothEventObj", "ShowResult", message);
    }

    /**
     * 向Unity发送蓝牙消息，字段以~分隔
     *
     * @param message
     */
    public static void UnitySend(String message) {
        // Goes to OnBluetoothMessage on the same Unity object.
        UnityPlayer.UnitySendMessage("BluetoothEventObj", "OnBluetoothMessage", message);
    }
}
