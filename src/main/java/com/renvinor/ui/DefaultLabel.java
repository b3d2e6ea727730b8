/*
 * Draws a label once into a padded bitmap: a bold title, an optional grey description, and a
 * rounded box with a downward pointer at its bottom centre. drawMarkerLabel renders on its first
 * call, under the object's lock, and returns the same TextureInfo afterwards. Because isDirty is
 * always false, the label is never redrawn. The show, hide and touch hooks do nothing, and the
 * alpha is fixed at 1.
 */
package com.renvinor.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.Utils;

/**
 * Label with a bold title and an optional description line, drawn as a rounded box with a pointer
 * at its bottom centre. The map renderer draws the texture itself, so the label needs no view
 * when shown or hidden, and clicks on it reach the map listener as label clicks.
 */
public class DefaultLabel implements Label {
    /**
     * Colors are ARGB; the background's alpha byte is just below opaque, so the map shows faintly
     * through it.
     */
    private static final int BACKGROUND_COLOR = 0xf0ffffff;
    private static final int BORDER_COLOR = 0xff808080;
    private static final int TITLE_COLOR = 0xff000000;
    private static final int DESCRIPTION_COLOR = 0xff505050;

    private final String title;
    private final String description;
    private TextureInfo textureInfo;

    public DefaultLabel(String title) {
        this(title, null);
    }

    public DefaultLabel(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public boolean isDirty() {
        // Title and description are fixed at construction, so the cached texture never needs
        // drawing again.
        return false;
    }

    @Override
    public synchronized TextureInfo drawMarkerLabel() {
        // The texture is built on first use and kept; synchronized, so two threads cannot both
        // draw it.
        if (textureInfo == null) {
            textureInfo = draw();
        }
        return textureInfo;
    }

    @Override
    public float getMarkerLabelAlpha() {
        return 1;
    }

    @Override
    public void onShow(GLSurfaceView view, float x, float y) {
    }

    @Override
    public void onHide(GLSurfaceView view) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private TextureInfo draw() {
        // All sizes scale with the system display density; at density 2, for example, the padding
        // is 16 px and the title text 32 px. The border is at least 1 px even below density 1.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float padding = 8 * density;
        float lineSpacing = 4 * density;
        float pointerSize = 8 * density;
        float border = Math.max(1, density);
        float radius = 6 * density;

        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(TITLE_COLOR);
        titlePaint.setTextSize(16 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        descriptionPaint.setColor(DESCRIPTION_COLOR);
        descriptionPaint.setTextSize(14 * density);

        // A null title is drawn as an empty string, so the width still covers the padding and
        // border.
        String titleText = title != null ? title : "";
        Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
        float textWidth = titlePaint.measureText(titleText);
        float textHeight = titleMetrics.descent - titleMetrics.ascent;
        Paint.FontMetrics descriptionMetrics = descriptionPaint.getFontMetrics();
        if (description != null) {
            textWidth = Math.max(textWidth, descriptionPaint.measureText(description));
            textHeight += lineSpacing + descriptionMetrics.descent - descriptionMetrics.ascent;
        }

        // Text size plus padding and border on each side, rounded up, with the pointer below the
        // box. For text 100x20 at density 1: width ceil(100+16+2)=118, box height 38, height 46.
        int width = (int) Math.ceil(textWidth + 2 * padding + 2 * border);
        int boxHeight = (int) Math.ceil(textHeight + 2 * padding + 2 * border);
        int height = boxHeight + (int) Math.ceil(pointerSize);
        // The bitmap takes the sizes from Utils.upperPow2, while the label keeps width and height;
        // the texture coordinates cut off any extra area.
        int textureWidth = Utils.upperPow2(width);
        int textureHeight = Utils.upperPow2(height);

        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Edges are inset by half the border, so the stroke, centred on the path, stays inside the
        // bitmap.
        float left = border / 2;
        float top = border / 2;
        float right = width - border / 2;
        float bottom = boxHeight - border / 2;
        float centerX = width / 2f;
        Path shape = new Path();
        // The path runs clockwise from the top left, with a quarter arc at each corner. The bottom
        // edge detours to the pointer tip at centerX, over a base 2 * pointerSize wide.
        shape.moveTo(left + radius, top);
        shape.lineTo(right - radius, top);
        shape.arcTo(new RectF(right - 2 * radius, top, right, top + 2 * radius), 270, 90);
        shape.lineTo(right, bottom - radius);
        shape.arcTo(new RectF(right - 2 * radius, bottom - 2 * radius, right, bottom), 0, 90);
        shape.lineTo(centerX + pointerSize, bottom);
        shape.lineTo(centerX, height - border / 2);
        shape.lineTo(centerX - pointerSize, bottom);
        shape.lineTo(left + radius, bottom);
        shape.arcTo(new RectF(left, bottom - 2 * radius, left + 2 * radius, bottom), 90, 90);
        shape.lineTo(left, top + radius);
        shape.arcTo(new RectF(left, top, left + 2 * radius, top + 2 * radius), 180, 90);
        shape.close();

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(BACKGROUND_COLOR);
        // Fill first, then stroke, so the border lies over the fill's edge.
        canvas.drawPath(shape, fillPaint);
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(border);
        canvas.drawPath(shape, borderPaint);

        float x = border + padding;
        // drawText takes a baseline; ascent is negative, so subtracting it puts the glyph tops at
        // the padding.
        float y = border + padding - titleMetrics.ascent;
        canvas.drawText(titleText, x, y, titlePaint);
        if (description != null) {
            // The next baseline lies below the title's descent, plus the line spacing, plus the
            // description's ascent.
            y += titleMetrics.descent + lineSpacing - descriptionMetrics.ascent;
            canvas.drawText(description, x, y, descriptionPaint);
        }

        // u and v cover only the drawn part of the bitmap; in the pairs, v marks its lower edge
        // and 0 its top row.
        float u = (float) width / textureWidth;
        float v = (float) height / textureHeight;
        float[] texCoords = { 0, v, u, v, 0, 0, u, 0 };
        // Width and height are the label's own size in screen pixels, as Label asks.
        return new TextureInfo(bitmap, texCoords, width, height);
    }
}
