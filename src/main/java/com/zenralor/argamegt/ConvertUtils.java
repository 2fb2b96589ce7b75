/*
 * Holds three Bluetooth UUID constants and a shared, lazily created instance whose methods turn
 * bytes into uppercase hex and reverse the per-byte transform of packets of 2 to 12 bytes.
 * ble_decrypt decodes from right to left, because each byte's step uses the next byte as it was
 * received.
 */
package com.zenralor.argamegt;

import java.util.UUID;

public class ConvertUtils {

    static ConvertUtils instance;
    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    private ConvertUtils() {

    }


    public static ConvertUtils getInstance() {
        // The first call creates the instance, and later calls return that same object.
        if (instance == null) {
            instance = new ConvertUtils();
        }
        return instance;
    }

    public String bytes2hex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        char hex1, hex2;
        for (byte chByte : bytes) {
            hex1 = (char) getHex((chByte >> 4) & 0x0F);
            hex2 = (char) getHex(chByte & 0x0F);
            builder.append(hex1);
            builder.append(hex2);
        }
        return builder.toString();
    }


    public int getHex(int i) {
        if (i >= 10) {
            // Adding 55 maps 10 to 15 to the character codes of 'A' to 'F', and adding 48 maps 0
            // to 9 to '0' to '9'.
            return (i + 55);
        } else {
            return (i + 48);
        }
    }

    private byte KEY1 = 0x5a;
    private byte KEY2 = 0x75;

    /**
     * Decodes the packet into a separate buffer and checks its trailing checksum byte; when it
     * matches, the decoded bytes are written back into sourceBuf.
     */
    public int ble_decrypt(byte[] sourceBuf, int length) {
        short xor = 0;
        short sum = 0;

        byte[] outBuf = new byte[12];
        // Out-of-range input returns 0 and leaves sourceBuf untouched.
        if (sourceBuf == null || length < 2 || length > outBuf.length || length > sourceBuf.length) {
            return 0;
        }
        // The last byte is the checksum and stays unchanged; the byte before it also stays as
        // received and feeds the step for byte length-3.
        outBuf[length-1] = sourceBuf[length-1];
        outBuf[length-2] = sourceBuf[length-2];

        for(int i = length - 3  ; i >= 0; i--)
        {
            outBuf[i] = (byte) ((sourceBuf[i]-KEY2)^KEY1);
            // Uses sourceBuf[i+1], the received byte rather than the decoded one.
            outBuf[i] = (byte) ((outBuf[i] - sourceBuf[i+1])^sourceBuf[i + 1]);
        }

        xor = outBuf[0];
        sum = outBuf[0];
        for(int i = 1; i < (length - 1); i++)
        {
            xor = (byte) (xor^outBuf[i]);
            sum += outBuf[i];
        }

        // The checksum is the sum of bytes 0 to length-2 plus their XOR, and only its low byte is
        // compared.
        sum += xor;

        if((byte)sum == outBuf[length - 1])
        {
            // sourceBuf is overwritten only on a match.
            System.arraycopy(outBuf, 0, sourceBuf, 0, length);
            return 1;
        }
        else
        {
            return 0;
        }
    }
}
