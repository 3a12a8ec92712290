/*
 * Wraps triple-DES in ECB mode with no padding for the ECR link: encrypt returns the raw cipher
 * output, and decrypt also strips trailing 0xFF bytes. Since no padding is added, callers must
 * pass data whose length is a multiple of 8, or doFinal throws.
 */
package com.example.hikoswanto.ecrservice;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {
    /**
     * Counts trailing 0xFF bytes, checking at most the last 7 and stopping at the first other
     * byte, then trims them. For example, a 16-byte result ending in three 0xFF bytes comes back
     * as 13 bytes.
     */
    private static byte[] removePadding(byte[] input) {
        int numPaddedBytes = 0;
        int i;
        for (i = input.length-1; i > input.length-8; i--) {
            if (input[i] == (byte)255) {
                numPaddedBytes++;
            } else {
                break;
            }
        }
        // Now remove the padding
        return Arrays.copyOfRange(input, 0, input.length-numPaddedBytes);
    }
    public static byte[] encrypt(byte[] clearText, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        SecretKeySpec keySpec  = new SecretKeySpec(key,"DESede");
        IvParameterSpec ivSpec = new IvParameterSpec (iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] finalOutputByteArray = cipher.doFinal(clearText);
        return finalOutputByteArray;
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        SecretKeySpec keySpec  = new SecretKeySpec(key,"DESede");
        IvParameterSpec ivSpec = new IvParameterSpec (iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return removePadding(cipher.doFinal(cipherText));
    }
}
