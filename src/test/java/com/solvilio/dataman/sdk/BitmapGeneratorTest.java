/*
 * Checks the BMP bytes BitmapGenerator.generateBitmap builds from an Android Bitmap. The file is a
 * 54-byte header followed by 24-bit pixels: rows stored bottom row first, each pixel in blue,
 * green, red order, each row padded to a multiple of 4 bytes. twoByTwo uses four distinct colours
 * so both byte order and row order show in the output.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BitmapGeneratorTest {

    /** Top row red, green; bottom row blue, grey 0x102030. */
    private static Bitmap twoByTwo(Bitmap.Config config) {
        Bitmap bmp = Bitmap.createBitmap(2, 2, config);
        bmp.setPixel(0, 0, Color.RED);
        bmp.setPixel(1, 0, Color.GREEN);
        bmp.setPixel(0, 1, Color.BLUE);
        bmp.setPixel(1, 1, Color.rgb(0x10, 0x20, 0x30));
        return bmp;
    }

    @Test
    public void colourBitmapIsBottomUpBgrWithPaddedRows() {
        byte[] bmp = BitmapGenerator.generateBitmap(twoByTwo(Bitmap.Config.ARGB_8888), false);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(bmp, 0, 2));
        // A 2-pixel row is 6 bytes, padded to 8; two rows add 16 to the 54-byte header, 70 bytes
        // in all.
        assertEquals(54 + 2 * 8, bmp.length);
        // Little-endian header fields: file size at 2, pixel offset 54 at 10, info header size 40
        // at 14, width and height at 18 and 22, 24 bits per pixel at 28, pixel data size 16 at 34.
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(54, header.getInt(10));
        assertEquals(40, header.getInt(14));
        assertEquals(2, header.getInt(18));
        assertEquals(2, header.getInt(22));
        assertEquals(24, header.getShort(28));
        assertEquals(16, header.getInt(34));
        // First the bitmap's bottom row: blue as FF 00 00, grey as 30 20 10, two padding bytes;
        // then the top row: red as 00 00 FF, green as 00 FF 00, padding.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0x30, 0x20, 0x10, 0, 0, 0, 0, (byte) 255, 0, (byte) 255, 0, 0, 0},
                Arrays.copyOfRange(bmp, 54, bmp.length));
    }

    @Test
    public void greyscaleRepeatsTheGreenSample() {
        byte[] bmp = BitmapGenerator.generateBitmap(twoByTwo(Bitmap.Config.ARGB_8888), true);
        // In greyscale each pixel's green value is written three times: red and blue give 0, grey
        // gives 0x20 and green gives FF.
        assertArrayEquals(new byte[]{0, 0, 0, 0x20, 0x20, 0x20, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0},
                Arrays.copyOfRange(bmp, 54, bmp.length));
    }

    @Test
    public void onlyArgb8888IsWritten() {
        // An RGB_565 bitmap and a null bitmap both give null.
        assertNull(BitmapGenerator.generateBitmap(twoByTwo(Bitmap.Config.RGB_565), false));
        assertNull(BitmapGenerator.generateBitmap(null, false));
    }
}
