/*
 * Draws the visible texts of a text layer as textured billboards, keeping one GL texture per
 * distinct text info. update needs a GL context and rebuilds the map from text info to texture on
 * each call. It reuses textures from the previous call, builds at most 4 new ones, deletes those
 * no longer referenced and stores the list that draw later walks. draw renders only texts whose
 * texture exists, so a text whose texture was deferred appears after a later update. release
 * deletes every texture held after the last update.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;
import com.renvinor.components.Point3D;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.style.Style;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.TextLayer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextLayerRenderer extends BillBoardRenderer {
	/**
	 * Scratch matrix that prepareBillBoard fills for one text at a time in draw, before it is
	 * multiplied onto the GL matrix.
	 */
	private final float[] matrix = new float[16];

	/**
	 * GL texture name of a rendered text, paired with the texture coordinates handed to
	 * drawTexturedQuad.
	 */
	private static class TextureEntry {
		int textureId;
		FloatBuffer texCoords;

		TextureEntry(int textureId, FloatBuffer texCoords) {
			this.textureId = textureId;
			this.texCoords = texCoords;
		}
	}

	private final TextLayer textLayer;

	private List<Text> visibleTexts = new ArrayList<Text>();
	/**
	 * textures holds the entries draw can use. nextTextures is empty between update calls and only
	 * holds the previous call's entries while update runs.
	 */
	private Map<Text.TextInfo, TextureEntry> textures = new HashMap<Text.TextInfo, TextureEntry>();
	private Map<Text.TextInfo, TextureEntry> nextTextures = new HashMap<Text.TextInfo, TextureEntry>();
	/**
	 * False after update while a text is still fading in or a new texture was deferred; true
	 * otherwise.
	 */
	private boolean ready = false;

	public TextLayerRenderer(final TextLayer vectorLayer, RenderProjection renderProjection) {
		super(renderProjection);
		this.textLayer = vectorLayer;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public boolean usesDepthBuffer() {
		return textLayer.isZOrdered();
	}

	@Override
	public void update(GL10 gl) {
		// Textures of the previous call are reused by text info. At most 4 new
		// textures are built per call, the rest are deferred to later calls.

		List<Text> texts = textLayer.isVisible() ? textLayer.getVisibleElements() : null;
		// A hidden layer or a null list counts as no texts, so the pass below deletes every
		// texture.
		if (texts == null) {
			texts = new ArrayList<Text>();
		}

		// Swap the maps: nextTextures now holds the previous call's entries, and textures (aliased
		// as oldTextures) is the empty map filled below, which draw reads afterwards.
		Map<Text.TextInfo, TextureEntry> oldTextures = nextTextures;
		nextTextures = textures;
		textures = oldTextures;
		ready = true;

		long time = System.currentTimeMillis();
		final boolean fading = textLayer.isTextFading();

		int count = 0;
		for (final Text text : texts) {
			final Style style = text.getInternalState().activeStyle;
			if (style == null || !text.getInternalState().visible) {
				continue;
			}

			// Draw uses the same 400 ms fade, so readiness is withheld until it ends; e.g.
			// timestamp 1000 and time 1300 leave ready false.
			if (fading && text.getInternalState().timestamp + 400L > time) {
				ready = false;
			}

			Text.TextInfo textInfo = text.getInternalState().textInfo;
			if (textInfo == null) {
				continue;
			}
			// Looks in the previous call's entries, so an unchanged text keeps its texture.
			TextureEntry textureEntry = nextTextures.get(textInfo);
			// A text with equal text info earlier in this call may already have built the texture.
			if (textureEntry == null) {
				textureEntry = oldTextures.get(textInfo);
			}
			if (textureEntry == null) {
				// At most 4 new textures per call. A text beyond that gets no entry now, draw
				// skips it, and ready reports false.
				if (count >= 4) {
					ready = false;
					continue;
				}

				TextureInfo texInfo = Text.createTextureInfo(textInfo.text, (TextStyle) style);
				int textureId = GLUtils.buildMipmaps(gl, texInfo.bitmap);

				// Clamping both axes keeps filtering at the label edges from pulling in texels
				// from the opposite edge. These settings apply to whichever texture is currently
				// bound to GL_TEXTURE_2D.
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

				textureEntry = new TextureEntry(textureId, texInfo.texCoordBuf);
				Text.releaseTextureInfo(texInfo);
				count++;
			}
			// Equal text infos share one entry and therefore one texture.
			oldTextures.put(textInfo, textureEntry);
		}

		/* delete old textures */
		for (Map.Entry<Text.TextInfo, TextureEntry> ent : nextTextures.entrySet()) {
			Text.TextInfo ti = ent.getKey();
			int textureId = ent.getValue().textureId;
			// A previous texture is deleted only if no text in this call reused it.
			if (!oldTextures.containsKey(ti)) {
				GLUtils.deleteTexture(gl, textureId);
			}
		}
		// Leaves nextTextures empty for the next swap.
		nextTextures.clear();
		// draw walks this whole list, including texts skipped here, and filters them again by
		// style, visibility and texture.
		visibleTexts = texts;
	}

	@Override
	public void release(GL10 gl) {
		// After update, textures holds every live texture, so deleting its entries frees them all.
		for (TextureEntry textureEntry : textures.values()) {
			GLUtils.deleteTexture(gl, textureEntry.textureId);
		}
		textures.clear();
		visibleTexts = new ArrayList<Text>();
	}

	@Override
	public void draw(GL10 gl, CameraState cameraState) {
		gl.glColor4f(1, 1, 1, 1);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// The caller's matrix is saved and each billboard starts from identity, so only the text's
		// own matrix places it; the outer pop restores the caller's matrix.
		gl.glPushMatrix();
		gl.glLoadIdentity();

		long time = System.currentTimeMillis();
		boolean fading = textLayer.isTextFading();

		for (final Text text : visibleTexts) {
			final TextStyle style = (TextStyle) text.getInternalState().activeStyle;
			if (style == null || !text.getInternalState().visible) {
				continue;
			}

			Text.TextInfo textInfo = text.getInternalState().textInfo;

			if (textInfo == null) {
				continue;
			}

			TextureEntry textureEntry = textures.get(textInfo);
			if (textureEntry == null) {
				continue;
			}

			boolean flipX = false;
			// For orientation 2, flipX is set when the camera heading differs from the text
			// rotation by more than 90 degrees either way. E.g. camera 200 and text 10 give (200 -
			// 10 + 360) % 360 = 190, so flipX is true.
			if (style.orientation == 2) {
				float diffAzimuth = (cameraState.rotationDeg - text.getInternalState().rotationDeg + 360) % 360;
				if (diffAzimuth > 90 && diffAzimuth < 270) {
					flipX = true;
				}
			}

			// Texts for which prepareBillBoard returns false are not drawn.
			if (!prepareBillBoard(text, style, cameraState, flipX, matrix)) {
				continue;
			}

			gl.glPushMatrix();
			gl.glMultMatrixf(matrix, 0);

			if (fading) {
				// Fade-in over 400 ms: 200 ms after the timestamp alpha is 0.5, and from 400 ms on
				// it stays 1. All four color components are scaled, not only alpha.
				float alpha = Math.min(1, (time - text.getInternalState().timestamp) / 400.0f);
				gl.glColor4f(alpha, alpha, alpha, alpha);
			}

			GLUtils.drawTexturedQuad(gl, textureEntry.textureId, textureEntry.texCoords);
			gl.glPopMatrix();
		}
		gl.glPopMatrix();
		// Reset to opaque white so the last text's fade color does not carry over to later
		// drawing.
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void drawPicking(GL10 gl, CameraState state, PickBuffer pickBuffer) {
	}

	@Override
	public Point3D getPosition(VectorElement element, CameraState cameraState, Point3D out) {
		// For a text, the stored position is returned and out is left untouched; any other element
		// gets out back unchanged.
		if (element instanceof Text) {
			return ((Text) element).getInternalState().pos;
		}
		return out;
	}

}
