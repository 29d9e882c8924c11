/*
 * Extends the ZIP reader so that items flagged as encrypted are decrypted with AES in CBC mode
 * without padding. The key comes from the constructor data, and the initialization vector is
 * fixed. Lookup, offsets and inflation all stay in ZipReader. getItemStream only wraps the stream
 * the parent returns in a CryptInputStream, which uses a newly initialized cipher. Items not
 * flagged as encrypted pass through unchanged, and so does every item when no key data was given.
 */
package jp.velvaro.mdbooks.io;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a ZIP file which contains AES encrypted items.
 */
class CryptZipReader extends ZipReader {
    /**
     * Stays null when the constructor got null key data; every item is then read as plain.
     */
    private byte[] key;
    private final byte[] iv = new byte[]{
        (byte)0x06, (byte)0x9a, (byte)0xba, (byte)0xf7, (byte)0x68, (byte)0x65, (byte)0x50, (byte)0xa1,
        (byte)0xa7, (byte)0x8c, (byte)0x9b, (byte)0xde, (byte)0x60, (byte)0xb8, (byte)0x13, (byte)0xe4
    };

    /**
     * Creates an instance with the specified key.
     * @param source
     * @param key Customized (encrypted) key data.
     */
    CryptZipReader(ContentStream source, byte[] key) {
        super(source);
        deriveKey(key);
    }

    /**
     * Derives the actual byte key via the specified customized (encrypted) key data.
     * @param customizationData Customized key data.
     */
    private void deriveKey(byte[] customizationData) {
        if (customizationData == null)
            return;
        // Each byte becomes its bitwise complement, so 0x0F turns into 0xF0. The length is kept,
        // so AES accepts the result only at 16, 24 or 32 bytes.
        key = new byte[customizationData.length];
        for (int i = 0; i < customizationData.length; ++i)
            key[i] = (byte) (~customizationData[i] & 0xff); // revert
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ZipReader#getItemStream(java.lang.String)
     */
    @Override
    public InputStream getItemStream(String name) {
        Entry entryInfo = findEntry(name);
        if (entryInfo == null)
            return null;

        if (!entryInfo.encrypted || key == null)
            return super.getItemStream(name);

        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // A new cipher is made on every call because Cipher objects hold state. Any failure
            // here, such as an unsupported key length, gives null rather than an exception.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return new CryptInputStream(super.getItemStream(name), cipher);
        } catch (Exception e) {
            return null;
        }
    }
}
