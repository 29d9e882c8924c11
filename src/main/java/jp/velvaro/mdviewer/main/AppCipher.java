/*
 * Turns byte arrays and Serializable objects into Base64 text with AES-CBC, and back again.
 * encrypt serializes the object with Java object serialization and passes the bytes to
 * encryptBytes. decrypt runs decryptBytes and then deserializes the result. Every text carries its
 * own random IV in its first 16 bytes, so no state passes between calls and one instance can be
 * shared. A null input comes back as null through every method, and any failure surfaces as
 * IllegalStateException.
 */
package jp.velvaro.mdviewer.main;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher for values kept on the device (content keys, expirations, ticket state). The result
 * is Base64 of a random IV followed by the encrypted bytes. Objects are stored serialized, and a
 * null value stays null.
 */
public class AppCipher {

    /**
     * Held for the object's lifetime and used in both directions, so a text can only be decrypted
     * by an instance built with the same key bytes.
     */
    private final SecretKeySpec keySpec;

    public AppCipher() {
        this("REPLACE_WITH_16B".getBytes(Charset.forName("US-ASCII")));
    }

    public AppCipher(byte[] key) {
        // No length check is made here; a key of another size fails later in Cipher.init, and that
        // failure is wrapped as IllegalStateException.
        keySpec = new SecretKeySpec(key, "AES");
    }

    public String encryptBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // A new IV per call makes two encryptions of the same bytes differ. For example, 5
            // plain bytes pad to 16, the IV adds 16 more for 32 bytes, and that gives 44 Base64
            // characters.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher.doFinal(bytes));
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decryptBytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that encryptBytes wrote, and the rest is ciphertext. A
            // wrong key, broken padding or a too-short text all end in the catch.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOf(data, 16)));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(Serializable value) {
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // close flushes the stream's buffer, so toByteArray below sees the whole serialized
            // object.
            out.close();
            return encryptBytes(bytes.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T decrypt(String text) {
        byte[] bytes = decryptBytes(text);
        if (bytes == null) {
            return null;
        }
        try {
            // The cast is unchecked, so a stored object of another class fails with
            // ClassCastException where the caller assigns the result, not here.
            return (T) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
