/*
 * Draws a round avatar by filling a circle with a BitmapShader instead of clipping the canvas.
 * onBoundsChange scales and centres the shader so the bitmap covers the bounds. draw fills the
 * largest circle that fits and strokes the border inside its edge. setAlpha reaches both paints,
 * while the color filter reaches the image only.
 */
package com.renverex.mobilebanking.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws an avatar bitmap as a circle filling the bounds, with a white border of the given width.
 */
public class ProfileDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final float mBorderWidth;
    private final Paint mBitmapPaint;
    private final Paint mBorderPaint;

    public ProfileDrawable(Bitmap bitmap, float borderWidth) {
        mBitmap = bitmap;
        mBorderWidth = borderWidth;

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP stretches the edge pixels, but the cover scaling below leaves no part of the
        // circle outside the bitmap.
        mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(borderWidth);
        mBorderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Scale the bitmap to cover the bounds, centred.
        float scale = Math.max((float) bounds.width() / mBitmap.getWidth(),
                (float) bounds.height() / mBitmap.getHeight());
        Matrix matrix = new Matrix();
        // Example: a 200x100 bitmap in 100x100 bounds at (0,0) gets scale max(0.5, 1) = 1 and
        // translation ((100 - 200) / 2, 0) = (-50, 0), so its middle 100x100 shows.
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2);
        mBitmapPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mBitmapPaint);
        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so shrinking the radius by half the width keeps the
            // whole border inside the circle.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - mBorderWidth / 2, mBorderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBitmapPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
