/*
 * Static entry points for the game-engine side. Every method passes its arguments unchanged to the
 * same-named static method of UnityBluetoothLEImpl and returns that method's result, so callers
 * need neither an instance nor a reference to the implementation class. The methods cover pairing,
 * adapter state, device and system info, reading files into bytes, BLE and classic scanning,
 * connection state, permission checks, and GATT service, characteristic, notify and write calls.
 * Only the single-argument overloads of getCharacteristic and notifyCharacteristic add anything:
 * they fill in the battery-level service and characteristic constants.
 */
package com.zenralor.argamegt;

public class UnityBluetoothLE {

    /**
     * The address string is handed on as given; no format check is made at this layer.
     */
    public static void createBond(String address) {
        UnityBluetoothLEImpl.createBond(address);
    }

    public static void createBondAdd1(String address) {
        UnityBluetoothLEImpl.createBondAdd1(address);
    }

    public static boolean bleEnabled() {
        return UnityBluetoothLEImpl.bleEnabled();
    }

    public static void enabledBle() {
        UnityBluetoothLEImpl.enabledBle();
    }

    public static void jumpSetting() {
        UnityBluetoothLEImpl.jumpSetting();
    }

    /**
     * 检查当前设备是否配对成功
     *
     * @param address 要查找的设备的mac地址
     */
    public static String isPaired(String address) {
        // The result string comes straight from UnityBluetoothLEImpl.isPaired; this layer neither
        // builds nor parses it.
        return UnityBluetoothLEImpl.isPaired(address);
    }

    public static String androidName() {
        return UnityBluetoothLEImpl.androidName();
    }

    public static String androidRom() {
        return UnityBluetoothLEImpl.androidRom();
    }

    public static String androidVersion() {
        return UnityBluetoothLEImpl.androidVersion();
    }

    public static String getEID() {
        return UnityBluetoothLEImpl.getEID();
    }

    public static String searchMusic10() {
        return UnityBluetoothLEImpl.searchMusic10();
    }

    /**
     * The two byte readers differ only in which implementation method receives the string; no
     * conversion between a URI and a file path happens here.
     */
    public static byte[] getByteByUri(String filePath) {
        return UnityBluetoothLEImpl.getByteByUri(filePath);
    }

    public static byte[] getByteByPath(String path) {
        return UnityBluetoothLEImpl.getByteByPath(path);
    }

    public static void initBuleToothle() {
        UnityBluetoothLEImpl.initBuleToothle();
    }

    public static void startScan() {
        UnityBluetoothLEImpl.startScan();
    }

    /**
     * Overload with a MAC address. Any filtering by that address happens in the matching
     * UnityBluetoothLEImpl overload, not here.
     */
    public static void startScan(String macAddress) {
        UnityBluetoothLEImpl.startScan(macAddress);
    }

    public static void stopScan() {
        UnityBluetoothLEImpl.stopScan();
    }

    public static String getBluetoothDeviceList() {
        return UnityBluetoothLEImpl.getBluetoothDeviceList();
    }

    public static String getBluetoothleMac(String address) {
        return UnityBluetoothLEImpl.getBluetoothleMac(address);
    }

    public static boolean isScaned() {
        return UnityBluetoothLEImpl.isScaned();
    }

    public static void connect(String address) {
        UnityBluetoothLEImpl.connect(address);
    }

    public static boolean isConnect(String address) {
        return UnityBluetoothLEImpl.isConnect(address);
    }

    /**
     * Returns the implementation's int status unchanged; this layer attaches no meaning to the
     * value.
     */
    public static int trueConnectStatue(String address) {
        return UnityBluetoothLEImpl.trueConnectStatue(address);
    }

    public static String isConnectedMac() {
        return UnityBluetoothLEImpl.isConnectedMac();
    }

    /**
     * 检查单个权限
     *
     * @param requestPermission 是否请求权限
     * @param permission        需要检查的权限
     */
    public static int checkPermission(boolean requestPermission, String permission) {
        // The int result and any permission request both come from UnityBluetoothLEImpl; the flag
        // only decides whether it should request.
        return UnityBluetoothLEImpl.checkPermission(requestPermission, permission);
    }

    /**
     * 检查多个权限
     *
     * @param requestAll   是否请求所有权限
     * @param permissionXS 需要检查的权限
     */
    public static int checkPermissions(boolean requestAll, String[] permissionXS) {
        return UnityBluetoothLEImpl.checkPermissions(requestAll, permissionXS);
    }

    public static String getService(String address) {
        return UnityBluetoothLEImpl.getService(address);
    }

    public static void startScanClassic() {
        UnityBluetoothLEImpl.startScanClassic();
    }

    /**
     * Classic-scan overload that takes a name, following the same pattern as the two startScan
     * overloads.
     */
    public static void startScanClassic(String name) {
        UnityBluetoothLEImpl.startScanClassic(name);
    }

    public static void stopScanClassic() {
        UnityBluetoothLEImpl.stopScanClassic();
    }

    public static String getBluetoothleMacClassic(String address) {
        return UnityBluetoothLEImpl.getBluetoothleMacClassic(address);
    }

    public static String getBluetoothDeviceClassicList() {
        return UnityBluetoothLEImpl.getBluetoothDeviceClassicList();
    }

    public static void jumpAPPSetting() {
        UnityBluetoothLEImpl.jumpAPPSetting();
    }

    /**
     * 获取指定服务的特征
     *
     * @param service 服务Uuid
     */
    public static String getCharacteristic(String address, String service) {
        return UnityBluetoothLEImpl.getCharacteristic(address, service);
    }

    /**
     * Equivalent to calling the two-argument form with BATTERY_LEVEL_SERVICE as a string, so it
     * only queries that one service.
     */
    public static String getCharacteristic(String address) {
        return UnityBluetoothLEImpl.getCharacteristic(address, BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE.toString());
    }

    public static void notifyCharacteristic(String address, String service, String characteristic) {
        UnityBluetoothLEImpl.notifyCharacteristic(address, service, characteristic);
    }

    public static void notifyCharacteristic(String address) {
        // Shortcut for the same notification subscription that TestDrum.onServicesDiscovered
        // makes, using the battery-level service and characteristic constants.
        UnityBluetoothLEImpl.notifyCharacteristic(address, BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE.toString(), BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC.toString());
    }

    public static void writeCharacteristic(String address, String service, String characteristic, byte[] cmd) {
        // The cmd array is passed on as the same reference; this layer makes no copy of it.
        UnityBluetoothLEImpl.writeCharacteristic(address, service, characteristic, cmd);
    }

    public static void disconnect(String address, boolean stop) {
        // The stop flag is forwarded unchanged; what it controls is decided in
        // UnityBluetoothLEImpl.
        UnityBluetoothLEImpl.disconnect(address, stop);
    }

}
