/*
 * Mutable quaternion with public w, x, y, z, used for rotations. It converts from an axis and
 * angle or from three axis vectors, and to a 3x3 or 4x4 matrix. Apart from dot, getYaw and
 * toMatrix, each method writes its result into this instance, so callers copy with copyFrom when
 * they still need the old value. Vector3.rotate reads the fields directly.
 */
package app.screens;

public class Quaternion {
   
   public Quaternion(float w, float x, float y, float z) {
      this.w = w;
      this.x = x;
      this.y = y;
      this.z = z;
   }
   
   /**
    * Interpolates from this (t = 0) toward to (t = 1) and stores the result in this. to is also
    * changed: it is negated when the dot product is negative so the shorter arc is taken, and then
    * it is scaled by its weight.
    */
   public Quaternion slerp(Quaternion to, float t) {
      float cosom = dot(to);
      
      if (cosom < 0) {
         to.scale(-1);
         cosom  = -cosom;
      }
       
      float sclp, sclq;
      
      float w = (float) Math.acos(cosom);
      
      float sinom  = (float) Math.sin(w);
      
      // Near zero angle, sin(w) is too small to divide by, so linear weights are used instead; t =
      // 0.25 gives 0.75 and 0.25.
      if (sinom > 0.001f) {
         sclp  = (float) Math.sin((1-t)*w)/sinom;
         sclq  = (float) Math.sin(t*w)/sinom;
      }
      else {
         sclp= 1 - t;
         sclq= t;
      }
      
      this.scale(sclp);
      to.scale(sclq);
      this.add(to);
      
      return this;
   }
   
   public void add(Quaternion other) {
      this.w += other.w;
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }
   
   public float dot(Quaternion other) {
      return this.w*other.w + this.x*other.x +	this.y*other.y + this.z*other.z;
   }
   
   public float getYaw() {
      // For the identity (1, 0, 0, 0), test is 0 and the result is atan2(0, 1) = 0; results are in
      // radians.
      float test = w*x + y*z;
      return (float) Math.atan2(2.0f * test, 1.0f - 2.0f * (x*x + y*y));
   }
   
   public void toMatrix(float[] matrix) {
      
      float xx = x * x;
      float xy = x * y * 2.0f;
      float xz = x * z * 2.0f;
      float xw = x * w * 2.0f;
      float yy = y * y;
      float yz = y * z * 2.0f;
      float yw = y * w * 2.0f;
      float zz = z * z;
      float zw = z * w * 2.0f;
      
      // Exactly 9 elements gets a row-major 3x3 matrix. Any other length is filled as a 4x4 and
      // needs at least 16 elements, or the writes throw.
      if (matrix.length == 9) {
         // The diagonal uses w² with the squared terms, which gives the rotation matrix only for a
         // unit quaternion; any other norm scales every rotation entry by the squared norm.
         matrix[0] = w*w + xx - yy - zz;
         matrix[1] = xy - zw;
         matrix[2] = xz + yw;
         
         matrix[3] = xy + zw;
         matrix[4] = w*w - xx + yy - zz;
         matrix[5] = yz - xw;
         
         matrix[6] = xz - yw;
         matrix[7] = yz + xw;
         matrix[8] = w*w - xx - yy + zz;
      }
      else {
         matrix[ 0] = w*w + xx - yy - zz;
         matrix[ 1] = xy - zw;
         matrix[ 2] = xz + yw;
         matrix[ 3] = 0;
         
         matrix[ 4] = xy + zw;
         matrix[ 5] = w*w - xx + yy - zz;
         matrix[ 6] = yz - xw;
         matrix[ 7] = 0;
         
         matrix[ 8] = xz - yw;
         matrix[ 9] = yz + xw;
         matrix[10] = w*w - xx - yy + zz;
         matrix[11] = 0;
         
         matrix[12] = 0;
         matrix[13] = 0;
         matrix[14] = 0;
         matrix[15] = 1;
      }
   }
   
