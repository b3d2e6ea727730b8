/*
 * Three-component double vector whose public fields are changed in place. The arithmetic methods
 * write into this instance and return it, so calls can be chained, and all of them are marked
 * deprecated. Equality compares the three doubles exactly with no tolerance, and the hash is
 * computed from the string form.
 */
package com.renvinor.components;

/**
 * Vector where values can be modified
 */
public class MutableVector {
	public double x;
	public double y;
	public double z;
	
	public MutableVector() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	public MutableVector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Reads only the first three elements, so the array must have at least three entries.
	 */
	public MutableVector(double v[]) {
		this.x = v[0];
		this.y = v[1];
		this.z = v[2];
	}
	
	public MutableVector(Vector vector) {
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}
	
	public MutableVector(MutableVector vector) {
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}
	
	/**
	 * The two-argument form leaves z unchanged.
	 */
	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	public void setCoords(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void setCoords(Vector vector) {
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}
	
	public void setCoords(MutableVector vector) {
		this.x = vector.x;
		this.y = vector.y;
		this.z = vector.z;
	}
	
	/**
	 * Note: the result is placed into this vector, not into vector passed as the parameter
	 * @param v1
	 * @param v2
	 * @return result of cross product
	 */
	@Deprecated
	public MutableVector crossProduct(MutableVector v1, MutableVector v2) {
		// Read all components first, so this vector may also be one of the arguments
		double y1 = v1.y;
		double z2 = v2.z;
		double z1 = v1.z;
		double y2 = v2.y;
		double x2 = v2.x;
		double x1 = v1.x;
		// Standard cross product: (1,0,0) crossed with (0,1,0) gives (0,0,1).
		this.x = y1 * z2 - z1 * y2;
		this.y = z1 * x2 - x1 * z2;
		this.z = x1 * y2 - y1 * x2;
		
		return this;
	}
	
	@Deprecated
	public MutableVector multiply(double d) {
		this.x = this.x * d;
		this.y = this.y * d;
		this.z = this.z * d;
		
		return this;
	}
	
	@Deprecated
	public MutableVector add(MutableVector v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		
		return this;
	}
	
	@Deprecated
	public MutableVector subtract(MutableVector v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		
		return this;
	}

	@Deprecated
	public double getLength2D() {
		// Ignores z, so (3,4,7) has 2D length 5.
		return Math.sqrt(x * x + y * y);
	}
	
	@Deprecated
	public double getLength3D() {
		return Math.sqrt(x * x + y * y + z * z);
	}
	
	@Deprecated
	public double normalize2D() {
		// A zero-length vector divides 0 by 0 and leaves NaN components; the returned value is the
		// length before scaling.
		double length = getLength2D();
		this.x /= length;
		this.y /= length;
		
		return length;
	}
	
	@Deprecated
	public double normalize3D() {
		// Returns the original length; (0,3,4) becomes (0,0.6,0.8) and returns 5.
		double length = getLength3D();
		this.x /= length;
		this.y /= length;
		this.z /= length;
		
		return length;
	}
	
	@Deprecated
	public static double dotProduct(MutableVector v1, MutableVector v2) {
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}
	
	/**
	 * Returns a new array on each call, so writing to it does not change the vector.
	 */
	public double[] toArray() {
		double[] array = new double[3];
		array[0] = this.x;
		array[1] = this.y;
		array[2] = this.z;
		
		return array;
	}
	
	@Override
	public String toString() {
		return "MutableVector [x=" + x + ", y=" + y + ", z=" + z + "]";
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the text produced by toString.
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass is never equal to a plain MutableVector.
		if (getClass() != object.getClass()) {
			return false;
		}
		MutableVector v = (MutableVector)object;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}
}
