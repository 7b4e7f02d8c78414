package com.gardalio.hostapp;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {

    private static String text(EscPos p) {
        return new String(p.toBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void textIsSanitizedToPrintableAscii() {
        assertEquals("A->B (c) 5deg x??'ok'", text(new EscPos().text("A→B © 5° ×é\t‘ok’")));
        assertEquals("", text(new EscPos().text(null)));
    }

    @Test
    public void rowsFillTheLineOrKeepOneSpace() {
        assertEquals("Fee" + " ".repeat(26) + "500\n", text(new EscPos().row("Fee", "500")));
        String longLeft = "L".repeat(20);
        assertEquals(longLeft + " " + "R".repeat(15) + "\n",
                text(new EscPos().row(longLeft, "R".repeat(15))));
    }

    @Test
    public void rasterPrintsDarkPixelsAndLeavesTransparentOnesWhite() {
        Bitmap logo = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        logo.setPixel(0, 0, Color.BLACK);
        byte[] out = new EscPos().raster(logo).toBytes();
        // GS v 0 with 1 byte per row and 1 row, the row, then a line feed.
        assertEquals(10, out.length);
        assertEquals(0x80, out[8] & 0xFF);
    }

    @Test
    public void qrFitsTheHeadWithWholeDotModules() {
        byte[] small = QrRaster.gsV0("  IA-1  ");
        // 21 modules + 8 quiet = 29 modules of 8 dots: 232 rows of 48 bytes.
        assertEquals(8 + 48 * 232, small.length);
        assertEquals(48, small[4]);
        assertEquals(232, small[6] & 0xFF);
        // The first dark module starts at dot 76 + 4 * 8 = 108, in byte 13 after bit 0x10.
        assertEquals(0, small[8 + 48 * 32 + 12]);
        assertEquals(0x0F, small[8 + 48 * 32 + 13]);

        byte[] large = QrRaster.gsV0("X".repeat(900));
        int rows = (large[6] & 0xFF) | (large[7] & 0xFF) << 8;
        // 93 modules + 8 quiet = 101: past the preferred 288 dots at 3 dots each, so the full head is used.
        assertEquals(101 * 3, rows);
        assertEquals(8 + 48 * rows, large.length);
    }

    @Test
    public void qrIsEmptyForBlankOrOversizedText() {
        assertEquals(0, QrRaster.gsV0(null).length);
        assertEquals(0, QrRaster.gsV0(" \n ").length);
        assertEquals(0, QrRaster.gsV0("X".repeat(4000)).length);
        assertEquals(0, new EscPos().qr("").toBytes().length);
    }
}