   public void multiply(Quaternion q2) {
      // p * q
      float w2 = w * q2.w - x * q2.x - y * q2.y - z * q2.z;
      float x2 = w * q2.x + x * q2.w + y * q2.z - z * q2.y;
      float y2 = w * q2.y + y * q2.w + z * q2.x - x * q2.z;
      float z2 = w * q2.z + z * q2.w + x * q2.y - y * q2.x;
      w = w2;
      x = x2;
      y = y2;
      z = z2;
   }
   
   public void premultiply(Quaternion q2) {
      // q * p
      float w2 = q2.w * w - q2.x * x - q2.y * y - q2.z * z;
      float x2 = q2.w * x + q2.x * w + q2.y * z - q2.z * y;
      float y2 = q2.w * y + q2.y * w + q2.z * x - q2.x * z;
      float z2 = q2.w * z + q2.z * w + q2.x * y - q2.y * x;
      w = w2;
      x = x2;
      y = y2;
      z = z2;
   }
   
   public void scale(float scale) {
      this.w *= scale;
      this.x *= scale;
      this.y *= scale;
      this.z *= scale;
   }
   
   public void set(float w, float x, float y, float z) {
      this.w = w; this.x = x; this.y = y; this.z = z;
   }
   
   public void copyFrom(Quaternion other) {
      w = other.w; x = other.x; y = other.y; z = other.z; 
   }
   
   /**
    * The angle is in radians, as Math.sin and Math.cos take it, and a unit axis gives a unit
    * quaternion. For example, π about (0, 0, 1) gives w = 0 and z = 1.
    */
   public void setAxisAngle(float angle, float ax, float ay, float az) {
      float aa = angle / 2.0f;
      float as = (float) Math.sin(aa);
      w = (float) Math.cos(aa);
      x = ax * as;
      y = ay * as;
      z = az * as;
   }
   
   public void setAxisAngleVector(float angle, Vector3 axis) {
	   float aa = angle / 2.0f;
	   float ax = axis.x, ay = axis.y, az = axis.z;
	   float as = (float) Math.sin(aa);
	   w = (float) Math.cos(aa);
	   x = ax * as;
	   y = ay * as;
	   z = az * as;
   }

	/**
	 * Reads the three vectors as the columns of a rotation matrix. The branch is picked by the
	 * trace or the largest diagonal entry, which keeps the root away from zero before dividing by
	 * it. Identity axes give sum 3, root 2, w = 1 and x = y = z = 0.
	 */
	public void setFromAxes(Vector3 xaxis, Vector3 yaxis, Vector3 zaxis) {

		float w, x, y, z;
		float xx = xaxis.x;
		float yy = yaxis.y;
		float zz = zaxis.z;
		float sum = xx + yy + zz;
		if (sum >= 0f) {
			float root = (float)Math.sqrt(sum + 1f);
			float biroot = 0.5f / root;
			x = (zaxis.y - yaxis.z) * biroot;
			y = (xaxis.z - zaxis.x) * biroot;
			z = (yaxis.x - xaxis.y) * biroot;
			w = 0.5f * root;
		}
		else if ((xx > yy) && (xx > zz)) {
			float root = (float)Math.sqrt(xx + 1f - yy - zz);
			float biroot = 0.5f / root;
			x = 0.5f * root;
			y = (yaxis.x + xaxis.y) * biroot;
			z = (xaxis.z + zaxis.x) * biroot;
			w = (zaxis.y - yaxis.z) * biroot;
		}
		else if (yy > zz) {
			float root = (float)Math.sqrt(yy + 1f - xx - zz);
			float biroot = 0.5f / root;
			x = (yaxis.x + xaxis.y) * biroot;
			y = 0.5f * root;
			z = (zaxis.y + yaxis.z) * biroot;
			w = (xaxis.z - zaxis.x) * biroot;
		}
		else {
			float root = (float)Math.sqrt(zz + 1f - xx - yy);
			float biroot = 0.5f / root;
			x = (xaxis.z + zaxis.x) * biroot;
			y = (zaxis.y + yaxis.z) * biroot;
			z = 0.5f * root;
			w = (yaxis.x - xaxis.y) * biroot;
		}
		set(w, x, y, z);
	}

    public void setIdentity() {
    	set(1f, 0f, 0f, 0f);
    }
   
   public float w;
   public float x;
   public float y;
   public float z;
   
}
