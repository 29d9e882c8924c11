/*
 * Holds a content key and its expiration for one UserBook and keeps both encrypted in the
 * persisted fields. save() encrypts keyBytes into encodedKey with a default AppCipher, then
 * encrypts expiration with an AppCipher built from keyBytes, before the base save writes the row.
 * After a load only the encoded fields are set, so getKeyBytes() decrypts the key on its first
 * call and getExpiration() decrypts the expiration with that key. Both keep the plain value for
 * later calls.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import jp.velvaro.mdviewer.main.AppCipher;

public class Right extends BaseModel {

    /**
     * These are the stored forms that Right_Table binds and loads. save() sets them from the plain
     * fields below.
     */
    String encodedKey;
    String encodedExpiration;
    UserBook userBook;

    /**
     * These plain values are never bound to the table. After a load they stay null until the
     * getters decrypt them.
     */
    private byte[] keyBytes;
    private String expiration;

    /**
     * This is 0 until the first insert assigns an id through Right_Table.updateAutoIncrement().
     */
    long id;

    public Right() {
    }

    /**
     * Only userBook.userBookId is copied into a fresh UserBook, so userBook must be non-null. The
     * Right is saved before it is returned.
     */
    public static Right create(byte[] keyBytes, String expiration, UserBook userBook) {
        Right right = new Right();
        right.keyBytes = keyBytes;
        right.expiration = expiration;
        right.userBook = new UserBook();
        right.userBook.userBookId = userBook.userBookId;
        right.save();
        return right;
    }

    @Override
    public boolean save() {
        AppCipher appCipher = new AppCipher();
        // The key is encrypted first because the next step builds a cipher from keyBytes itself.
        encodedKey = appCipher.encryptBytes(keyBytes);
        AppCipher cipher = new AppCipher(keyBytes);
        // A null expiration is encrypted as an empty string instead of being left out.
        encodedExpiration = cipher.encrypt(expiration != null ? expiration : "");
        return super.save();

    }

    public String getExpiration() {
        // Decrypts at most once per object while the result is non-null. It needs getKeyBytes() to
        // recover the key first, because that key built the cipher.
        if (expiration == null && encodedExpiration != null) {
            AppCipher cipher = new AppCipher(getKeyBytes());
            expiration = cipher.decrypt(encodedExpiration);
        }
        return expiration;
    }

    public byte[] getKeyBytes() {
        // Uses a default AppCipher, the same kind save() used to produce encodedKey.
        if (keyBytes == null && encodedKey != null) {
            AppCipher appCipher = new AppCipher();
            keyBytes = appCipher.decryptBytes(encodedKey);
        }
        return keyBytes;
    }

}
