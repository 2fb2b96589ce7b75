/*
 * Converts between byte arrays, hexadecimal, decimal and binary strings and bit fields, and adds
 * AES encryption and a repeating-key hex XOR. Every method is a stateless static except byteToHex,
 * which needs an instance. The methods share only the digit tables and the log TAG. Several build
 * on one another: number2HexStr and timeStr2Hex turn two-digit decimal chunks into hex pairs, the
 * hex-to-number methods read single digits through hexChar2int, XOR stretches its key and then
 * calls hexXOR, and getStrList cuts chunks through substring.
 */
package com.zenralor.argamegt;

import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ByteUtils {
    private final static String TAG = "ByteUtils";
    /**
     * Uppercase table indexed by nibble value; toByteArray uppercases its input so that indexOf
     * finds each digit here.
     */
    final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Lowercase table, read only by byteToHex.
     */
    private static final String[] hexArray = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    public static void main(String[] args) {
        byte[] b = new byte[]{0x09, 0x01};
        toHexString(b);


    }

    /**
     * 去字节数组中高位的0
     *
     * @param bytes
     * @return
     */
    public static byte[] stripLeadingNullBytes(byte[] bytes) {
        // Copying first means a new array is always returned, even when there is no leading zero
        // to strip.
        bytes = Arrays.copyOf(bytes, bytes.length);
        while (bytes.length > 0 && bytes[0] == 0) {
            // Each leading zero is dropped by recopying the rest, so {0,0,5} becomes {5} and an
            // all-zero input ends as an empty array.
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }

        return bytes;
    }


    /**
     * Converts a byte array into a heximal string representation.
     */
    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2]; // each byte takes 2 chars
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended, so (byte)0xA5 becomes -91; the & 0xF masks cut the
            // extended bits, which gives indexes 10 ('A') and 5 and later "a5" after lowercasing.
            int b = bytes[i];
            hexChars[i * 2] = HEX_DIGITS[(b >> 4) & 0xF]; // high order bits
            hexChars[i * 2 + 1] = HEX_DIGITS[b & 0xF]; // low order bits
        }
        return new String(hexChars).toLowerCase();
    }



    /**
     * Converts a hexadecimal string into a byte array.
     */
    public static byte[] toByteArray(String src) {
        // Both null and empty input give an empty array.
        if (src == null) {
            return new byte[0];
        } else if (src.length() == 0) {
            return new byte[0];
        }
        while (src.length() < 2) src = "0" + src;
        // An optional "0x" prefix in either case is removed; "0x" on its own leaves an empty
        // string and so an empty array.
        src = src.substring(0, 2).toLowerCase().equals("0x") ? src.substring(2) : src;
        // An odd digit count gets a leading zero, so "abc" becomes "0abc" and decodes to {0x0A,
        // 0xBC}.
        src = src.length() % 2 == 1 ? "0" + src : src;
        src = src.toUpperCase();

        byte[] bytes = new byte[src.length() / 2];
        String digits = new String(HEX_DIGITS);
        int offset = 0;
        for (int i = 0; i < bytes.length; i++) {
            byte hi = (byte) digits.indexOf(src.charAt(offset++));
            byte lo = (byte) digits.indexOf(src.charAt(offset++));
            bytes[i] = (byte) ((hi * 0x10 + lo) & 0xFF);
        }
        return bytes;
    }

    public static byte[] flipEndian(byte[] input) {
        // Null gives an empty array rather than an exception.
        if (input == null)
            return new byte[0];
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; i++) {
            // Mirrors the positions, so {1,2,3} becomes {3,2,1} in a new array.
            output[output.length - i - 1] = input[i];
        }
        return output;
    }

    public static byte[] leftPad(byte[] input, int length, byte padByte) {
        // When input is already long enough, the same array object is returned, not a copy.
        if (length <= input.length)
            return input;
        byte[] pad = new byte[length];
        for (int i = 0; i < length; i++)
            pad[i] = padByte;
        // Copies input right-aligned, e.g. {1,2} padded to length 4 with 0 gives {0,0,1,2}.
        for (int i = 0; i < input.length; i++)
            pad[pad.length - i - 1] = input[input.length - i - 1];
        return pad;
    }

    /**
     * 从字节数组中按位置从新组数组
     *
     * @param source 源数组
     * @param offset 源数组起始地址
     * @param length 新数组的长度
     * @return
     */
    public static byte[] readBytes(byte[] source, int offset, int length) {
        // A range running past the end gives an empty array instead of an exception: with 5 source
        // bytes, offset 3 and length 2 return bytes 3 and 4, while length 3 returns empty.
        if (source.length < (length + offset))
            return new byte[0];
        return Arrays.copyOfRange(source, offset, (length + offset));
    }

    /**
     * 十进制字符串转16进制
     */
    public static String number2HexStr(String str) {

        int len = str.length();
        // An odd-length input gets a trailing "0", so "5" is read as the chunk "50".
        if (len % 2 != 0) {
            str = str + "0";
        }
        String returnValue = "";
        len = str.length();
        for (int i = 0; i < len / 2; i++) {
            int tempLenth = i * 2;
            String tempStr = str.substring(tempLenth, tempLenth + 2);
            // Each two decimal digits (0 to 99) become two hex digits: "1223" gives 12 -> "0C" and
            // 23 -> "17", so "0C17"; a non-numeric chunk becomes "00" through getIntSafely.
            String tempresult = int2Hex(getIntSafely(tempStr));
            returnValue = returnValue + tempresult;
        }

        return returnValue;
    }

    public static String hexStr2number(String str) {
        int len = str.length();
        if (len % 2 != 0) {
            str = str + "0";
        }
        String returnValue = "";
        len = str.length();
        for (int i = 0; i < len / 2; i++) {
            int tempLength = i * 2;
            String tempValue = str.substring(tempLength, tempLength + 2);
            int intValue = hexChar2int(tempValue.substring(0, 1)) * 16 + hexChar2int(tempValue.substring(1, 2));
            // Values below 10 are padded to two decimal digits so the output reverses
            // number2HexStr ("0C17" -> "1223"); pair values of 100 and above produce three digits.
            if (intValue < 10) {
                returnValue = returnValue + "0" + intValue;
            } else {
                returnValue = returnValue + intValue;
            }

        }
        return returnValue;
    }

    public static int hexStr2Int(String str) {
        int len = str.length();
        int tempValue = 0;
        double tempDoubleValue = 0;
        double tempMoc = 0;
        for (int i = 0; i < len; ) {
            int intValue = hexChar2int(str.substring(i, i + 1));
            tempDoubleValue = intValue;
            tempMoc = len - 1 - i;
            // Each digit is weighted by 16 raised to its position from the right, so "1A" gives
            // 1*16 + 10*1 = 26.
            tempValue += (int) (long) (tempDoubleValue * Math.pow(16, tempMoc));
            i = i + 1;
        }

        return tempValue;
    }

    public static long hexStr2Long(String str) {
        int len = str.length();
        long tempValue = 0;
        double tempDoubleValue = 0;
        double tempMoc = 0;
        for (int i = 0; i < len; ) {
            int intValue = hexChar2int(str.substring(i, i + 1));
            tempDoubleValue = intValue;
            tempMoc = len - 1 - i;
            // Same weighting as hexStr2Int, but it accumulates in a long.
            tempValue += (long) (tempDoubleValue * Math.pow(16, tempMoc));
            i = i + 1;
        }
        return tempValue;
    }

    public static int getIntSafely(String str) {
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    public static String int2Hex(int inter) {
        // Meant for 0 to 255: 12 gives "0C" and 200 gives 12 and 8, so "C8".
        if (inter < 16) {
            return "0" + intChar2Hex(inter);
        } else {
            String temp = intChar2Hex(inter / 16);
            return temp + intChar2Hex(inter % 16);
        }

    }


    public static String intChar2Hex(int hexChar) {
        // "0" stays the result for any value above 15, because no case matches it.
        String intValue = "0";
        if (hexChar < 10) {
            intValue = hexChar + "";
        } else {
            switch (hexChar) {
                case 10:
                    intValue = "A";
                    break;
                case 11:
                    intValue = "B";
                    break;
                case 12:
                    intValue = "C";
                    break;
                case 13:
                    intValue = "D";
                    break;
                case 14:
                    intValue = "E";
                    break;
                case 15:
                    intValue = "F";
                    break;

            }
        }

        return intValue;
    }

    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // The 0xFF mask makes the byte unsigned (0 to 255) before formatting, and single
            // digits get a leading zero, so {0x0A,(byte)0xFF} gives "0AFF"; unlike toHexString,
            // the output is uppercase.
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public static int hexChar2int(String ch) {
        int intValue = 0;

        try {
            // Decimal digits parse directly; a letter throws, is matched here without regard to
            // case, and any other character gives 0.
            intValue = Integer.parseInt(ch);

        } catch (Exception e) {
            if (ch.equalsIgnoreCase("A")) {
                intValue = 10;
            } else if (ch.equalsIgnoreCase("B")) {
                intValue = 11;
            } else if (ch.equalsIgnoreCase("C")) {
                intValue = 12;
            } else if (ch.equalsIgnoreCase("D")) {
                intValue = 13;
            } else if (ch.equalsIgnoreCase("E")) {
                intValue = 14;
            } else if (ch.equalsIgnoreCase("F")) {
                intValue = 15;
            }
        }

        return intValue;
    }

    /**
     * %02x pads to at least two lowercase digits but never truncates, and a negative int prints as
     * its 32-bit two's complement, so -1 gives "ffffffff".
     */
    public static String numToHex8(int b) {
        return String.format("%02x", b); //2表示需要两个16进行数
    }

    public static String numToHex16(int b) {
        return String.format("%04x", b);
    }

    public static String numToHex32(int b) {
        return String.format("%08x", b);
    }

    public static int cbyte2intHigh(byte[] buf, int offset, int length) {
        int rtn = 0;
        // Null input, or a range past the end of buf, gives 0.
        if (buf == null || offset + length > buf.length)
            return rtn;
        length--;
        for (int i = 0; i < length + 1; i++) {
            // Big-endian: after length-- the first byte is shifted furthest, so {0x01,0x02} with
            // length 2 gives (1<<8) + 2 = 258.
            rtn += cbyte2Int(buf[i + offset]) << (length - i) * 8;
        }
        return rtn;
    }

    public static byte[] byteMerger(byte[] byte1, byte[] byte2) {
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        // The second array follows directly after the first.
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }

    public static String hexStr2Str(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;

        for (int i = 0; i < bytes.length; i++) {
            // Only uppercase hex digits are found in this table; pairs become bytes, a trailing
            // odd character is ignored, and the bytes are decoded with the platform default
            // charset.
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * 十六进制字符串转版本号
     *
     * @param hexValue
     * @return
     */
    public static String hexStr2Version(String hexValue) {
        int[] versionPara = new int[4];
        int len = hexValue.length();
        if (len % 2 != 0) {
            hexValue = hexValue + "0";
        }
        len = hexValue.length();
        for (int i = 0; i < len / 2; i++) {
            int index = i * 2;
            String hexTempValue = hexValue.substring(index, index + 2);

            int intValue = hexChar2int(hexTempValue.substring(0, 1)) * 16 + hexChar2int(hexTempValue.substring(1, 2));
            versionPara[i] = intValue;
        }
        return String.format("%d.%d.%d.%d", versionPara[0], versionPara[1], versionPara[2], versionPara[3]);
    }



    public static String hexXOR(String textA, String textB) {
        BigInteger bigintA = new BigInteger(textA, 16);
        BigInteger bigintB = new BigInteger(textB, 16);
        BigInteger bigintC = bigintA.xor(bigintB);
        // BigInteger.toString drops leading zeros, so "0F" XOR "0A" gives "5"; XOR pads the result
        // back to full length.
        String textC = bigintC.toString(16);
        return textC.toUpperCase();
    }

    public static byte[] Encrypt(String plainText, String key) throws Exception {
        byte[] bytKey = null;
        byte[] bytRet = null;
        if (key == null) {
            System.out.print("Key为空null");
            return null;
        }
        // The key must be exactly 16 characters; a null or wrong-length key prints a message and
        // returns null instead of throwing.
        if (key.length() != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        // The key's UTF-8 bytes become the AES key, which gives 16 bytes only when every character
        // is ASCII.
        bytKey = key.getBytes("utf-8");
        SecretKeySpec aesKey = new SecretKeySpec(bytKey, "AES");
        // PKCS5 padding rounds the output up to the next multiple of 16 bytes, so a 16-byte
        // plaintext yields 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        bytRet = cipher.doFinal(plainText.getBytes("utf-8"));
        return bytRet;
    }

    public static byte[] Encrypt(byte[] plainText, byte[] key) throws Exception {
        byte[] bytRet = null;
        if (key == null) {
            System.out.print("Key为空null");
            return null;
        }
        // The key length is not checked here; Cipher.init throws InvalidKeyException for lengths
        // AES does not accept.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        bytRet = cipher.doFinal(plainText);
        return bytRet;
    }

    public static String XOR(String srcDatHex, int targetLen, String keyHex) {
        String desKeyHex = "";
        int keyLen = keyHex.length();
        // A longer key is cut to targetLen; otherwise it is repeated and topped up with a prefix,
        // e.g. "AB" with targetLen 5 gives moc 1 and ye 1, so "ABAB" + "A" = "ABABA".
        if (keyLen > targetLen) {
            desKeyHex = keyHex.substring(0, targetLen);
        } else {
            desKeyHex = keyHex;
            int differValue = targetLen - keyLen;
            int moc = differValue / keyLen;
            int ye = differValue % keyLen;
            for (int i = 0; i < moc; i++) {
                desKeyHex = desKeyHex + keyHex;
            }
            if (ye != 0) {
                desKeyHex = desKeyHex + keyHex.substring(0, ye);
            }
        }
        String result = "";
        if (desKeyHex.length() == targetLen) {
            result = hexXOR(desKeyHex, srcDatHex);

            // Restores the leading zeros that hexXOR drops, so the result has targetLen digits
            // when srcDatHex does too.
            if(result.length() != targetLen ){
                int intTemp=Math.abs(targetLen-result.length());
                for (int i = 0; i < intTemp; i++) {
                    result="0"+result;
                }
            }
        } else {
            result = null;
        }
        return result;
    }



    public static String timeStr2Hex(String timeStr) {

        int arrayLen = timeStr.length()/2;

        int indexString = 0;
        String timeString="";
        for (int i = 0; i <arrayLen ; i++) {
            // Each two decimal digits become one lowercase hex byte, so "231231" gives "17", "0c",
            // "1f", joined as "170c1f"; a trailing odd digit is ignored.
            int tempValue = Integer.parseInt(timeStr.substring(indexString,indexString+2));
            String tempString= numToHex8(tempValue);
            if(tempString.length()==1){
                tempString="0"+tempString;
            }
            timeString = timeString+tempString;
            indexString=indexString+2;
        }
        return timeString;
    }

    public static String byteToBin(byte b) {
        // Masking with 0xFF keeps negative bytes to 8 bits instead of 32; shorter results are
        // left-padded, so 5 gives "00000101". Each call also prints the result.
        String result = Integer.toBinaryString(b & 0xFF);
        if (result.length() < 8) {
            String tempString = "" + "00000000";
            int index = 8 - result.length();
            result =tempString.substring(0,index) + result;
        }
        System.out.println(result);
        return result;
    }

    /***
     * 取字节对应bit为和值
     * @param b
     * @param index 0-7
     * @return
     */
    public static Integer getBitByByte(byte b, int index) {
        // Index counts from the left of byteToBin's string, so index 0 is the most significant
        // bit: for 0x05, index 7 gives 1.
        if(index>=8){
            return null;
        }
        String tempValue = byteToBin(b);
        return Integer.parseInt(String.valueOf(tempValue.charAt(index)));
    }
    /***
     * 取字节对应bit部分和值
     * @param b
     * @param index 0-7
     * @return
     */
    public static Integer getBitByByte(byte b, int index,int index2) {
        // Needs index < index2, both below 8; otherwise it returns null.
        if(index>=8||index2>=8||index>=index2){
            return null;
        }
        // Takes the bits from index to index2 inclusive, counted from the most significant side,
        // and reads them as binary: 0xB4 is "10110100", so bits 0 to 3 give "1011" = 11.
        String tempValue = byteToBin(b).substring(index,index2+1);
        return Integer.parseInt(tempValue,2);
    }

    public static List<String> getStrList(String inputString, int length) {
        // Rounds the count up, so "abcdefg" with length 3 gives 3 chunks: "abc", "def", "g".
        int size = inputString.length() / length;
        if (inputString.length() % length != 0) {
            size += 1;
        }
        return getStrList(inputString, length, size);
    }

    /**
     * 用固定宽度截取字符串
     *
     * @param inputString 输入字符串
     * @param length      截取长度
     */
    public static List<String> getStrList(String inputString, int length,
                                   int size) {
        List<String> list = new ArrayList<String>();
        for (int index = 0; index < size; index++) {
            String childStr = substring(inputString, index * length,
                    (index + 1) * length);
            list.add(childStr);
        }
        return list;
    }

    public static String substring(String str, int f,
                                   int t) {
        // A start past the end gives null, a start exactly at the end gives "", and an end past
        // the string is clamped.
        if (f > str.length())
            return null;
        if (t > str.length()) {
            return str.substring(f, str.length());
        } else {
            return str.substring(f, t);
        }
    }

    /**
     * 把hex16进制 转换为 10进制
     *
     * @param hex16
     * @return
     */
    public static int hex16To10(String hex16) {
        // Throws NumberFormatException for non-hex input or values above 7FFFFFFF.
        return Integer.parseInt(hex16, 16);
    }


    public String byteToHex(int b) {
        // Maps a signed byte value into 0 to 255, so -1 becomes 255 and gives lowercase "ff".
        if (b < 0) b += 256;
        int x = b / 16;
        int y = b % 16;

        return hexArray[x] + hexArray[y];
    }

    public static int getBit(String strHex, int n) {
        int i = Integer.valueOf(strHex, 16);
        Log.d(TAG, strHex + " -> " + i);
        // The result is the masked value, not 0 or 1: "0C" with n=3 gives 12 & 8 = 8. Both the
        // parsed number and the result are logged.
        int result = getBit(i, n);
        Log.d(TAG, "第" + n + "位： " + result);
        return result;
    }

    private static int getBit(int i, int n) {
        return i & (1 << n);
    }

    public static String appendZero(String str, int len) {
        int zeroLen = len - str.length();
        StringBuilder sb = new StringBuilder();
        // Strings at or over len are returned unchanged, never cut; "7" with len 3 gives "007".
        if (str.length() >= len) {
            return str;
        }
        for (int i = 0; i < zeroLen; i++) {
            sb.append("0");
        }
        sb.append(str);

        return sb.toString();
    }

    public static final String byteToHexString(byte... bs) {
        if (bs.length == 0) {
            return "";
        }

        // Output is uppercase with two digits per byte, as in bytesToHexString.
        return bytesToHexString(bs);
    }

    public static int cbyte2Int(byte b) {
        // Gives the unsigned value 0 to 255, so (byte)0xFF gives 255.
        return b & 0xFF;
    }

    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // toByte finds each character in either case, so "a5" gives (10<<4)|5 = 0xA5; a
            // trailing odd character is ignored.
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }

        return result;
    }

    public static byte[] decodeHex(char[] data) {

        int len = data.length;

        // Unlike hexStringToByte, odd lengths are rejected and each character is checked by
        // toDigit, which reports its position.
        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }

    protected static int toDigit(char ch, int index) {
        // Character.digit accepts both cases and returns -1 for anything outside 0-9, a-f and A-F.
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch
                    + " at index " + index);
        }
        return digit;
    }

    private static byte toByte(char c) {
        return (byte) "0123456789abcdef".indexOf(Character.toLowerCase(c));
    }

    public static int getHigh4(byte b) {
        // Masking before the shift removes the sign extension, so 0xB4 gives 11 and getLow4 gives
        // 4.
        return (b & 0xf0) >> 4;
    }

    public static int getLow4(byte b) {
        return b & 0x0f;
    }
}
