/*
 * Draws a bitmap as a textured quad over the GL10 pipeline, keeping one texture that is rebuilt
 * only when a different Bitmap instance is passed. The constructor builds the quad once; draw
 * uploads the bitmap padded into a larger texture, sets texture coordinates covering just the
 * image, then scales and places the quad with identity projection, restoring both matrices
 * afterwards.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapDrawer {
	
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	
	private int textureId = -1;
    private Bitmap cachedBitmap;
	
	public BitmapDrawer() {
		// Corners in triangle-strip order spanning -1..1, so with identity matrices the quad fills
		// the viewport.
		float[] vertices = {
				-1.0f, -1.0f, 0f,
				  1.0f, -1.0f, 0f,
				-1.0f,  1.0f, 0f,
				  1.0f,  1.0f, 0f,
			};

		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * (Float.SIZE / 8));
		vbb.order(ByteOrder.nativeOrder());
		
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);  
	}
	
	public void draw(GL10 gl, Bitmap bitmap, float ux, float uy, float size, float ratio) {

		// Compared by identity, so a new Bitmap instance frees the old texture and forces a
		// rebuild.
		if (cachedBitmap != bitmap) {
			if (textureId != -1) {
				GLUtils.deleteTexture(gl, textureId);
				textureId = -1;
			}
		}
		if (textureId == -1) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int tw = Utils.upperPow2(w);
			int th = Utils.upperPow2(h);

			Bitmap pow2Bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
			pow2Bitmap.setDensity(bitmap.getDensity());
			Canvas c = new Canvas(pow2Bitmap);
			c.drawBitmap(bitmap, 0, 0, null);
			textureId = GLUtils.buildMipmaps(gl, pow2Bitmap);
			pow2Bitmap.recycle();

			// Example: a 300x200 bitmap in a 512x256 texture gives uMax 0.586 and vMax 0.781.
			float vMax = (float)h/th;
			float uMax = (float)w/tw;
			
            // Top vertices take v=0, the bitmap's top row, so the image is upright, and
            // coordinates stop at uMax/vMax to leave out the padding.
            float[] texCoords = {
					 0, vMax,
					 uMax, vMax,
					 0, 0,
					 uMax, 0
				};

			ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * (Float.SIZE / 8));
			tbb.order(ByteOrder.nativeOrder());
			
			texCoordBuffer = tbb.asFloatBuffer();
			texCoordBuffer.put(texCoords);
			texCoordBuffer.position(0);  
			cachedBitmap = bitmap;

		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	    gl.glDisable(GL10.GL_DEPTH_TEST);
	    gl.glDepthMask(false);
	    gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
        // A source factor of one expects colors already multiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix();
	    gl.glLoadIdentity();
	    
		// Example: size 0.5, a 200x100 bitmap, ratio 2 gives x = 0.5/200*0.5*200 = 0.25 and y =
		// 0.5/200*1*100 = 0.25; ux or uy of 1 then puts the quad's right or top edge on the
		// viewport edge.
		float scaleandaspectx = size / Math.max(bitmap.getWidth(), bitmap.getHeight())
				* Math.min(1f / ratio, 1f) * bitmap.getWidth();
		float scaleandaspecty = size / Math.max(bitmap.getWidth(), bitmap.getHeight())
				* Math.min(ratio, 1f) * bitmap.getHeight();
		gl.glTranslatef((1.0f - scaleandaspectx) * ux, 
				(1.0f - scaleandaspecty) * uy, 0f);
		gl.glScalef(scaleandaspectx, scaleandaspecty, 1f);
	    // Identity projection keeps the quad in clip space whatever the camera is.
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glPushMatrix();
	    gl.glLoadIdentity();

	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

	    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	    
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glPopMatrix();
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPopMatrix();
	    gl.glDepthMask(true);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	}
	
}
