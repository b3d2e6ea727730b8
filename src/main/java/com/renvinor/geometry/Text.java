/*
 * Text elements pick a style per zoom and are drawn from textures keyed by TextInfo.
 * setActiveStyle chooses the zoom style, makes a new TextInfo when the style changes (which
 * measures the string with a Paint built from that style), and sets visibility.
 * calculateInternalState projects the position into a fresh state, and setInternalState carries
 * the text info, fade timestamp, culler visibility and zoom over from the old state.
 * createTextureInfo draws the same measured text into a bitmap and sets texture coordinates
 * covering only the drawn part.
 */
package com.renvinor.geometry;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.renvinor.components.Color;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.TextureInfo;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.ui.Label;
import com.renvinor.utils.Utils;

/**
 * Text drawn as a billboard at a map position, in the color, size and font of its style.
 */
public class Text extends BillBoard {
    /**
     * Blank pixels on every side of the text. They are included in the measured width and height
     * and used as the drawing offset.
     */
    private static final int MARGIN = 2;

    /**
     * A text in a style: the key of a text texture. The size of the drawn text is measured once.
     */
    public static class TextInfo {
        public final String text;
        public final TextStyle style;
        private final int width;
        private final int height;

        TextInfo(String text, TextStyle style) {
            this.text = text;
            this.style = style;
            Paint paint = createPaint(style);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Example: text measuring 37.2 pixels becomes 38 + 2 * 2 = 42 pixels wide.
            this.width = (int) Math.ceil(paint.measureText(text)) + 2 * MARGIN;
            // Ascent is negative, so descent - ascent is the full line height; the margins are
            // then added.
            this.height = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * MARGIN;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TextInfo)) {
                return false;
            }
            TextInfo other = (TextInfo) obj;
            // Styles are compared by identity, matching the identity hash below, so two style
            // objects with equal settings still give different keys.
            return text.equals(other.text) && style == other.style;
        }

        @Override
        public int hashCode() {
            return text.hashCode() * 31 + System.identityHashCode(style);
        }
    }

    /**
     * Text state. The text info is set with the active style; the timestamp is when the text was
     * last styled after being hidden, which starts its fade-in.
     */
    public static class TextInternalState extends BillBoardInternalState {
        public volatile TextInfo textInfo;
        public volatile long timestamp;

        public TextInternalState(Point3D pos, double[] localFrameMatrix, float rotationDeg, Envelope envelope) {
            super(pos, localFrameMatrix, rotationDeg, envelope);
        }

        @Override
        public float getTextureWidth() {
            // Reads the volatile field once, so the null check and the size come from the same
            // object.
            TextInfo textInfo = this.textInfo;
            // Converts pixels to zoom-0 render units. The size is 0 while no style is active.
            return textInfo != null ? textInfo.width * BillBoardStyle.UNITS_PER_PIXEL : 0;
        }

        @Override
        public float getTextureHeight() {
            TextInfo textInfo = this.textInfo;
            return textInfo != null ? textInfo.height * BillBoardStyle.UNITS_PER_PIXEL : 0;
        }
    }

    private final String text;

    public Text(MapPos mapPos, Label label, String text, StyleSet<TextStyle> styleSet, Object userData) {
        super(label, mapPos, styleSet, userData);
        this.text = text;
    }

    @Override
    @SuppressWarnings("unchecked")
    public StyleSet<TextStyle> getStyleSet() {
        return (StyleSet<TextStyle>) styleSet;
    }

    @Override
    public TextInternalState getInternalState() {
        return (TextInternalState) internalState;
    }

    @Override
    protected void setInternalState(InternalState state) {
        TextInternalState oldState = getInternalState();
        if (oldState != null && state != null) {
            TextInternalState newState = (TextInternalState) state;
            // Keeps the measured text and the fade start across recomputed states; the parent
            // class then carries over visibility and zoom.
            newState.textInfo = oldState.textInfo;
            newState.timestamp = oldState.timestamp;
        }
        super.setInternalState(state);
    }

    @Override
    public synchronized void setActiveStyle(int zoom) {
        TextInternalState state = getInternalState();
        if (state == null) {
            return;
        }

        // When visible is false, no zoom style is looked up, and the text is handled as unstyled.
        TextStyle activeStyle = visible ? (TextStyle) styleSet.getZoomStyle(zoom) : null;
        if (activeStyle == null) {
            state.textInfo = null;
        } else if (state.textInfo == null || state.textInfo.style != activeStyle) {
            // The fade-in restarts only when the text goes from having no active style to having
            // one; switching between two styles keeps the running timestamp.
            if (state.activeStyle == null) {
                state.timestamp = System.currentTimeMillis();
            }
            // A new TextInfo measures the text again in the new style.
            state.textInfo = new TextInfo(text, activeStyle);
        }
        state.zoom = zoom;
        state.activeStyle = activeStyle;

        // As for markers, texts that may overlap are shown at once; the others wait for the culler.
        if (activeStyle == null) {
            state.visible = false;
        } else if (activeStyle.allowOverlap && baseElement == null) {
            state.visible = true;
        }
    }

    @Override
    public void calculateInternalState() {
        Projection projection = layer.getProjection();
        RenderProjection renderProjection = layer.getRenderProjection();

        if (baseElement != null) {
            // Refreshes the base element's render geometry together with the text's own position.
            baseElement.calculateInternalState(projection, renderProjection);
        }
        // mapPos may have been moved by updateInternalPlacement, so it is projected again on every
        // call.
        Point3D origin = renderProjection.project(projection.toInternal(mapPos));
        double[] matrix = renderProjection.getLocalFrameMatrix(origin);
        // The rotation is the angle last set through updateInternalPlacement; the envelope is the
        // single point of mapPos.
        setInternalState(new TextInternalState(origin, matrix, rotationAngle, getInternalEnvelope()));
    }

    @Override
    public Envelope getInternalEnvelope() {
        MapPos internalPos = layer.getProjection().toInternal(mapPos);
        return new Envelope(internalPos.x, internalPos.y);
    }

    /**
     * Draws a text in a style into a power-of-two bitmap. The texture size is in zoom-0 render
     * units.
     */
    public static TextureInfo createTextureInfo(String text, TextStyle style) {
        TextInfo textInfo = new TextInfo(text, style);
        Paint paint = createPaint(style);
        int textureWidth = Utils.upperPow2(textInfo.width);
        int textureHeight = Utils.upperPow2(textInfo.height);

        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The baseline sits at MARGIN minus the negative ascent, so the tops of the glyphs start
        // MARGIN pixels below the top edge of the bitmap.
        canvas.drawText(text, MARGIN, MARGIN - paint.getFontMetrics().ascent, paint);

        // Example: a 42-pixel-wide text in a 64-pixel bitmap gives u = 42 / 64 ≈ 0.656, so only
        // the drawn part is sampled.
        float u = (float) textInfo.width / textureWidth;
        float v = (float) textInfo.height / textureHeight;
        // Corners follow TextureInfo's order: lower-left (0, v), lower-right (u, v), upper-left
        // (0, 0), upper-right (u, 0). The top row of the bitmap is v = 0.
        float[] texCoords = { 0, v, u, v, 0, 0, u, 0 };
        // The quad takes the measured text size, not the bitmap size, so the unused padding of the
        // bitmap is never drawn.
        return new TextureInfo(bitmap, texCoords, textInfo.width * BillBoardStyle.UNITS_PER_PIXEL,
                textInfo.height * BillBoardStyle.UNITS_PER_PIXEL);
    }

    /**
     * Frees the bitmap of a texture made by {@link #createTextureInfo}, once it is uploaded.
     */
    public static void releaseTextureInfo(TextureInfo textureInfo) {
        // After recycle the bitmap can no longer be drawn from, so the TextureInfo is useful
        // afterwards only for its coordinates and size.
        textureInfo.bitmap.recycle();
    }

    private static Paint createPaint(TextStyle style) {
        Color color = style.color;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color components are fractions scaled to 0-255 and truncated, so 0.5 becomes 127.
        paint.setARGB((int) (color.a * 255), (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255));
        paint.setTextSize(style.size);
        paint.setTypeface(style.font);
        return paint;
    }

    @Override
    public String toString() {
        return "Text [text=" + text + ", mapPos=" + mapPos + "]";
    }
}
