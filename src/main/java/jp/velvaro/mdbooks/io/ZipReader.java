/*
 * Builds an index of the items in a ZIP archive held by a ContentStream, then hands out each
 * item's bytes as a stream; compressed items are inflated in full. open first tries the central
 * directory, found through the end record. If that fails, the reader listens for stream growth and
 * runs background ParseTasks that walk local headers from scanOffset. A scan switches to the
 * central directory once it meets an entry with a data descriptor. Entries live in a synchronized
 * map keyed by lower-cased name, which the task fills while other threads read it. complete marks
 * that no more entries will appear.
 */
package jp.velvaro.mdbooks.io;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads data from a ZIP file.
 */
class ZipReader implements ContentReader, ContentStream.Listener {
    /**
     * Set once the central directory is parsed, or once a scan meets bytes that are not a local
     * header. After that, loadEntries does nothing.
     */
    private boolean complete;
    private ContentStream stream;
    private ContentReader.Listener listener;
    private boolean opened;
    /**
     * Set by a scan that meets a data descriptor; the next load then reads the central directory
     * instead of local headers.
     */
    private boolean useCentralDirectory;
    /**
     * Where the next local-header scan resumes. It persists between ParseTask runs, so a growing
     * stream is not rescanned from the start.
     */
    private long scanOffset;
    // store file information; the parse task adds entries while the UI thread reads them
    private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<String, Entry>());

    ZipReader(ContentStream stream) {
        this.stream = stream;
    }

    /**
     * Decodes one central directory record at the buffer's position: 46 fixed bytes, then the
     * name, the extra field and the comment.
     */
    @SuppressWarnings("unused")
    private static class CentralFileHeader {
        int signature;
        short flags;
        short compressionMethod;
        int compressedSize;
        int uncompressedSize;
        short nameLength;
        short extraLength;
        short commentLength;
        int localHeaderOffset;
        String name;

        CentralFileHeader(ByteBuffer buffer) {
            signature = buffer.getInt();
            /* skip version */
            buffer.getShort();
            /* skip unpack version */
            buffer.getShort();
            flags = buffer.getShort();
            compressionMethod = buffer.getShort();
            /* skip time */
            buffer.getShort();
            /* skip date */
            buffer.getShort();
            /* skip CRC-32 */
            buffer.getInt();
            compressedSize = buffer.getInt();
            uncompressedSize = buffer.getInt();
            nameLength = buffer.getShort();
            extraLength = buffer.getShort();
            commentLength = buffer.getShort();
            /* skip disk number start */
            buffer.getShort();
            /* skip internal attributes */
            buffer.getShort();
            /* skip external attributes */
            buffer.getInt();
            localHeaderOffset = buffer.getInt();
            byte[] nameBytes = new byte[nameLength];
            buffer.get(nameBytes);
            // Decoded with the platform default charset.
            name = new String(nameBytes);
            // Skips the extra field and comment, leaving the buffer at the start of the next
            // record.
            buffer.position(buffer.position() + extraLength + commentLength);
        }

        boolean isCompressed() {
            return compressionMethod != 0;
        }

        boolean hasDataDescriptor() {
            // Bit 3 of the general purpose flags means the sizes follow the data in a data
            // descriptor.
            return (flags & 0x0008) != 0;
        }

        boolean isEncrypted() {
            // Bit 0 of the general purpose flags marks the item as encrypted.
            return (flags & 0x0001) != 0;
        }

        boolean hasValidSignature() {
            return signature == 0x2014b50;
        }
    }

    /**
     * Decodes the 22-byte fixed part of the end record at the buffer's position; the comment bytes
     * themselves are not read.
     */
    @SuppressWarnings("unused")
    private static class EndOfCentralDirectoryRecord {
        int signature;
        int centralDirectorySize;
        int centralDirectoryOffset;
        short commentLength;

        EndOfCentralDirectoryRecord(ByteBuffer buffer) {
            signature = buffer.getInt();
            /* skip disk number */
            buffer.getShort();
            /* skip disk start */
            buffer.getShort();
            /* skip number of entries */
            buffer.getShort();
            // Total entry count, read only to move past it.
            buffer.getShort();
            centralDirectorySize = buffer.getInt();
            centralDirectoryOffset = buffer.getInt();
            commentLength = buffer.getShort();
        }

        boolean hasValidSignature() {
            return signature == 0x06054b50;
        }
    }

    /**
     * Decodes the 30-byte fixed part of a local header. When fewer bytes were available, it marks
     * itself truncated instead of throwing.
     */
    @SuppressWarnings("unused")
    private static class LocalFileHeader {
        int signature;
        short flags;
        short compressionMethod;
        int compressedSize;
        int uncompressedSize;
        short nameLength;
        short extraLength;
        boolean truncated;

        LocalFileHeader(ByteBuffer buffer) {
            try {
                signature = buffer.getInt();
                /* skip version */
                buffer.getShort();
                flags = buffer.getShort();
                compressionMethod = buffer.getShort();
                /* skip last modified time */
                buffer.getShort();
                /* skip last modified date */
                buffer.getShort();
                /* skip CRC-32 */
                buffer.getInt();
                compressedSize = buffer.getInt();
                uncompressedSize = buffer.getInt();
                nameLength = buffer.getShort();
                extraLength = buffer.getShort();
            } catch (BufferUnderflowException e) {
                // Fields read before the underflow keep their values, so a short header can still
                // have its signature checked.
                truncated = true;
            }
        }

        boolean isCompressed() {
            return compressionMethod != 0;
        }

        boolean hasDataDescriptor() {
            return (flags & 0x0008) != 0;
        }

        boolean isEncrypted() {
            return (flags & 0x0001) != 0;
        }

        boolean hasValidSignature() {
            return signature == 0x04034b50;
        }

        boolean isComplete() {
            return !truncated;
        }
    }

    /**
     * Index record for one item. next links to the entry stored after it in the file, and
     * dataOffset stays 0 until that item's local header has been read.
     */
    protected static class Entry {
        String name;
        boolean encrypted;
        boolean hasDataDescriptor;
        boolean compressed;
        int compressedSize;
        int uncompressedSize;
        long localHeaderOffset;
        long dataOffset;
        /**
         * Set only when entries come from the central directory; scanned entries leave it null.
         */
        Entry next;
    }

    /**
     * Searches backwards for the end record and returns the central directory's offset and size.
     * Returns null when no record is found in the last 65,557 bytes, which is the 22-byte record
     * plus the largest possible comment.
     */
    private Pair<Integer, Integer> findEndOfCentralDirectory() throws IOException {
        long streamLength = stream.length();

        if (streamLength < 22)
            return null;

        // The end record has the following structure:
        // [signature] [4 bytes ] 0x06054b50
        // [disks    ] [2 bytes ]
        // [startno  ] [2 bytes ]
        // [thisents ] [2 bytes ]
        // [totents  ] [2 bytes ]
        // [dirsize  ] [4 bytes ]
        // [diroffset] [4 bytes ]
        // [cmtlen   ] [2 bytes ]
        // [comment  ] [cmtlen  ] (may not be null-terminated!)

        long startPos = streamLength - Math.min(streamLength, 65557);
        // After each subtraction below, remaining is the start of the block being read; blocks
        // move from the stream end toward startPos.
        long remaining = streamLength;
        while (startPos < remaining) {
            long blockSize;
            if (remaining == streamLength) {
                // The first try reads only the last 22 bytes, which covers an archive without a
                // comment.
                blockSize = 22; // header only
            } else {
                // Later blocks end 21 bytes into the previous block, so a record that straddles
                // the boundary is still tested and no start position is tested twice. For a
                // 1000-byte stream, the second block covers bytes 0 to 998.
                remaining += 21;
                blockSize = Math.min(4096, remaining - startPos);
            }
            remaining -= blockSize;
            ByteBuffer buffer = ByteBuffer.allocate((int) blockSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // fill the buffer with the next block from the end.
            stream.read(buffer, remaining);
            // flip sets the limit to the bytes actually read, so a short read shrinks the range
            // scanned below.
            buffer.flip();
            // recover comment length
            int offset = buffer.limit();
            while (offset >= 22) {
                buffer.position(offset - 22);
                EndOfCentralDirectoryRecord endRec = new EndOfCentralDirectoryRecord(buffer);
                // A candidate counts only if its comment length reaches exactly to the stream end.
                // In a 1000-byte stream, a record at 968 ends at 990 and so needs a comment length
                // of 10. This rejects signature bytes that happen to appear inside a comment.
                if (endRec.commentLength == (int) (streamLength - (remaining + offset)) && endRec.hasValidSignature()) {
                    return new Pair<Integer, Integer>(endRec.centralDirectoryOffset, endRec.centralDirectorySize);
                }
                offset--;
            }
            // unfound, next try
        }
        return null;
    }

    /**
     * Adds whatever entries are readable now: from the central directory once a scan has asked for
     * it, otherwise from the local headers after scanOffset. A scan's batch is merged with a
     * single putAll.
     */
    private void loadEntries() throws IOException {
        if (stream == null || complete)
            return;
        if (useCentralDirectory) {
            readCentralDirectory();
        } else {
            Map<String, Entry> entries = scanLocalHeaders();
            if (entries != null) {
                this.entries.putAll(entries);
            }
        }
    }

    private void startParseTask() {
        new ParseTask().execute();
    }

    /**
     * Runs loadEntries off the UI thread, then reports the new item count to the listener on the
     * UI thread, only when the count grew.
     */
    private class ParseTask extends AsyncTask<Object, Integer, Object> {
        @Override
        protected void onProgressUpdate(Integer... values) {
            int itemCount = values[0];
            if (listener != null)
                listener.onAddItem(itemCount);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Locking the reader serializes tasks started by successive stream extensions, and it
            // keeps close from running in the middle of a parse.
            synchronized (ZipReader.this) {
                int itemCount = getItemCount();
                try {
                    loadEntries();
                } catch (IOException e) {
                    return null;
                } catch (OutOfMemoryError e) {
                    return null;
                }
                int newItemCount = getItemCount();
                if (itemCount < newItemCount)
                    publishProgress(newItemCount);
            }
            return null;
        }
    }

    /**
     * Reads the whole directory into memory and adds an entry for each record that is not a
     * directory. Entries are linked in order of local header offset so getItemStream can tell
     * where each item ends. Returns false on bad bounds or a bad signature.
     */
    private boolean parseCentralDirectory(int directoryOffset, int directorySize) throws IOException {

        // The central directory file header has the following structure:
        // [signature ] [4 bytes ] 0x02014b50
        // [version   ] [2 bytes ]
        // [minversion] [2 bytes ]
        // [flags     ] [2 bytes ]
        // [method    ] [2 bytes ]
        // [lmodtime  ] [2 bytes ]
        // [lmoddate  ] [2 bytes ]
        // [crc-32    ] [4 bytes ]
        // [cmpsize   ] [4 bytes ]
        // [uncmpsize ] [4 bytes ]
        // [namelen   ] [2 bytes ]
        // [extralen  ] [2 bytes ]
        // [commentlen] [2 bytes ]
        // [startdisk ] [2 bytes ]
        // [intattrs  ] [2 bytes ]
        // [extattrs  ] [4 bytes ]
        // [localoff  ] [4 bytes ]
        // [fileent   ] [namelen ]
        // [extra     ] [extlen  ]
        // [file      ] [cmtlen  ]

        if (directoryOffset < 0 || directorySize < 0
                || (long) directoryOffset + directorySize > stream.length())
            return false;

        // Allocated in one piece; the bounds check above keeps the size within the stream length.
        ByteBuffer buffer = ByteBuffer.allocate(directorySize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        stream.read(buffer, directoryOffset);
        buffer.flip();

        // The two dummies bracket the sorted list. tailDummy sits at the directory offset, so the
        // last item's next makes it end where the directory begins.
        Entry headDummy = new Entry();
        Entry tailDummy = new Entry();
        tailDummy.localHeaderOffset = directoryOffset;
        headDummy.next = tailDummy;

        final int size = 46; /* CFH size without the fields of variable length */
        while (buffer.remaining() >= size) {
            CentralFileHeader entryHeader = new CentralFileHeader(buffer);
            // Entries added before a bad record stay in the map, and complete stays false.
            if (!entryHeader.hasValidSignature()) {
                return false;
            }
            if (!entryHeader.name.endsWith("/")) {
                Entry entryInfo = new Entry();
                entryInfo.name = entryHeader.name;
                entryInfo.encrypted = entryHeader.isEncrypted();
                entryInfo.hasDataDescriptor = entryHeader.hasDataDescriptor();
                entryInfo.compressed = entryHeader.isCompressed();
                entryInfo.compressedSize = entryHeader.compressedSize;
                entryInfo.uncompressedSize = entryHeader.uncompressedSize;
                entryInfo.localHeaderOffset = entryHeader.localHeaderOffset;
                addEntry(entryInfo);
                // insert as previous indexed order
                Entry current = headDummy;
                // Walks from headDummy to the first node whose successor starts later, then
                // splices the entry in before that successor. With entries at 0 and 500 already
                // linked, an entry at 200 lands between them.
                while (current != null) {
                    if (entryInfo.localHeaderOffset < current.next.localHeaderOffset) {
                        entryInfo.next = current.next;
                        current.next = entryInfo;
                        break;
                    }
                    current = current.next;
                }
            }
        }
        // Only a full parse ends loading; from now on, loadEntries does nothing.
        complete = true;
        return true;
    }

    private boolean readCentralDirectory() throws IOException {
        Pair<Integer, Integer> directory = findEndOfCentralDirectory();
        if (directory == null) {
            return false;
        }
        return parseCentralDirectory(directory.first, directory.second);
    }

    /**
     * Reads the local header at offset and returns an entry with its data offset filled in.
     * Returns null when the header or its data is not fully in the stream yet. Also returns null
     * when the bytes there are not a local header; that case additionally sets complete, which
     * ends scanning.
     */
    private Entry readLocalHeader(long offset) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(30);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        stream.read(buffer, offset);
        buffer.flip();
        // Fewer than 4 bytes means not even the signature has arrived.
        if (buffer.limit() < 4)
            return null;
        LocalFileHeader localHeader = new LocalFileHeader(buffer);
        if (!localHeader.hasValidSignature()) { // not a Local File Header
            complete = true;
            return null;
        }
        if (!localHeader.isComplete()) // might be more
            return null;
        // 30 is the fixed header size; the name, the extra field and then the data follow it.
        long nextPos = offset + 30;
        long requiredLength = nextPos + localHeader.nameLength + localHeader.extraLength + localHeader.compressedSize;
        long streamLength = stream.length();
        // The item's whole compressed data must already be present. A header at 0 with a 10-byte
        // name, no extra field and 100 data bytes needs 140 bytes.
        if (streamLength < requiredLength) // unavailable
            return null;

        // read this item's filename
        ByteBuffer nameBuffer = ByteBuffer.allocate(localHeader.nameLength);
        // The buffer is not flipped, so its limit is still the full name length used below.
        stream.read(nameBuffer, nextPos);
        Entry entry = new Entry();
        entry.name = new String(nameBuffer.array(), 0, nameBuffer.limit());
        entry.encrypted = localHeader.isEncrypted();
        entry.hasDataDescriptor = localHeader.hasDataDescriptor();
        entry.compressed = localHeader.isCompressed();
        entry.compressedSize = localHeader.compressedSize;
        entry.uncompressedSize = localHeader.uncompressedSize;
        entry.localHeaderOffset = offset;
        entry.dataOffset = nextPos + localHeader.nameLength + localHeader.extraLength;
        return entry;
    }

    /**
     * Walks consecutive local headers from scanOffset and returns a new map of lower-cased names
     * to entries, or null when none was found. It stops at the first incomplete header so the next
     * run can resume there.
     */
    private Map<String, Entry> scanLocalHeaders() throws IOException {
        Map<String, Entry> entries = null;
        Entry headerInfo;
        while (!complete && (headerInfo = readLocalHeader(scanOffset)) != null) {
            // With a data descriptor, the header's sizes may be zero and cannot locate the next
            // header. The scan therefore hands over to the central directory without advancing
            // scanOffset.
            if (headerInfo.hasDataDescriptor) {
                useCentralDirectory = true;
                break;
            }
            // The next header follows the data directly: data at 40 with 100 compressed bytes puts
            // it at 140. Directory entries still advance the offset.
            scanOffset = headerInfo.dataOffset + headerInfo.compressedSize;
            if (headerInfo.name.endsWith("/"))
                continue; // skip directory entries
            if (entries == null)
                entries = new HashMap<String, Entry>();
            entries.put(headerInfo.name.toLowerCase(), headerInfo);
        }
        return entries;
    }

    /**
     * Decompresses raw deflate data, with no zlib wrapper (hence the true flag), fully into
     * memory. It reads at most size bytes and returns a byte-array stream over the result.
     */
    private InputStream inflate(InputStream inputStream, long size) throws IOException {
        if (size < 0) {
            inputStream.close();
            throw new IOException("invalid uncompressed size: " + size);
        }
        Inflater inf = new Inflater(true);
        InflaterInputStream inflater = new InflaterInputStream(inputStream, inf, 65536);
        // The initial capacity is capped at 64 KiB; the buffer grows as output arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(size, 65536));
        byte[] chunk = new byte[65536];
        long total = 0;
        int count;
        // An EOFException from truncated input ends the loop and keeps what was inflated so far.
        try {
            // Output stops at the declared uncompressed size even if more data would inflate.
            while (total < size) {
                count = inflater.read(chunk, 0, (int) Math.min(chunk.length, size - total));
                if (count <= 0)
                    break;
                out.write(chunk, 0, count);
                total += count;
            }
        } catch (EOFException e) {
        } finally {
            // Closing the inflater stream also closes the wrapped RangeInputStream and, through
            // it, the buffer closeable.
            inflater.close();
            // a given Inflater is not ended by close()
            inf.end();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#close()
     */
    @Override
    public void close() throws IOException {
        // Locked like the parse task, so the stream is never closed under a running parse. Entries
        // are dropped with it, and a second call does nothing.
        synchronized (this) {
            if (stream != null) {
                stream.close();
                stream = null;
                entries.clear();
            }
        }
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#containsItem(java.lang.String)
     */
    @Override
    public boolean containsItem(String name) {
        return findEntry(name) != null;
    }

    protected Entry findEntry(String name) {
        if (name == null)
            return null;
        // Lower-cased in the default locale, the same way addEntry and the scan build keys.
        return entries.get(name.toLowerCase()); // case-insensitive
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#getItemCount()
     */
    @Override
    public int getItemCount() {
        return entries.size();
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#getItemNames()
     */
    @Override
    public List<String> getItemNames() {
        // Iterating a synchronized map requires holding its lock; otherwise a put from the parse
        // task could break the loop. Names keep their original case, in the order entries were
        // added.
        synchronized (entries) {
            List<String> list = new ArrayList<String>(entries.size());
            for (Entry entryInfo : entries.values())
                list.add(entryInfo.name);
            return list;
        }
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#getItemOffset(java.lang.String)
     */
    @Override
    public long getItemOffset(String name) {
        Entry entryInfo = findEntry(name);
        if (entryInfo == null)
            return -1;
        // This is the local header offset, not the data offset; unknown names give -1.
        return entryInfo.localHeaderOffset;
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#getItemStream(java.lang.String)
     */
    @Override
    public InputStream getItemStream(String name) {
        // Asks the ContentStream to buffer the item's range and reads the local header if the data
        // offset is unknown. It then wraps the data in a RangeInputStream and inflates compressed
        // items. Returns null when the name is unknown or reading fails.
        Entry entryInfo = findEntry(name);
        if (entryInfo == null)
            return null;
        InputStream itemStream = null;
        Closeable closeable = null;
        try {
            long offset = entryInfo.localHeaderOffset;
            // Only central directory entries have next, giving the span up to the next header, so
            // 1200 - 1000 = 200. Scanned entries pass 0.
            long size = entryInfo.next != null ? (entryInfo.next.localHeaderOffset - offset) : 0;
            // fill the buffer
            closeable = stream.fillBuffer(offset, size);
            // Central directory entries know only the local header offset. The data offset depends
            // on the local name and extra lengths, so it is read once and cached.
            if (entryInfo.dataOffset == 0) {
                // might be an unscanned entry
                Entry e = readLocalHeader(entryInfo.localHeaderOffset);
                if (e == null) { // unexpected
                    if (closeable != null)
                        closeable.close();
                    return null;
                }
                entryInfo.dataOffset = e.dataOffset; // store the file offset to avoid seeking again
            }
            // Reads are bounded by compressedSize. For a stored item, the closeable is released
            // when the caller closes the stream; for a compressed item, when inflate finishes.
            itemStream = new RangeInputStream(stream, entryInfo.dataOffset, entryInfo.compressedSize, closeable);
            if (entryInfo.compressed) // compressed
                itemStream = inflate(itemStream, entryInfo.uncompressedSize);
        } catch (IOException e) {
            // unreadable: not the raw range in place of the content
            stream.clearBuffer(closeable);
            itemStream = null;
        }
        return itemStream;
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#isCompletion()
     */
    @Override
    public boolean isCompletion() {
        return complete;
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentStream.Listener#onStreamExtended()
     */
    @Override
    public void onStreamExtended() {
        // Each time the stream grows, another parse pass picks up entries that have become
        // readable.
        startParseTask();
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#open()
     */
    @Override
    public boolean open() throws IOException {
        if (stream == null)
            return false;
        // Repeated calls return true without redoing the work.
        if (opened) // calling again
            return true;
        // If the end record cannot be found or the directory fails to parse, entries come from
        // local-header scans. One scan runs now, and one more runs per stream extension.
        if (!readCentralDirectory()) {
            stream.setListener(this); // listen to the stream extension
            startParseTask();
        }
        opened = true;
        return true;
    }

    protected void addEntry(Entry entry) {
        // A later entry whose lower-cased name matches replaces the earlier one.
        entries.put(entry.name.toLowerCase(), entry);
    }

    /* (非 Javadoc)
     * @see jp.velvaro.mdbooks.io.ContentReader#setListener(jp.velvaro.mdbooks.io.ContentReader.Listener)
     */
    @Override
    public void setListener(ContentReader.Listener listener) {
        // Called on the UI thread from onProgressUpdate; null turns the notifications off.
        this.listener = listener;
    }
}
