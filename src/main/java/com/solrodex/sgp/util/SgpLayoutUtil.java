/*
 * Clears images, listeners, adapters and text from views so that they stop holding references to
 * bitmaps and callbacks. cleanupView walks a whole view tree by recursion. It clears the image
 * drawable of any ImageView or ImageButton it meets, and it clears the click and long-click
 * listeners of every node. Each of the other methods clears one widget of a fixed type and does
 * nothing when it is given null. No state is shared apart from the log tag.
 */
package com.solrodex.sgp.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrodex.sgp.log.Logger;

/**
 * レイアウト関連のユーティリティクラス
 */
public class SgpLayoutUtil {

	private static final String TAG = SgpLayoutUtil.class.getSimpleName();

	/**
	 * ビューのクリーンアップ
	 * @param view クリーンアップするView
	 */
	public static void cleanupView(View view) {
		// instanceof is false for null, so this type check is safe to run before the null guard
		// below.
		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		}

		if (view != null) {
			view.setOnClickListener(null);
			view.setOnLongClickListener(null);
            // Only ViewGroups have children, so the recursion stops at leaf views and runs as deep
            // as the tree.
            if (view instanceof ViewGroup) {
            	ViewGroup vg = (ViewGroup)view;
                int size = vg.getChildCount();
                Logger.debug(TAG, "size = " + size);
                if (size > 0) {
                    // The child count is read once before the loop, and each child gets the same
                    // image and listener clearing as its parent.
                    for (int i = 0; i < size; i++) {
                        cleanupView(vg.getChildAt(i));
                    }
                }
            }
		}
	}

	/**
	 * TextViewのクリーンアップ
	 * @param view クリーンアップするTextView
	 */
	public static void cleanTextView(TextView view) {
		if (view != null) {
			view.setBackground(null);
			view.setText(null);
		}
	}

	/**
	 * ListViewのクリーンアップ
	 * @param view クリーンアップするListView
	 */
	public static void cleanListView(ListView view) {
		if (view != null) {
			view.setAdapter(null);
			view.setBackground(null);
			view.setOnItemClickListener(null);
		}
	}

	/**
	 * ImageViewのクリーンアップ
	 * @param view クリーンアップするImageView
	 */
	public static void cleanImageView(ImageView view) {
		if (view != null) {
			view.setImageBitmap(null);
			view.setImageDrawable(null);
			view.setOnClickListener(null);
		}
	}

	/**
	 * ImageButtonのクリーンアップ
	 * @param view クリーンアップするImageButton
	 */
	public static void cleanImageButton(ImageButton view) {
		if (view != null) {
			view.setImageBitmap(null);
			view.setImageDrawable(null);
			view.setOnClickListener(null);
		}
	}
}
