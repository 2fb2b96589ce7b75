/*
 * Public static UUID constants for a client characteristic configuration descriptor, and for a
 * battery level service with its characteristic.
 */
package com.zenralor.argamegt;

import java.util.UUID;

public class BluetoothDescriptorUUID {

    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID BATTERY_LEVEL_SERVICE = UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700");
    public static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3");

}
