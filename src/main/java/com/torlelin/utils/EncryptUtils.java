/*
 * Encrypts and decrypts strings with password-based PBEWithMD5AndDES, and converts between text
 * and hexadecimal. encrypt encrypts the UTF-8 bytes of its input, Base64-encodes the ciphertext,
 * then hex-encodes the Base64 text through toHex3 and bytesToHex. decrypt reverses this with
 * convertHexToString and Base64 decoding. Both derive the key from the passphrase with the same
 * SALT and 20 iterations, so a value decrypts only with the passphrase and parameters that
 * encrypted it. Failures, including checked crypto exceptions, leave unwrapped through
 * sneakyThrow.
 */
package com.torlelin.utils;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class EncryptUtils {
    /**
     * Maps a 4-bit value from 0 to 15 to its uppercase hex digit.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * convertHexToString recovers the Base64 text because each hex pair encodes one ASCII
     * character of it.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public static String decrypt(String encrypted, String passPhrase) {
        try {
            PBEParameterSpec paramSpec =
                    new PBEParameterSpec(SALT, 20);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                            .generateSecret(new PBEKeySpec(passPhrase.toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            byte[] decodeBuffer = new Base64().decode(convertHexToString(encrypted));

            byte[] cleartext = cipher.doFinal(decodeBuffer);
            return new String(cleartext, "UTF-8");

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * The argument named encrypted is the plaintext here.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    public static String encrypt(String encrypted, String passPhrase) {
        try {
            PBEParameterSpec paramSpec =
                    new PBEParameterSpec(SALT, 20);
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                            .generateSecret(new PBEKeySpec(passPhrase.toCharArray()));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            byte[] cleartext = cipher.doFinal(encrypted.getBytes("UTF-8"));
            String base64 = new Base64().encodeToString(cleartext);
            return toHex3(base64);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Returns an empty string for null; otherwise gives two hex digits per UTF-8 byte.
     */
    public static String toHex3(String arg) {
        if (arg == null) {
            return "";
        }
        try {
            return bytesToHex(arg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Masking with 0xFF maps negative bytes into 0–255 before indexing. For example, byte -1 gives
     * 255, whose high and low nibbles are both 15, producing "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Round-trips a sample through encodeChars and convertHexToString and prints the result.
     */
    public static void main(String[] args) {
        String toHex = EncryptUtils.encodeChars("hèllo wérld!1");
        System.out.println(EncryptUtils.convertHexToString(toHex));
    }

    public static String encodeChars(String string) {
        if (string == null) {
            return "";
        }
        char[] toCharArray = string.toCharArray();
        return hexFromChars(toCharArray);
    }

    /**
     * Each char contributes only its low 8 bits, e.g. 'è' (0xE8) gives "E8".
     */
    private static String hexFromChars(final char[] charArray) {
        char[] hexChars = new char[charArray.length * 2];
        for (int j = 0; j < charArray.length; j++) {
            int v = charArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parses each pair in base 16 into one char, e.g. "4A61" gives "Ja". A trailing odd digit is
     * ignored, and a non-hex pair throws NumberFormatException.
     */
    public static String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
        }

        return sb.toString();
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is rethrown as is, even when
     * it is checked. The RuntimeException return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // placeholder salt, 8 bytes
    private static byte[] SALT = {(byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
            (byte) 0x00,
    };
}
