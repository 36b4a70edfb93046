/*
 * Converts between px, dp and sp using the display metrics of the Application set by init(), and
 * derives a screen-size scale factor. init() must run before any other method, because each one
 * reads mContext.
 */
package com.renrador.carrotnote.utils;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    private static Application mContext;

    public static void init(Application application){
        mContext = application;
    }

    public static int px2dip(float pxValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values, e.g. 10 px at density 2 gives 5.5
        // and then 5; for negative input the cast truncates toward zero, so -10 gives -4.5 and
        // then -4.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dipValue * scale + 0.5f);
    }

    public static float dip2pxf(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return dipValue * scale ;
    }

    public static float dip2pxFolat(float dipValue){
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adds 0.5 but keeps the fraction, so the result is 0.5 above dip2pxf.
        return dipValue * scale + 0.5f ;
    }

    /**
     * convert Pixel to SP unit
     */
    public static int px2sp(float pxValue) {
        final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scaledDensity + 0.5f);
    }

    public static int sp2px(float spValue) {
        final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scaledDensity + 0.5f);
    }

    public static int sp2dp(float spValue){
        final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        // px2dip rounds the result.
        return px2dip(spValue* scaledDensity);
    }

    public static double getCoefficient() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        double diagonalPixels = Math
                .sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2));
        // Diagonal size in inches: pixel diagonal divided by 160 times density; 1080x1920 at
        // density 2.625 gives about 2202.9 / 420, or 5.25.
        double screenSize = diagonalPixels / (DisplayMetrics.DENSITY_DEFAULT * metrics.density);

        double diyDensity = 1;
        // Screens under 6 inches keep 1; a 1600x2560 screen at density 2 is about 9.43 inches,
        // giving about 1.89.
        if(screenSize>=6){
            diyDensity = screenSize/5;
        }

        return diyDensity;
    }
}
