package com.solrodex.sgp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画像関連のUtilClass
 */
public class SgpImageUtil {
	/**
	 * 画面の横幅を取得する
	 * @param context Contextクラス
	 * @return 画面の横幅
	 */
    public static int getDispWidth(Context context){
    	// Width of the default display in pixels, read on every call, so it follows the current
    	// orientation.
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();

    	return disp.getWidth();
    }

    /**
     * 画面の縦幅を取得する
     * @param context Contextクラス
     * @return 画面の縦幅
     */
    public static int getDispHeight(Context context){
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();

    	return disp.getHeight();
    }

    /**
     * ドローアブルリソースをリサイズする
     * @param context Contextクラス
     * @param src ドローアブル
     * @param width 変更後の横幅
     * @param height 変更後の縦幅
     * @return リサイズを実行したドローアブル
     */
    public static Drawable resizeDrawable(Context context, Drawable src, int width, int height){
        // src must be a BitmapDrawable or the cast throws. Passing false scales without filtering,
        // so edges stay hard instead of being smoothed.
        Bitmap bitmap =
                Bitmap.createScaledBitmap(((BitmapDrawable) src).getBitmap(), width, height, false);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * 基準値から見た現在の画面幅に合ったintを算出
     * @param context Context
     * @param standardWidth 基準値の画面幅
     * @param setValue 設定値
     * @return 正規化した設定値
     */
    public static int getSize(Context context, int standardWidth, int setValue) {
        // The 1f forces float math, and adding 0.5 before truncating rounds half up. Example: 100
        // at a 640 base on a 1080-wide display gives 168.75, which becomes 169.
        return (int) ((1f * setValue * getDispWidth(context) / standardWidth) + 0.5);
    }

    /**
     * 基準値から見た現在の画面幅に合ったTextSizeを算出
     * @param context Context
     * @param standardWidth 基準値の画面幅
     * @param setValue 設定値
     * @return 正規化した設定値
     */
    public static float getTextSize(Context context, int standardWidth, int setValue) {
        // Truncates instead of rounding, so the float returned is always whole. Example: 1080 /
        // 640 * 15 = 25.3125, which becomes 25.0.
        return (int)(1f * getDispWidth(context) / standardWidth * setValue);
    }
}
