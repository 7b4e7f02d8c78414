/*
 * Builds an ESC/POS command byte stream in memory through chained calls, each appending to one
 * ByteArrayOutputStream that toBytes copies out. Text passes through sanitize and ISO-8859-1, so
 * only printable ASCII bytes reach the printer. The layout helpers assume 32 characters per line,
 * while raster and qr append GS v 0 bit-image blocks. Nothing is sent from here; the caller hands
 * the toBytes result to whatever writes to the printer.
 */
package com.gardalio.hostapp;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Tiny ESC/POS builder. Produces the byte buffer for a thermal (receipt) printer.
 *
 * About 32 characters fit on one line.
 */
public class EscPos {

    public static final byte ALIGN_LEFT   = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT  = 2;

    /**
     * Width used by rule, dashedRule and row; changing it changes every full-width line.
     */
    private static final int LINE_CHARS = 32;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public EscPos init() {                       // reset printer
        write(0x1B, 0x40);
        return this;
    }

    public EscPos align(byte a) {
        // The value is sent as the ESC a parameter without checking; the ALIGN constants give 0, 1
        // and 2.
        write(0x1B, 0x61, a);
        return this;
    }

    public EscPos bold(boolean on) {
        write(0x1B, 0x45, on ? 1 : 0);
        return this;
    }

    public EscPos doubleSize(boolean on) {
        // ESC ! n : bit4=double height, bit5=double width
        write(0x1B, 0x21, on ? 0x30 : 0x00);
        return this;
    }

    public EscPos text(String s) {
        try {
            // Writing to an in-memory stream does not fail in practice, which is why the declared
            // IOException is ignored.
            buffer.write(sanitize(s).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException ignored) { }
        return this;
    }

    /**
     * Replace common non-ASCII characters (arrows, dashes, curly quotes...) with
     * ASCII equivalents before encoding; anything else outside printable ASCII
     * becomes '?'.
     */
    private static String sanitize(String s) {
        if (s == null) return "";
        // The listed symbols are mapped first and the final regex turns every other character
        // outside 0x20–0x7E into '?'; for example "A→B ©" becomes "A->B (c)" and "é" becomes "?".
        // Tabs and newlines inside s also become '?', so line breaks must come from lineFeed.
        return s
                .replace("\u2192", "->").replace("\u2190", "<-")   // → ←
                .replace("\u2191", "^").replace("\u2193", "v")      // ↑ ↓
                .replace("\u2014", "-").replace("\u2013", "-")      // — –
                .replace("\u2012", "-")
                .replace("\u2018", "'").replace("\u2019", "'")      // ‘ ’
                .replace("\u201C", "\"").replace("\u201D", "\"")    // “ ”
                .replace("\u00D7", "x")                              // ×
                .replace("\u00B0", "deg")                            // °
                .replace("\u00A9", "(c)").replace("\u00AE", "(R)")  // © ®
                .replace("\u2713", "v").replace("\u2714", "v")      // ✓ ✔
                .replace("\u2717", "x").replace("\u2718", "x")      // ✗ ✘
                // collapse anything else outside printable ASCII
                .replaceAll("[^\\x20-\\x7E]", "?");
    }

    public EscPos textLn(String s) {
        return text(s).lineFeed();
    }

    public EscPos lineFeed() {
        write(0x0A);
        return this;
    }

    public EscPos lineFeed(int n) {
        // A count of zero or less adds nothing.
        for (int i = 0; i < n; i++) lineFeed();
        return this;
    }

    /** Partial cut (leaves a small uncut strip). */
    public EscPos cut() {
        write(0x1D, 0x56, 0x42, 0x00); // GS V 66 0  -> feed+partial cut
        return this;
    }

    /** Draw a full-width rule of '='. */
    public EscPos rule() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LINE_CHARS; i++) sb.append('=');
        return textLn(sb.toString());
    }

    public EscPos dashedRule() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LINE_CHARS; i++) sb.append('-');
        return textLn(sb.toString());
    }

    /** Print "label value" on one line, space-padded to full width. */
    public EscPos row(String left, String right) {
        // Example: "Fee" and "500" give 32 - 3 - 3 = 26 spaces, filling the line exactly; if the
        // two texts total 32 or more, one space is kept and the line runs past the width. Lengths
        // are taken as printed, after sanitize, so "→" counts as the two characters of "->".
        int spaces = LINE_CHARS - sanitize(left).length() - sanitize(right).length();
        if (spaces < 1) spaces = 1;
        StringBuilder sb = new StringBuilder(left);
        for (int i = 0; i < spaces; i++) sb.append(' ');
        sb.append(right);
        return textLn(sb.toString());
    }

    private static String padRight(String s, int len) {
        if (s == null) s = "";
        if (s.length() >= len) return s.substring(0, len);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append(' ');
        return sb.toString();
    }

    private static String padLeft(String s, int len) {
        if (s == null) s = "";
        if (s.length() >= len) return s.substring(0, len);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    /**
     * Print an image using raster bit image — GS v 0.
     */
    public EscPos raster(Bitmap src) {
        if (src == null) return this;
        // Scale to printer width (max 384 dots).
        int maxWidth = QrRaster.HEAD_DOTS;
        Bitmap bmp = src;
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Only wider images are scaled, keeping the aspect ratio: 768x200 becomes
        // 384x(200*384/768) = 384x100. Math.max stops a very flat image from reaching height 0.
        if (w > maxWidth) {
            int nh = Math.max(1, h * maxWidth / w);
            bmp = Bitmap.createScaledBitmap(bmp, maxWidth, nh, true);
            w = bmp.getWidth();
            h = bmp.getHeight();
        }
        // Eight pixels are packed per byte, rounded up: width 380 gives 48 bytes, and the 4 spare
        // bits in each row stay unprinted.
        int bytesPerRow = (w + 7) / 8;

        // GS v 0 m xL xH yL yH
        write(0x1D, 0x76, 0x30, 0x00,
                bytesPerRow & 0xFF, (bytesPerRow >> 8) & 0xFF,
                h & 0xFF, (h >> 8) & 0xFF);

        for (int y = 0; y < h; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < w) {
                        int pixel = bmp.getPixel(x, y);
                        // Weighted luminance using 30/59/11 percent, laid over white paper by the
                        // alpha, so transparent pixels stay white; below 200 prints a dot, so pale
                        // greys come out white.
                        int lum = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                        lum = 255 - (255 - lum) * Color.alpha(pixel) / 255;
                        // Bit 7 holds the leftmost pixel of each byte.
                        if (lum < 200) b |= (0x80 >> bit); // black pixel -> print dot
                    }
                }
                write(b);
            }
        }
        lineFeed();
        return this;
    }

    /** Print a QR code using the bytes built by QrRaster. */
    public EscPos qr(String data) {
        byte[] qr = QrRaster.gsV0(data);
        // An empty result appends nothing, not even the trailing line feed.
        if (qr.length == 0) return this;
        buffer.write(qr, 0, qr.length);
        lineFeed();
        return this;
    }

    public byte[] toBytes() {
        return buffer.toByteArray();
    }

    private void write(int... bytes) {
        // Masking keeps the low 8 bits, so command codes and bitmap bytes go in unchanged and
        // larger ints wrap.
        for (int b : bytes) buffer.write(b & 0xFF);
    }
}
