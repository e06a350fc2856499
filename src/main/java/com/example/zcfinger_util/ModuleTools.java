/*
 * Reads a 208×288 grayscale fingerprint image from a USB device through bulk transfers and scores
 * how much of the frame the dark foreground covers. The constructor stores the connection, creates
 * the bitmap and binds endpoint 1 for output and endpoint 0 for input. collection_data sends a
 * start command and checks the reply against an ack pattern. It then keeps requesting 64-value
 * packets, drawing pixels row by row, until a packet equals the success tail. The bounding box,
 * pixel cursor, bitmap and result map live in fields reused across captures, and the conversion
 * buffer is static, so all instances share it.
 */
package com.example.zcfinger_util;

import static android.content.ContentValues.TAG;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

public class ModuleTools {
    //视场面积参数
    private int width_left = 0;  //左边
    private int width_right = 0;  //右边
    private int height_top = 0;  //顶部
    private int height_botton = 0;  //底部
    /**
     * One-based column counter for the foreground bounding box: it grows by one per byte and goes
     * back to 0 on each zero byte, so the first pixel after a zero counts as 1.
     */
    private int width_mark = 0;

    //分数格式化为至少两位整数
    private DecimalFormat decimalFormat = new DecimalFormat("00");

    /**
     * Sized for 64 bytes, so data_change can only take arrays of at most 64 bytes; a longer array
     * would throw ArrayIndexOutOfBoundsException.
     */
    private static int[] int_arrays = new int[64];
    //图片像素宽和高
    private final int width = 208;
    private final int height = 288;
    //图片像素点位置
    private int width_point = 0;
    private int height_point = 0;

    /**
     * Always refers to int_arrays, so every data_change call overwrites what this field shows.
     */
    private int[] recevice_data;
    private Bitmap bitmap = null;
    /**
     * Reply buffer for the open and close commands; its contents are read but never inspected.
     */
    private byte[] control_arr = new byte[64];

    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint In;
    private UsbEndpoint Out;


    /**
     * The same map object is returned by every successful capture and cleared at the start of the
     * next one.
     */
    private HashMap<String, Object> hashMap = new HashMap<>();

    static {
        System.loadLibrary("zcfinger_util");
    }

