/*
 * Mutable 3D vector with public x, y, z. Its operations change this vector and return it for
 * chaining, and rotate applies a Quaternion.
 */
package app.screens;

public class Vector3 {

	private static float EPSILON = 0.000001f;

	public final Vector3 cross(Vector3 rhs) {
		float lhsX = this.x, lhsY = this.y, lhsZ = this.z;
		// The lhs copies keep the original x, y and z for the later lines after x is overwritten;
		// (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
		this.x = lhsY * rhs.z - rhs.y * lhsZ;
		this.y = lhsZ * rhs.x - rhs.z * lhsX;
		this.z = lhsX * rhs.y - lhsY * rhs.x;
		return this;
	}

	public final float length() {
		float x = this.x, y = this.y, z = this.z;
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	public final Vector3 scale(float scale) {
		this.x *= scale;
		this.y *= scale;
		this.z *= scale;
		return this;
	}

	public final Vector3 normalize() {
	      float x = this.x, y = this.y, z = this.z;
	      float norm = (float)Math.sqrt(x * x + y * y + z * z);
	      // A vector no longer than EPSILON is left as it is, so a zero vector stays zero instead
	      // of being divided by zero.
	      if (norm > EPSILON) {
	          this.x /= norm;
	          this.y /= norm;
	          this.z /= norm;
	      }
	      return this;
	}

	public final Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public final Vector3 copyFrom(Vector3 from) {
		this.x = from.x;
		this.y = from.y;
		this.z = from.z;
		return this;
	}

	public final Vector3 rotate(Quaternion rotation) {

		float x = this.x, y = this.y;
		float qw = rotation.w, qx = rotation.x, qy = rotation.y, qz = rotation.z;
		float ww = qw*qw;
		float wx = qw*qx*2f;
		float wy = qw*qy*2f;
		float wz = qw*qz*2f;
		float xx = qx*qx;
		float xy = qx*qy*2f;
		float xz = qx*qz*2f;
		float yy = qy*qy;
		float yz = qy*qz*2f;
		float zz = qz*qz;
		float z = this.z;
		// Applies, row by row, the same rotation matrix that Quaternion.toMatrix writes. x, y and
		// z are read into locals first so every row uses the original components.
		this.x = (ww + xx - yy - zz)*x + (xy - wz)*y + (xz + wy)*z;
		float wwMinusXx = ww - xx;
		this.y = (xy + wz)*x + (wwMinusXx + yy - zz)*y + (yz - wx)*z;
		this.z = x*(xz - wy) + y*(yz + wx) + z*(wwMinusXx - yy + zz);
		return this;
	}
   
   public float x, y, z;
   
   public Vector3() {}
   public Vector3(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
