/*
 * Decrypts a block-encrypted stream as it is read and lets callers move to any plaintext position.
 * The constructor marks the wrapped stream at its start and works out the plaintext length from
 * the decrypted tail. seek, used by reset and skip, rewinds to that mark, skips whole ciphertext
 * blocks and decrypts the block that holds the target into buffer. read hands out what is left of
 * that block, then decrypts whole blocks straight into the caller's array. The wrapped stream must
 * support mark and reset, and the cipher must already be initialized.
 */
package jp.velvaro.mdbooks.io;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

class CryptInputStream extends FilterInputStream {

    // 本体から読み込んだデータを複合した結果が入る
    private ByteBuffer buffer;
    private final Cipher cipher;
    // 現在の読み込み位置
    private int position;
    // 複合済みデータの長さ
    private int decryptedLength;
    // mark()でマークされた位置
    private int markPosition = -1;

    protected CryptInputStream(@NonNull InputStream inputStream, @NonNull Cipher cipher) throws IOException {
        super(inputStream);
        this.cipher = cipher;
        // Limit 0 means no decrypted block is held; while one is, position minus buffer.position()
        // is that block's start, which seek relies on.
        buffer = ByteBuffer.allocate(cipher.getBlockSize());
        ((Buffer) buffer).limit(0);
        inputStream.mark(0);
        // A failure to reset or read the wrapped stream is thrown to the caller.
        initialize();
    }

    /**
     * Finds the plaintext length by decrypting only the last one or two ciphertext blocks, then
     * rewinds; a decryption failure leaves decryptedLength at 0, so the stream reads as empty.
     * With 16-byte blocks, 48 bytes skip 16 and read the last 32.
     */
    private void initialize() throws IOException {
        in.reset();
        final int available = in.available();
        if (available == 0) {
            return;
        }
        final int blockSize = cipher.getBlockSize();
        ByteBuffer buffer;
        if (available == blockSize) {
            // 本体が1ブロックだけの場合は1ブロック分のみ読み込む
            buffer = ByteBuffer.allocate(blockSize);
        } else {
            buffer = ByteBuffer.allocate(blockSize * 2);
            in.skip(available - buffer.remaining());
        }
        in.read(buffer.array(), buffer.position(), buffer.remaining());
        try {
            // 末尾ブロックを複合し、パディング長を差し引いた長さを求める
            cipher.doFinal(ByteBuffer.wrap(buffer.array()), buffer);
            // The byte at the tail's last index is taken as the padding count, so a value of 5
            // there with 48 ciphertext bytes gives 43.
            decryptedLength = available - buffer.get(buffer.capacity() - 1);
        } catch (Exception ignore) {
        }
        in.reset();
    }

    /**
     * Moves to a plaintext position, leaving the wrapped stream just after the held block and the
     * cipher ready for the block that follows, as read expects.
     */
    private void seek(int position) throws IOException {
        final int blockSize = cipher.getBlockSize();
        // True when a block is held and the target position falls in it.
        if (buffer.limit() > 0 && ((this.position - buffer.position()) / blockSize) == (position / blockSize)) {
            // 同じバッファ内の移動
            ((Buffer) buffer).position(position % blockSize);
        } else {
            if (position < blockSize) { // positionが最初のブロック内
                // 先頭にリセット
                ((Buffer) buffer).limit(0);
                in.reset();
                try {
                    // Called with no input to return the cipher to its start state; from position
                    // 0, nothing is decrypted until read asks for it.
                    cipher.doFinal();
                    // A position inside the first block holds that block, decrypted.
                    if (position > 0) {
                        in.read(buffer.array(), 0, blockSize);
                        cipher.update(buffer.array(), 0, blockSize, buffer.array());
                        ((Buffer) buffer).limit(blockSize);
                        ((Buffer) buffer).position(position);
                    }
                } catch (Exception ignore) {

                }
            } else {
                ((Buffer) buffer).limit(blockSize);
                in.reset();
                // Skips to the block before the target so its decryption primes the cipher. With
                // 16-byte blocks, position 40 skips (40 − 16) & ~15 = 16 bytes, reads bytes 16 to
                // 47, decrypts the second block and lands at offset 8. The mask assumes a
                // power-of-two block size.
                in.skip((position - blockSize) & ~(blockSize - 1));
                byte[] buf = new byte[blockSize * 2];
                in.read(buf);
                try {
                    // 複合準備
                    cipher.update(buf, 0, blockSize);
                    // 複合 (出力用のバッファが足りなければエラー)
                    cipher.update(buf, blockSize, blockSize, buffer.array());
                    ((Buffer) buffer).position(position % blockSize);
                } catch (ShortBufferException ignore) {
                }
            }
        }
        this.position = position;
    }