    /**
     * Sends one command and reads one reply, each with a 2000 ms timeout. It returns true only
     * when both transfers move at least one byte; a zero-byte transfer is logged as success but
     * yields false.
     */
    private boolean Open_dev(byte[] Cmd) {
        int resOut = -1;
        int resIn = -1;
        boolean ret = false;

        resOut = usbDeviceConnection.bulkTransfer(Out, Cmd, Cmd.length, 2000);
        resIn = usbDeviceConnection.bulkTransfer(In, control_arr, control_arr.length, 2000);

        Log.i(TAG, "Open_dev: 下行" + (resOut >= 0) + "    上行" + (resIn >= 0));

        if ((resOut > 0) && (resIn > 0)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Same exchange as Open_dev with the close command.
     */
    private boolean Close_dev(byte[] CloseCmd) {
        int resOut = -1;
        int resIn = -1;
        boolean ret = false;

        resOut = usbDeviceConnection.bulkTransfer(Out, CloseCmd, CloseCmd.length, 2000);
        resIn = usbDeviceConnection.bulkTransfer(In, control_arr, control_arr.length, 2000);

        Log.i(TAG, "Close_dev: 下行" + (resOut >= 0) + "    上行" + (resIn >= 0));
        if ((resOut > 0) && (resIn > 0)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the map holding the bitmap and score, or null on a failed transfer or a missing ack.
     * recevice_data always has 64 entries, so ack and success must also have length 64 for
     * Arrays.equals to match. color needs at least 64 slots.
     */
    private HashMap collection_data(byte[] CollectionCmd, byte[] UpCmd, int[] ack, int[] success, byte[] arr, int[] color) {
        int OutBack = 0;
        int In_back = 0;
        int releaseCount = 0;
        // Resetting the box here means the score reflects only this capture.
        hashMap.clear();
        width_right = 0;
        width_left = 0;
        height_botton = 0;
        height_top = 0;


        /**
         * 发送指令，接收指纹图像数据
         */
        //发送指令并用ack确认是否成功启动传送数据流
        OutBack = usbDeviceConnection.bulkTransfer(Out, CollectionCmd, CollectionCmd.length, 2000);
        In_back = usbDeviceConnection.bulkTransfer(In, arr, arr.length, 2000);
        recevice_data = data_change(arr);
        // If either transfer fails or the first packet is not ack, packets are requested until the
        // success tail arrives or a transfer fails, and then null is returned.
        if (OutBack < 0 || In_back < 0 || !Arrays.equals(recevice_data, ack)) {
            Log.i(TAG, "collection_data: 没有获取到包头，需要释放数据");
            while (!Arrays.equals(recevice_data, success)) {
                if (usbDeviceConnection.bulkTransfer(Out, UpCmd, UpCmd.length, 2000) < 0
                        || usbDeviceConnection.bulkTransfer(In, arr, arr.length, 2000) < 0) {
                    break;
                }
                recevice_data = data_change(arr);
                releaseCount++;

            }
            Log.i(TAG, "collection_data: 释放的包数" + releaseCount);
            Log.i(TAG, "collection_data: 取到包尾，释放数据完成");
            return null;


        } else {
            //循环接收数据，直至收到包尾，图像为288行 * 208列
            width_point = 0;
            height_point = 0;
            while (true) {
                //不断发送指令直至等到包尾（释放数据时已收到包尾则不再请求），传输失败时返回null
                if (!Arrays.equals(recevice_data, success)
                        && (usbDeviceConnection.bulkTransfer(Out, UpCmd, UpCmd.length, 2000) < 0
                        || usbDeviceConnection.bulkTransfer(In, arr, arr.length, 2000) < 0)) {
                    return null;
                }
                recevice_data = data_change(arr);
                if (Arrays.equals(recevice_data, success)) {
                    //收到包尾时，将当前行剩余的像素点填充为白色
                    while (height_point < height && width_point != width) {
                        // On the tail, the rest of the current row is filled white, unless all
                        // 288 rows are drawn.
                        bitmap.setPixel(width_point, height_point, 0xffffffff);
                        width_point++;
                    }


                    // 计算图像分数，其中288行*208列是表示图像总像素点的数值
                    hashMap.put("指纹图像", bitmap);
                    // The score is the bounding-box area as a percentage of 59904 pixels. For
                    // example, columns 20 to 180 and rows 30 to 250 give 160×220 = 35200, which is
                    // 58.76 and formats to "59". With no foreground, every bound stays 0 and the
                    // score is "00".
                    hashMap.put("图像分数", decimalFormat.format((double) ((width_right - width_left) * (height_botton - height_top)) / (width * height) * 100));
                    break;
                }
                //通过bulkTransfer每次接收64个字节，并据此计算color判断颜色是黑还是白色
                for (int i = 0; i < 64; i++) {
                    width_mark++;
                    // A zero value acts as a row marker: it resets the column and is never drawn
                    // as a pixel.
                    if (recevice_data[i] == 0) {
                        width_mark = 0;
                        width_point = 0;   //如果数组中得到0值，重置列位置
                        continue;
                    }
                    /**
                     * 判断是否是前景面
                     * 灰度值小于0x99视为前景面
                     */
                    if (recevice_data[i] < 0x99) {


                        /**
                         * 记录视屏面积参数
                         * 定义前景面最高点为上值
                         * 定义前景面最低点为下值
                         * 定义形成前景面最左边为左值
                         * 定义形成前景面最右边为右值
                         */
                        // 左值为0表示尚未遇到前景面（width_mark至少为1）
                        if (width_left == 0) {
                            // Rows are filled top-down, so the row of the first foreground pixel
                            // is the topmost row.
                            height_top = height_point;
                            width_left = width_mark;
                        }

                        if (height_point > height_botton) {

                            height_botton = height_point;

                        }
                        if (width_left > width_mark) {
                            width_left = width_mark;
                        }
                        if (width_mark > width_right) {
                            width_right = width_mark;
                        }

                        // Builds an opaque gray ARGB value. For example, 0x40 gives 0x404040 −
                        // 0x1000000, which as an int is 0xFF404040.
                        color[i] = recevice_data[i] * 0x10000 + recevice_data[i] * 0x100 + recevice_data[i] - 0x1000000;

                    } else {
                        // Values from 0x99 to 0xFF are not stored as gray; they are painted pure
                        // white.
                        color[i] = 0;
                    }

                    /**
                     * 已收满288行时，释放剩余数据
                     */
                    if (height_point == height) {
                        // Once all 288 rows are filled, the remaining packets up to the tail are
                        // read and discarded rather than drawn; the outer loop then ends on that tail.
                        Log.i(TAG, "collection_data: 数据长度已够，释放数据");
                        while (!Arrays.equals(recevice_data, success)) {
                            if (usbDeviceConnection.bulkTransfer(Out, UpCmd, UpCmd.length, 2000) < 0
                                    || usbDeviceConnection.bulkTransfer(In, arr, arr.length, 2000) < 0) {
                                return null;
                            }
                            recevice_data = data_change(arr);

                        }
                        Log.i(TAG, "collection_data: 释放数据完成");
                    } else {

                        /**
                         * 显示图片
                         */

                        //color值为0表示白色区域，单独设置成白色
                        if (color[i] == 0) {
                            bitmap.setPixel(width_point, height_point, 0xffffffff);
                        } else {
                            bitmap.setPixel(width_point, height_point, color[i]);
                        }
                        width_point++;
                        //换行更新坐标
                        if (width_point == width) {
                            width_point = 0;
                            height_point++;
                        }
                    }

                }

            }
        }
        return hashMap;

    }

    public native boolean Open_Dev();

    public native boolean Close_Dev();

    public native HashMap<String, Object> Collection_Data();

    //获取USBInterface的端点接口
    private void GetEndpoint(UsbInterface usbInterface) {
        //获取USB发送端点Out
        if (usbInterface.getEndpoint(1) != null) {
            Out = usbInterface.getEndpoint(1);

        }
        //获取USB接收端点In
        if (usbInterface.getEndpoint(0) != null) {
            In = usbInterface.getEndpoint(0);

        }
    }

    //构造器
    public ModuleTools(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
        this.usbDeviceConnection = usbDeviceConnection;
        // RGB_565 keeps no alpha, so the 0xFF alpha in color is dropped on setPixel.
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        GetEndpoint(usbInterface);


    }

    //将字节数组转换为无符号整数数组（复用同一个静态数组）
    private static int[] data_change(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            int_arrays[i] = bytes[i] & 0xff;
        }
        return int_arrays;
    }

}
