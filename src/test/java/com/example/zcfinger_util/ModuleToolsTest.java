package com.example.zcfinger_util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleToolsTest {
    /** A gray that the RGB_565 bitmap keeps whole in 5 and 6 bits. */
    private static final int DARK = 0x10;
    /**
     * Opaque ARGB with DARK in every channel, the color a DARK byte is expected to read back as.
     */
    private static final int DARK_PIXEL = 0xFF101010;

    /** A light image of the given rows, with a dark 104 x 144 box from (52, top). */
    private static byte[] finger(int rows, int top) {
        byte[] image = new byte[208 * rows];
        Arrays.fill(image, (byte) 0xC0);
        // Rows must be at least top + 144, or the fill runs past the array; finger(200, 20)
        // darkens columns 52..155 of rows 20..163.
        for (int y = top; y < top + 144; y++) {
            Arrays.fill(image, y * 208 + 52, y * 208 + 156, (byte) DARK);
        }
        return image;
    }

    private static HashMap<String, Object> capture(byte[] image) {
        FingerprintModule module = new FingerprintModule(image);
        return new ModuleTools(module, module.usbInterface).Collection_Data();
    }

    @Test
    public void openAndCloseAnswerUntilTheModuleIsPulledOut() {
        FingerprintModule module = new FingerprintModule(new byte[0]);
        ModuleTools tools = new ModuleTools(module, module.usbInterface);
        assertTrue(tools.Open_Dev());
        assertTrue(tools.Close_Dev());
        module.close();
        assertFalse(tools.Open_Dev());
        assertFalse(tools.Close_Dev());
    }

    @Test
    public void captureDrawsTheFingerAndScoresItsBox() {
        HashMap<String, Object> result = capture(finger(200, 20));
        Bitmap bitmap = (Bitmap) result.get("指纹图像");
        // The box's corners are dark and the pixels just past them are white, so the 0xC0
        // background is expected to come back as white.
        assertEquals(DARK_PIXEL, bitmap.getPixel(52, 20));
        assertEquals(DARK_PIXEL, bitmap.getPixel(155, 163));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(51, 20));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(156, 163));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(100, 164));
        // The box covers 104 x 144 = 14976 of a 208 x 288 frame's 59904 pixels, a quarter, and 25
        // is expected here and for the 288- and 300-row frames.
        assertEquals("25", result.get("图像分数"));
    }

    @Test
    public void noFingerGivesNull() {
        assertNull(capture(new byte[0]));
    }

    @Test
    public void fullAndTallerFramesKeepTheirFirst288Rows() {
        // With top 144 the box ends on row 287, the last of a 288-row frame; the 300-row frame
        // adds 12 light rows, and the same pixels and score are expected.
        for (int rows : new int[] {288, 300}) {
            HashMap<String, Object> result = capture(finger(rows, 144));
            Bitmap bitmap = (Bitmap) result.get("指纹图像");
            assertEquals(DARK_PIXEL, bitmap.getPixel(100, 287));
            assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 287));
            assertEquals("25", result.get("图像分数"));
        }
    }

    /** Captures from a module that is pulled out after it has sent the given number of packets. */
    private static HashMap<String, Object> captureUntilPulledOut(byte[] image, int packets) {
        FingerprintModule module = new FingerprintModule(image) {
            private int sent;

            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                int moved = super.bulkTransfer(endpoint, buffer, length, timeout);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && ++sent == packets) {
                    close();
                }
                // After close every transfer gives -1, so this fails the test once 100 reads
                // follow the pull-out.
                assertTrue("still asked after it was pulled out", sent < packets + 100);
                return moved;
            }
        };
        return new ModuleTools(module, module.usbInterface).Collection_Data();
    }

    /**
     * Counts follow the module's framing of 209 bytes a row in 64-byte packets: 200 rows are 41800
     * bytes, 654 packets, so read 100 lands mid-image; 300 rows are 62700 bytes, 980 packets, so
     * read 982 is the first zero packet past the data.
     */
    @Test
    public void pullingTheModuleOutEndsTheCapture() {
        // No finger: pulled out after the reply to the capture command.
        assertNull(captureUntilPulledOut(new byte[0], 1));
        // Pulled out in the middle of the image.
        assertNull(captureUntilPulledOut(finger(200, 20), 100));
        // Pulled out after the tail of a 300-row frame (ack, 980 packets, tail): the image is whole.
        assertNotNull(captureUntilPulledOut(finger(300, 144), 982));
    }
}