    @Override
    public int available() throws IOException {
        // Counts the plaintext bytes left, padding excluded.
        return decryptedLength - position;
    }

    @Override
    public void close() throws IOException {
        super.close();
        buffer = null;
        decryptedLength = 0;
        position = 0;
        markPosition = -1;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is ignored, because seek can restore any position.
        markPosition = position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read() throws IOException {
        if (available() == 0) { // 復号済みのデータがなければ
            return -1;
        }
        byte[] buf = new byte[1];
        return read(buf, 0, 1) == 1 ? buf[0] & 0xFF : -1;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Until mark is called on this stream, reset fails; the constructor's mark is on the
        // wrapped stream.
        if (markPosition < 0) {
            throw new IOException();
        }
        seek(markPosition);
    }

    @Override
    public long skip(long n) throws IOException {
        // Clamped to the bytes left, so a skip stops at the plaintext end.
        n = Math.min(n, available());
        seek((int) (position + n));
        return n;
    }

    @Override
    public int read(@NonNull byte[] byteBuffer, int byteOffset, int byteCount) throws IOException {
        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > byteBuffer.length) {
            throw new IndexOutOfBoundsException();
        }

        final int available = available();
        if (available == 0) { // 復号済みのデータがなくなったらEOF
            return -1;
        }
        if (byteCount == 0) {
            return 0;
        }

        // The window is cut to the bytes left, so padding bytes are not handed out.
        ByteBuffer buffer = ByteBuffer.wrap(byteBuffer, byteOffset, Math.min(byteCount, available));
        // 既読データ(複合済みの余り)を入力先に読み込む
        if (this.buffer.hasRemaining()) {
            int n = Math.min(buffer.remaining(), this.buffer.remaining());
            buffer.put(this.buffer.array(), this.buffer.position(), n);
            ((Buffer) this.buffer).position(this.buffer.position() + n);
        }
        // 入力先のbufferが満杯なら終了
        if (!buffer.hasRemaining()) {
            byteCount = buffer.position() - byteOffset;
            position += byteCount;
            return byteCount;
        }
        try {
            final int blockSize = cipher.getBlockSize();
            // Rounds the space left down to whole blocks; with 16-byte blocks, 37 becomes 32, and
            // the partial last block goes through this.buffer.
            int remaining = buffer.remaining() & (0xFFFFFFFF ^ (blockSize - 1));
            // 読み込みバッファの作成
            ByteBuffer dst = buffer.duplicate();
            ((Buffer) dst).limit(dst.position() + remaining);
            // Ciphertext is read straight into the caller's array and then decrypted in place.
            // A source cut short (-1) gives nothing more to decrypt.
            final int n = Math.max(in.read(dst.array(), dst.position(), dst.remaining()), 0);
            ((Buffer) dst).limit(dst.position() + n);
            // 複合
            cipher.update(dst, buffer);

            ((Buffer) this.buffer).clear();
            if (n >= remaining) {
                if (buffer.hasRemaining()) {
                    // 本体から残りのブロックを読み込む
                    in.read(this.buffer.array(), this.buffer.position(), this.buffer.capacity());
                    // Decrypts the next block in place; its first m bytes go to the caller and the
                    // rest stay held. A 40-byte read from 0 takes 32 bytes here first, then 8 from
                    // this block, keeping 8.
                    cipher.update(ByteBuffer.wrap(this.buffer.array()), ByteBuffer.wrap(this.buffer.array()));
                    final int m = buffer.remaining();
                    buffer.put(this.buffer.array(), this.buffer.position(), m);
                    ((Buffer) this.buffer).position(this.buffer.position() + m);
                } else { // 入力先がブロック境界でちょうど埋まった場合は最後のブロックを保持する
                    // Copies the last decrypted block back, so seek can still find the held
                    // block's start while nothing is left to hand out.
                    this.buffer.put(buffer.array(), buffer.position() - blockSize, blockSize);
                }
            }
        } catch (ShortBufferException ignore) {
        }
        byteCount = buffer.position() - byteOffset;
        position += byteCount;
        // A read that adds no bytes reports end of stream.
        return byteCount > 0 ? byteCount : -1;
    }

}
