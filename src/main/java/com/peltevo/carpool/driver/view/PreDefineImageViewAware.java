/*
 * Wraps an ImageView for Universal Image Loader but answers getWidth and getHeight with the sizes
 * given at construction, so the view's current measured size is not used for those answers.
 */
package com.peltevo.carpool.driver.view;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 加载图片时使用预先指定的宽高，而不是 ImageView 当前的宽高
 */
public class PreDefineImageViewAware extends ImageViewAware {
    protected int predefinew;
    protected int predefineh;

    /**
     * w and h are stored as they are, with no check for zero or negative values.
     */
    public PreDefineImageViewAware(ImageView imageView, int w, int h) {
        super(imageView);
        predefinew = w;
        predefineh = h;
    }

    @Override
    public int getWidth() {
        return predefinew;
    }

    @Override
    public int getHeight() {
        return predefineh;
    }
}
