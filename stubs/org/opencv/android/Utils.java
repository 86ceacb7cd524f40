/*
 * Stand-in for OpenCV's Android Utils, whose bitmap bridge is native code that only OpenCV's
 * Android build holds. It is compiled ahead of the real class on the test class path; the main
 * code compiles against the real one. It copies the pixels of an ARGB_8888 bitmap to and from a
 * 4-channel RGBA Mat in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        if (mat.type() != CvType.CV_8UC4 || width != bmp.getWidth() || height != bmp.getHeight())
            throw new IllegalArgumentException("matToBitmap takes an RGBA Mat of the bitmap's size");
        byte[] rgba = new byte[width * height * 4];
        Mat continuous = mat.isContinuous() ? mat : mat.clone();
        continuous.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
