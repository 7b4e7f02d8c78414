/*
 * Turns a text payload into an ESC/POS GS v 0 raster command that prints a QR code centred on a
 * 384-dot head. gsV0 encodes the trimmed text with zxing, picks a whole number of dots per module,
 * then writes the 8-byte header and one full-width bit row per dot line.
 */
package com.gardalio.hostapp;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

final class QrRaster {

    static final int HEAD_DOTS = 384;

    /*
     * Module scale is a whole number of dots so the QR grid stays exact.
     */
    private static final int MAX_MODULE_DOTS = 8;
    private static final int MIN_MODULE_DOTS = 2;
    private static final int QUIET_MODULES   = 4;
    private static final int MAX_QR_DOTS     = 288;

    private QrRaster() {}

    /**
     * Returns a full ESC/POS GS v 0 command, or an empty array when the payload is blank,
     * zxing fails or the code does not fit the print head.
     */
    static byte[] gsV0(String payload) {
        if (payload == null) return new byte[0];
        String text = payload.trim();
        if (text.isEmpty()) return new byte[0];

        BitMatrix matrix;
        try {
            // Reading the UTF-8 bytes as ISO-8859-1 maps each byte to one char, so encoding those
            // chars as ISO-8859-1 yields the original UTF-8 bytes.
            String latin1 = new String(text.getBytes(StandardCharsets.UTF_8),
                    StandardCharsets.ISO_8859_1);
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 0);

            // With zero requested size and zero margin the matrix has one cell per module, so its
            // width is the module count.
            matrix = new QRCodeWriter().encode(
                    latin1,
                    BarcodeFormat.QR_CODE,
                    0, 0,
                    hints);
        } catch (Exception e) {
            return new byte[0];
        }

        int qrModules = matrix.getWidth();
        int totalModules = qrModules + 2 * QUIET_MODULES;
        // A 21-module code has 29 total modules: min(8, 288/29 = 9, 384/29 = 13) gives 8 dots, 232
        // dots wide, offset (384 - 232) / 2 = 76.
        int moduleDots = Math.min(MAX_MODULE_DOTS,
                Math.min(MAX_QR_DOTS / totalModules, HEAD_DOTS / totalModules));
        // Example: 97 total modules give 288/97 = 2, so 384/97 = 3 is used instead.
        if (moduleDots < 3) {
            // Too large for the preferred area: use the full head width instead
            moduleDots = HEAD_DOTS / totalModules;
        }
        // Only codes above 192 total modules still fall below two dots and yield an empty array.
        if (moduleDots < MIN_MODULE_DOTS) return new byte[0];

        int totalDots = totalModules * moduleDots;
        int xOffset = (HEAD_DOTS - totalDots) / 2;
        // Every raster row spans the full print head
        int widthBytes = HEAD_DOTS / 8;
        int heightDots  = totalDots;

        ByteArrayOutputStream out = new ByteArrayOutputStream(8 + widthBytes * heightDots);
        out.write(0x1D);
        out.write('v');
        out.write('0');
        out.write(0x00);
        out.write(widthBytes & 0xFF);
        out.write((widthBytes >> 8) & 0xFF);
        out.write(heightDots & 0xFF);
        out.write((heightDots >> 8) & 0xFF);

        byte[] row = new byte[widthBytes];
        for (int y = 0; y < heightDots; y++) {
            Arrays.fill(row, (byte) 0);
            // Module row for this dot line; values outside 0 to qrModules - 1 are quiet zone and
            // stay blank.
            int my = (y / moduleDots) - QUIET_MODULES;
            if (my >= 0 && my < qrModules) {
                for (int mx = 0; mx < qrModules; mx++) {
                    if (!matrix.get(mx, my)) continue;
                    int startX = xOffset + (mx + QUIET_MODULES) * moduleDots;
                    for (int dx = 0; dx < moduleDots; dx++) {
                        int x = startX + dx;
                        int byteIdx = x >> 3;
                        // The leftmost dot is the high bit: dot 76 sets bit 0x08 of byte 9.
                        int bit = 0x80 >> (x & 7);
                        row[byteIdx] |= (byte) bit;
                    }
                }
            }
            out.write(row, 0, widthBytes);
        }
        return out.toByteArray();
    }
}
