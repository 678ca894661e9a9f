/*
 * Static fields that every screen reads and writes, lasting as long as the process. Each setter
 * stores the given value as is, with no copy, so setEpdArray keeps a reference to the caller's
 * array. A change made through that array is then seen by every later getEpdArray call, and by the
 * caller too.
 */
package com.example.myapplication;

import android.graphics.Bitmap;

/**
 * Static holder shared by the screens: the panel description, the crop box, the image view's size
 * and the latest result bitmap.
 */
public class data {
    /**
     * Holds 100 zeros until a panel is set, and the tests set it to eight entries. They use index
     * 4 as the colour mode (2 to 4).
     */
    private static int[] epdArray = new int[100];
    /**
     * This is the crop box as left, top, width and height in view pixels. The tests see it
     * rewritten as the box is dragged or resized.
     */
    private static int x, y, w, h;
    private static int imageView_width, imageView_height;
    /**
     * This is the latest result image, shown by the start screen and null until first set.
     */
    private static Bitmap bitmap;

    public static int[] getEpdArray() {
        return epdArray;
    }

    public static void setEpdArray(int[] epdArray) {
        data.epdArray = epdArray;
    }

    public static int getX() {
        return x;
    }

    public static void setX(int x) {
        data.x = x;
    }

    public static int getY() {
        return y;
    }

    public static void setY(int y) {
        data.y = y;
    }

    public static int getW() {
        return w;
    }

    public static void setW(int w) {
        data.w = w;
    }

    public static int getH() {
        return h;
    }

    public static void setH(int h) {
        data.h = h;
    }

    public static int getImageView_width() {
        return imageView_width;
    }

    public static void setImageView_width(int imageView_width) {
        data.imageView_width = imageView_width;
    }

    public static int getImageView_height() {
        return imageView_height;
    }

    public static void setImageView_height(int imageView_height) {
        data.imageView_height = imageView_height;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static void setBitmap(Bitmap bitmap) {
        data.bitmap = bitmap;
    }
}
