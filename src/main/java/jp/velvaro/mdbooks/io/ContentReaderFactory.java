/*
 * Static entry points that turn a File or an InputStream into a ContentStream, and then into a
 * ContentReader. Each createReader overload funnels into the one taking a ContentStream, which
 * chooses between a plain and a decrypting reader.
 */
package jp.velvaro.mdbooks.io;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@Keep
public class ContentReaderFactory {

    @Keep
    public static ContentReader createReader(@NonNull File file, byte[] key) throws IOException {
        return createReader(createStream(file), key);
    }

    @Keep
    public static ContentStream createStream(@NonNull File file) throws IOException {
        return new ContentFileStream(file);
    }

    @Keep
    public static ContentStream createStream(@NonNull InputStream stream) throws IOException {
        return new ContentInputStream(stream);
    }

    @Keep
    public static ContentReader createReader(@NonNull InputStream stream,
                                             byte[] key) throws IOException {
        return createReader(createStream(stream), key);
    }

    @Keep
    public static ContentReader createReader(@NonNull ContentStream stream,
                                             byte[] key) throws IOException {
        // Only a null key selects ZipReader; any key array passed selects CryptZipReader.
        return key == null ? new ZipReader(stream) : new CryptZipReader(stream, key);
    }

}
