/*
 * Shows one dot ImageView per page in a centered horizontal row. setTotal adds or removes dots to
 * match the page count, then applies the stored index again. setCurrent marks the current dot with
 * a non-null tag, so the next call can find it and reset its image, and plays a zoom animation on
 * that dot.
 */
package com.vallenix.security.function.guidance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenix.security.R;

import unnamed.DisplayUtils;

/**
 * 功能引导页码指示器
 */
public class FunctionGuidanceIndicator extends LinearLayout {

    private int currentIndex;
    private Animation zoomInAnimation;

    public FunctionGuidanceIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // One Animation instance is shared by all dots. It is started on whichever dot becomes
        // current.
        zoomInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_center);
        zoomInAnimation.setFillAfter(false);
    }

    /**
     * 设置指示条数
     */
    public void setTotal(int total) {
        // 添加缺少的条目
        while (getChildCount() < total) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = DisplayUtils.dpToPx(8.0f, getContext());
            dot.setImageResource(R.drawable.indicator_not_current);
            addView(dot, params);
        }

        // 去除多余条目
        while (getChildCount() > total) {
            // Dots are removed from the end.
            removeViewAt(getChildCount() - 1);
        }

        // 将当前索引值直接再设置一遍，会被自动控制在安全范围内
        setCurrent(currentIndex);
    }

    /**
     * 设置当前选择条
     */
    public void setCurrent(int index) {
        // Only the upper bound is clamped. With 3 dots, index 5 becomes 2. A negative index leaves
        // no dot current, and with no dots the index becomes -1.
        index = Math.min(index, getChildCount() - 1);

        for (int i = 0; i < getChildCount(); ++i) {
            ImageView image = (ImageView) getChildAt(i);
            // The tag marks the previously current dot, so only that dot's image is reset instead
            // of every dot's.
            if (image.getTag() != null) {
                image.setTag(null);
                image.setImageResource(R.drawable.indicator_not_current);
            }
            // If the index has not changed, the same dot is reset, set current again, and the zoom
            // replays.
            if (i == index) {
                image.setImageResource(R.drawable.indicator_current);
                image.setTag(true);
            }

            // The zoom plays on the dot that becomes current.
            if (i == index) {
                if (zoomInAnimation != null) {
                    image.startAnimation(zoomInAnimation);
                }
            }
        }

        // The clamped value is stored, so getCurrent never returns more than the last dot's index.
        currentIndex = index;
    }

    /**
     * 获取当前标识
     */
    public int getCurrent() {
        return currentIndex;
    }

}
