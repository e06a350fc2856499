/*
 * Stand-in for the USB fingerprint module, a device that is not rebuilt here. It is the USB
 * connection to the module: it answers the commands of the zcfinger_util library from the finger
 * image laid on it, a raw 8-bit grayscale image of 208 bytes a row (no rows: no finger).
 */
package com.example.zcfinger_util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.Arrays;

public class FingerprintModule extends UsbDeviceConnection {
    private static final int PACKET = 64;
    private static final int WIDTH = 208;
    private static final byte OPEN = 0x01, CLOSE = 0x02, CAPTURE = 0x03, NEXT = 0x04, ACK = (byte) 0xA5;

    /** Endpoint 0 bulk IN, endpoint 1 bulk OUT, as ModuleTools reads them. */
    public final UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
    /** The image's rows, each a 0 byte and its grays, in whole packets; empty with no finger. */
    private final byte[] frame;
    private byte command;
    private int sent;
    private boolean pulledOut;

    public FingerprintModule(byte[] image) {
        super(null);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        int rows = image.length / WIDTH;
        frame = new byte[(rows * (WIDTH + 1) + PACKET - 1) / PACKET * PACKET];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < WIDTH; column++) {
                byte gray = image[row * WIDTH + column];
                // A 0 byte is the column reset, so a gray of 0 is sent as 1.
                frame[row * (WIDTH + 1) + 1 + column] = gray == 0 ? 1 : gray;
            }
        }
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (pulledOut) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command = buffer[0];
            if (command == CAPTURE) {
                sent = 0;
            }
            return length;
        }
        byte[] packet = new byte[PACKET];
        if (command == CAPTURE && frame.length > 0) {
            Arrays.fill(packet, ACK);
        } else if (command == OPEN || command == CLOSE || command == CAPTURE) {
            packet[0] = command;
        } else if (command == NEXT && sent < frame.length) {
            System.arraycopy(frame, sent, packet, 0, PACKET);
            sent += PACKET;
        }
        int moved = Math.min(length, PACKET);
        System.arraycopy(packet, 0, buffer, 0, moved);
        return moved;
    }

    @Override
    public void close() {
        // Only marks the module pulled out so that later transfers give -1, unlike Android's
        // close, which releases the connection.
        pulledOut = true;
    }
}
