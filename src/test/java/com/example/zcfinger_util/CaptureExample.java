/*
 * Runs one open, capture and close against a FingerprintModule built from a raw image file, prints
 * each result and saves the returned bitmap as a PNG.
 */
package com.example.zcfinger_util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Captures a fingerprint as an app does, from the stand-in module with the image in -Dimage (raw
 * 8-bit grays, 208 a row; none: no finger), and writes it to target/fingerprint.png.
 * Run with: mvn test -Dtest=CaptureExample -Dimage=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
    @Test
    public void capture() throws Exception {
        String image = System.getProperty("image");
        // With no image property the module gets no rows, so it reports no finger; bytes past the
        // last whole 208-byte row are dropped by the module's integer division.
        FingerprintModule connection = new FingerprintModule(image == null ? new byte[0] : Files.readAllBytes(Paths.get(image)));
        ModuleTools tools = new ModuleTools(connection, connection.usbInterface);
        System.out.println("Open_Dev: " + tools.Open_Dev());
        HashMap<String, Object> result = tools.Collection_Data();
        if (result == null) {
            System.out.println("Collection_Data: no image came back");
        } else {
            System.out.println("Collection_Data: score " + result.get("图像分数"));
            // The path is relative to the working directory, and its folder must already exist;
            // the stream is closed even if compress throws.
            try (FileOutputStream png = new FileOutputStream("target/fingerprint.png")) {
                ((Bitmap) result.get("指纹图像")).compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        // Reached on both branches, but not if writing the PNG throws.
        System.out.println("Close_Dev: " + tools.Close_Dev());
    }
}
