/*
 * Produces test EPUB archives in memory. entries builds the files of a five-page book in the order
 * they must appear. zip packs them uncompressed and can encrypt and flag the content entries, and
 * write saves the bytes, possibly cut short. Encryption uses one fixed AES key and IV, so the same
 * input always gives the same archive bytes. Page colours and spread sides come from COLORS and
 * SIDES, indexed by page number.
 */
package jp.velvaro.mdbooks;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Builds small fixed-layout EPUB books as the content server delivers them: a stored zip whose
 * entries may be AES-encrypted (flag bit 0), with a solid-colour PNG per page.
 */
public class TestBooks {

    /** Page colours; page 1 also holds a link area to page 3. */
    public static final int[] COLORS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff};
    /** Spread sides of the pages, as itemref properties. */
    public static final String[] SIDES = {"", "page-spread-right", "page-spread-left", "page-spread-left", "page-spread-right"};
    /** The key the app is given: each byte the complement of the AES key 00 01 .. 0f. */
    public static final byte[] KEY = new byte[16];
    /**
     * A fixed IV, rather than a random one, keeps every encrypted entry the same between runs.
     */
    private static final byte[] IV = {0x06, (byte) 0x9a, (byte) 0xba, (byte) 0xf7, 0x68, 0x65, 0x50, (byte) 0xa1,
            (byte) 0xa7, (byte) 0x8c, (byte) 0x9b, (byte) 0xde, 0x60, (byte) 0xb8, 0x13, (byte) 0xe4};

    static {
        // KEY[0] is ~0 = 0xff and KEY[15] is ~15 = 0xf0.
        for (int i = 0; i < 16; i++) {
            KEY[i] = (byte) ~i;
        }
    }

    /** The entries of a book, in file order. layout null gives a reflowable book. */
    public static Map<String, byte[]> entries(String layout, String direction) throws IOException {
        // Insertion order is file order, so mimetype is written first, as the EPUB container
        // format requires.
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("mimetype", bytes("application/epub+zip"));
        e.put("META-INF/container.xml", bytes("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        StringBuilder items = new StringBuilder(), refs = new StringBuilder();
        // Page i becomes item pi with href text/p-i.xhtml, plus a spine itemref carrying SIDES[i];
        // page 0 gets properties="".
        for (int i = 0; i < COLORS.length; i++) {
            items.append("<item id=\"p").append(i).append("\" href=\"text/p-").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            refs.append("<itemref idref=\"p").append(i).append("\" properties=\"").append(SIDES[i]).append("\"/>");
        }
        // With layout null, no rendition:layout meta is written. direction goes straight into
        // page-progression-direction.
        e.put("OEBPS/content.opf", bytes("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata>"
                + (layout == null ? "" : "<meta property=\"rendition:layout\">" + layout + "</meta>")
                + "</metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>" + items
                + "</manifest><spine page-progression-direction=\"" + direction + "\">" + refs + "</spine></package>"));
        // The nav holds a landmark to the last page, and a toc with the cover and a chapter link
        // that has a fragment and markup inside its text.
        e.put("OEBPS/nav.xhtml", bytes(xhtml("<nav epub:type=\"landmarks\"><ol><li><a href=\"text/p-4.xhtml\">End</a></li></ol></nav>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"text/p-0.xhtml\">Cover</a></li>"
                + "<li><a href=\"text/p-1.xhtml#top\"><span>Chapter</span> 1</a></li></ol></nav>")));
        for (int i = 0; i < COLORS.length; i++) {
            // Page 1 is an SVG whose 8 by 12 viewBox matches the image, with a 3 by 4 link
            // rectangle at (1, 2) leading to page 3. The other pages are a plain img.
            String body = i == 1
                    ? "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"0 0 8 12\">"
                    + "<image width=\"8\" height=\"12\" xlink:href=\"../image/i-1.png\"/>"
                    + "<a xlink:href=\"p-3.xhtml\"><rect x=\"1\" y=\"2\" width=\"3\" height=\"4\"/></a></svg>"
                    : "<img src=\"../image/i-" + i + ".png\" width=\"8\" height=\"12\"/>";
            e.put("OEBPS/text/p-" + i + ".xhtml", bytes(xhtml(body)));
            e.put("OEBPS/image/i-" + i + ".png", png(COLORS[i]));
        }
        return e;
    }

    private static String xhtml(String body) {
        return "<?xml version=\"1.0\"?><!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>t</title></head><body>" + body + "</body></html>";
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(int argb) throws IOException {
        // TYPE_INT_RGB keeps no alpha, so each colour's ff alpha byte is dropped and the PNG is
        // opaque.
        BufferedImage image = new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 12; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A stored zip of the entries; those under OEBPS/ encrypted when encrypt is set. */
    public static byte[] zip(Map<String, byte[]> entries, boolean encrypt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes the central directory before out is
        // read.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                byte[] data = encrypt && e.getKey().startsWith("OEBPS/") ? encrypt(e.getValue()) : e.getValue();
                ZipEntry entry = new ZipEntry(e.getKey());
                // STORED entries need their size and CRC before putNextEntry, and with encryption
                // on, both describe the encrypted bytes.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        byte[] zip = out.toByteArray();
        if (encrypt) {
            // mark the encrypted entries: flag bit 0 in the local (offset 6) and central (offset 8) headers
            for (int i = 0; i + 46 < zip.length; i++) {
                int sig = (zip[i] & 0xff) | (zip[i + 1] & 0xff) << 8 | (zip[i + 2] & 0xff) << 16 | (zip[i + 3] & 0xff) << 24;
                int nameAt = sig == 0x04034b50 ? i + 30 : sig == 0x02014b50 ? i + 46 : -1;
                if (nameAt > 0 && new String(zip, nameAt, 6, StandardCharsets.UTF_8).equals("OEBPS/")) {
                    // Setting the flag after writing leaves the CRC valid, because the CRC covers
                    // only the entry data.
                    zip[i + (sig == 0x04034b50 ? 6 : 8)] |= 1;
                }
            }
        }
        return zip;
    }

    public static byte[] encrypt(byte[] plain) throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Complementing each byte undoes KEY, so KEY[1] = 0xfe becomes 0x01.
            key[i] = (byte) ~KEY[i];
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        // PKCS5 padding always adds 1 to 16 bytes, so 20 plain bytes give 32 and 32 give 48.
        return cipher.doFinal(plain);
    }

    public static File write(File file, byte[] data, int length) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only the first length bytes, for example 10 of 100; a length past the end
            // writes all of data.
            out.write(Arrays.copyOf(data, Math.min(length, data.length)));
        }
        return file;
    }
}
