/*
 * Converts an Android Bitmap into rows of one-bit pixels, each row prefixed by the same four-byte
 * header. getBitmapData reads the ARGB pixels, gets a 0 or 1 per pixel from encodeYUV420SP, packs
 * eight pixels per byte, appends zero rows so the row count reaches a multiple of 24, then copies
 * each row out behind its header. Both methods are static and keep no state between calls.
 */
package com.mivevio.helper.printer;

import android.graphics.Bitmap;

public class PrinterLib {

    public static byte[] getBitmapData(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        byte[] data = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pix = new int[width * height];
        if (bitmap != null) {

            bitmap.getPixels(pix, 0, width, 0, 0, width, height);
            // data is reused: here it holds one 0/1 byte per pixel, later it is replaced by the
            // framed output.
            data = PrinterLib.encodeYUV420SP(pix, width, height);
            byte[] result = new byte[width * height / 8];
            int max = width * height;
            byte intoByte = 0;
            int cnt = 7;
            int value = 0;
            // pack one pixel per bit, most significant bit first
            for (int i = 0; i < max; i++) {

                // Each data value is 0 or 1, so shifting by cnt (7 down to 0) sets one bit with
                // the first pixel in the most significant bit.
                intoByte += (byte) (data[i] << cnt);
                cnt--;
                if (cnt < 0) {
                    cnt = 7;
                }
                if ((i % 8) == 7) {
                    result[value++] = intoByte;
                    intoByte = 0;
                }
            }
            if (cnt != 7) {
                result[value++] = intoByte;
            }
            // pad the height up to the next multiple of 24 rows
            int add = (24 - (height % 24));

            // Zero-filled rows appended below the image, for example height 50 gives add 22 and 72
            // rows in total.
            byte[] add_result = new byte[((width / 8) * add)];
            byte[] nresult = new byte[(width * height / 8) + ((width / 8) * add)];
            System.arraycopy(result, 0, nresult, 0, result.length);
            System.arraycopy(add_result, 0, nresult, result.length, add_result.length);
            // Each output row is width / 8 image bytes plus four header bytes, so a width of 384
            // gives 52 bytes per row.
            data = new byte[(width / 8 + 4) * (height + add)];


            byte[] bytehead = new byte[]{31, 16, (byte) (width / 8), 0};
            for (int i = 0; i < (height + add); i++) {
                System.arraycopy(bytehead, 0, data, (width / 8 + 4) * i, 4);
                System.arraycopy(nresult, (width / 8) * i, data, (width / 8 + 4) * i + 4, width / 8);
            }

        }
        return data;
    }

    public static byte[] encodeYUV420SP(int[] src, int width, int height) {

        byte[] yuv420sp = new byte[width * height];
        int[] UandV = new int[width * height];
        int[] Upixel = new int[width * height];
        int a, R, G, B, Y, U, V;
        int index = 0;

        int W2 = width / 2;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {

                a = (src[index] & 0xff000000) >> 24;
                R = (src[index] & 0xff0000) >> 16;
                G = (src[index] & 0xff00) >> 8;
                B = src[index] & 0xff;

                // luma is computed from the red, green and blue channels (alpha is not used)
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                // U and V are computed but not stored or returned.
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // With R, G and B in 0..255 the formula already gives Y between 16 and 235, so
                // only luma up to 127 becomes 1.
                Y = Y < 0 ? 0 : (Y > 255 ? 255 : Y);

                // compared as a signed byte, so values of 128 and above count as 0
                if ((byte) Y > 0) {
                    yuv420sp[index++] = 1;
                } else {
                    yuv420sp[index++] = 0;
                }
            }
        }

        return yuv420sp;
    }
}
