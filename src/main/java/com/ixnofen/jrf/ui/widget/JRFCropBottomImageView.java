/*
 * Scales the drawable to cover the whole view, like center-crop, but pins the image's bottom edge
 * to the view's bottom; the matrix is rebuilt whenever the frame is set.
 */
package com.ixnofen.jrf.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales the image to fill the view and crops it, keeping the image's bottom edge in view.
 */
public class JRFCropBottomImageView extends ImageView {

    public JRFCropBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            int width = r - l;
            int height = b - t;
            // The larger factor makes both sides cover the view; e.g. a 200x100 view with a
            // 100x100 image gives max(2, 1) = 2, so the image becomes 200x200.
            float scale = Math.max((float) width / drawable.getIntrinsicWidth(),
                    (float) height / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Horizontal overflow is split evenly; the vertical shift is negative, which crops
            // from the top only (here dx = 0, dy = 100 - 200 = -100).
            matrix.postTranslate((width - drawable.getIntrinsicWidth() * scale) / 2,
                    height - drawable.getIntrinsicHeight() * scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
