package com.renvinor.renderers.quadtree;

import com.renvinor.geometry.VectorElement;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.IntHashMap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Maintains picking controls.
 * You typically do not need to use this class yourself.
 */
public class PickBuffer {
	/**
	 * Interface for vector element picking handlers
	 */
	public interface PickHandler {
		/**
		 * Called to render geometry for picking
		 * @param gl OpenGL graphics context
		 */
		void draw(GL10 gl);

		/**
		 * Called to decode element
		 * @param color color bytes retrieved from the frame buffer, size 4
		 * @return decoded element
		 */
		VectorElement decode(byte[] color);
	}
	
	/**
	 * Next id to hand out. Each id is also the index of its entry in elements.
	 */
	private int nextId;

	private List<VectorElement> elements;

	private IntHashMap<PickHandler> handlers;

	/**
	 * Create a new picking buffer
	 */
	public PickBuffer() {
		this.nextId = 0;
		this.elements = new ArrayList<VectorElement>();
		this.handlers = new IntHashMap<PickHandler>();
	}

	/**
	 * Clear the buffer.
	 * This method clears the elements added to picking buffer earlier.
	 * @param gl OpenGL graphics context
	 */
	public void clear(GL10 gl) {
		// Color and depth are both cleared so earlier frame content cannot decode as an id.
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		this.nextId = 0;
		this.elements.clear();
		this.handlers.clear();
	}

	/**
	 * Add new element to picking framebuffer
	 * @param element element to add
	 * @return assigned color id
	 */
	public int add(VectorElement element) {
		this.elements.add(element);
		return this.nextId++;
	}

	/**
	 * Add new element handler that decodes the picked element itself.
	 * The assigned color is set as the current OpenGL color.
	 * @param gl OpenGL graphics context
	 * @param handler handler to add
	 * @return assigned color id
	 */
	public int addHandler(GL10 gl, PickHandler handler) {
		// Set as the current GL color so the handler geometry drawn next carries this id.
		float[] color = ColorUtils.encodeIntAsFloatColor(this.nextId);
		gl.glColor4f(color[0], color[1], color[2], 1.0f);
		// Placeholder keeps element indexes in step with ids, so the size check in pick also
		// covers handler ids.
		this.elements.add(null);
		this.handlers.put(this.nextId, handler);
		return this.nextId++;
	}

	/**
	 * Pick an element from given coordinates.
	 * This will do actual reading from framebuffer. You must call appropriate picking methods first, otherwise the picking buffer is empty
	 * and this method will return null.
	 * You must clear current OpenGL framebuffer manually after the call is done.
	 * @param gl OpenGL graphics context
	 * @param x x coordinate for picking, 0-based index from lower left corner
	 * @param y y coordinate for picking, 0-based index from lower left corner
	 * @return either {@link VectorElement} element or null, if nothing was selected.
	 */
	public VectorElement pick(GL10 gl, int x, int y) {
		// glReadPixels needs a direct buffer that it can write into as native memory.
		ByteBuffer buffer = ByteBuffer.allocateDirect(4); // rgba
		buffer.order(ByteOrder.nativeOrder());
		gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		byte[] color = new byte[4];
		buffer.get(color);
		int id = ColorUtils.decodeIntFromColor(color);
		// Any id not handed out since the last clear returns null.
		if (id >= elements.size()) {
			return null;
		}
		PickHandler handler = handlers.get(id);
		if (handler != null) {
			// The handler path clears the buffer, which also drops all ids and handlers, then
			// redraws only the handler's geometry and reads the same pixel again.
			clear(gl);
			handler.draw(gl);
			((Buffer) buffer).position(0);
			gl.glReadPixels(x, y, 1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
			buffer.get(color);
			return handler.decode(color);
		}
		else {
			return elements.get(id);
		}
	}
}
