/*
 * Builds a mesh from plain arrays or by walking an XML pull parser over a mesh document, copies
 * the data into direct buffers and draws it through OpenGL ES fixed-function client arrays. The
 * XML path depends on tag order: geometry or sharedgeometry sets vertexCount, a later vertexbuffer
 * tag allocates one array per declared attribute, and then position, normal, colour_diffuse,
 * texcoord and face tags fill those arrays one after another. Both constructors end in
 * initBuffers, and draw reads only the buffers it creates.
 */
package com.syvafen.arcompass;

import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MeshModel {

	/**
	 * The colour, normal and texture buffers stay null when the mesh has no such attribute, and
	 * draw checks each for null before using it.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private FloatBuffer normalBuffer;
	private FloatBuffer texCoordBuffer;
	private ShortBuffer indexBuffer;

	/**
	 * Package-visible so it can be changed from outside the class. Only indexCount indices are
	 * drawn, so a different mode still consumes the same index list.
	 */
	int primitiveMode = GL10.GL_TRIANGLES;

	/**
	 * Set to three times the faces count while parsing, then replaced by the index array's length
	 * in initBuffers. The second value is the one glDrawElements uses.
	 */
	private int indexCount = 0;

	/**
	 * Only sizes the parse arrays. It stays 0 when the array constructor is used.
	 */
	private int vertexCount = 0;


	public MeshModel(float[] vertices, float[] colors, float[] normals,
			float[] textureCoords, short[] indices) {
		initBuffers(vertices, colors, normals, textureCoords, indices);
	}


	/**
	 * The scale factor multiplies positions only. Normals are stored as read.
	 */
	public MeshModel(XmlResourceParser xml, float scale) {
		int eventType = -1;

		float[] vertices = null;
		float[] colors = null;
		float[] normals = null;
		float[] textureCoords = null;
		short[] indices = null;

		int vertexIndex = 0;
		int normalIndex = 0;
		int colorIndex = 0;
		int indexIndex = 0;
		int textureIndex = 0;

		//Parse the file XML tree, stop parsing if there is an error
		try {
			eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = xml.getName();
						if (name.equals("faces")) {
							// Each face has three indices, so count="12" gives a 36-element short
							// array.
							indexCount = xml.getAttributeIntValue(null, "count", 0) * 3;
							indices = new short[indexCount];
						} else if (name.equals("geometry") || name.equals("sharedgeometry")) {
							// The arrays allocated at vertexbuffer tags take their size from this
							// value, so this tag must come before them.
							vertexCount = xml.getAttributeIntValue(null, "vertexcount", 0);
						} else if (name.equals("vertexbuffer")) {
							// With vertexcount="8" this allocates 24 position floats, 24 normal
							// floats, 32 colour floats and 16 texture floats. Texture coordinates
							// are allocated only when texture_coords is exactly 1.
							if (xml.getAttributeBooleanValue(null, "positions", false)) {
								vertices = new float[vertexCount * 3];
							}
							if (xml.getAttributeBooleanValue(null, "normals", false)) {
								normals = new float[vertexCount * 3];
							}
							if (xml.getAttributeBooleanValue(null, "colours_diffuse", false)) {
								colors = new float[vertexCount * 4];
							}
							if (xml.getAttributeIntValue(null, "texture_coords", 0) == 1) {
								textureCoords = new float[vertexCount * 2];
							}
						} else if (name.equals("position")) {
							float x = xml.getAttributeFloatValue(null, "x", 0f);
							float y = xml.getAttributeFloatValue(null, "y", 0f);
							float z = xml.getAttributeFloatValue(null, "z", 0f);
							//Will be null if vertexbuffer doesnt include positions
							if (vertices != null) {
								vertices[vertexIndex++] = x * scale;
								vertices[vertexIndex++] = y * scale;
								vertices[vertexIndex++] = z * scale;
							}
						} else if (name.equals("normal")) {
							float x = xml.getAttributeFloatValue(null, "x", 0f);
							float y = xml.getAttributeFloatValue(null, "y", 0f);
							float z = xml.getAttributeFloatValue(null, "z", 0f);
							//Will be null if vertexbuffer doesnt include normals
							if (normals != null) {
								normals[normalIndex++] = x;
								normals[normalIndex++] = y;
								normals[normalIndex++] = z;
							}
						} else if (name.equals("face")) {
							// The cast keeps the low 16 bits. An index of 40000 is stored as
							// -25536, which has the same bits that GL_UNSIGNED_SHORT reads back as
							// 40000.
							short v1 = (short)xml.getAttributeIntValue(null, "v1", 0);
							short v2 = (short)xml.getAttributeIntValue(null, "v2", 0);
							short v3 = (short)xml.getAttributeIntValue(null, "v3", 0);
							if (indices != null) {
								indices[indexIndex++] = v1;
								indices[indexIndex++] = v2;
								indices[indexIndex++] = v3;
							}
						} else if (name.equals("colour_diffuse")) {
							// The value is space-separated, like "1 0 0" or "1 0 0 0.5". With
							// three parts, reading rgba[3] throws, the exception is caught, and
							// alpha stays 1.
							String[] rgba = xml.getAttributeValue(null, "value").split(" ");
							colors[colorIndex++] = Float.parseFloat(rgba[0]);
							colors[colorIndex++] = Float.parseFloat(rgba[1]);
							colors[colorIndex++] = Float.parseFloat(rgba[2]);
							float alpha = 1;
							try {
								alpha = Float.parseFloat(rgba[3]);
							} catch (Exception e) { // If alpha not used :/
							}
							colors[colorIndex++] = alpha;
						} else if (name.equals("texcoord")) {
							float u = xml.getAttributeFloatValue(null, "u", 0);
							float v = xml.getAttributeFloatValue(null, "v", 0);
							// Will be null unless the vertexbuffer has texture_coords="1". Stops
							// once two more floats would not fit, so extra texcoord tags are ignored.
							if (textureCoords != null && textureIndex+1 < textureCoords.length) {
								textureCoords[textureIndex++] = u;
								textureCoords[textureIndex++] = v;
							}
						}
					break;
				}
				// Advance before rereading the event type, or the loop would stay on the same tag.
				xml.next();
				eventType = xml.getEventType();
			}
			xml.close();
		// Resource file could not be read
		} catch (IOException e) {
			Log.e("TAG", "Unable to read resource file");
			e.printStackTrace();
		} 
		//.getEventType or .next failed
		catch (XmlPullParserException e) {
			Log.e("TAG", "Failure of .getEventType or .next, probably bad file format");
			e.toString();
		}

		//Fill vertextBuffer etc with the values populated in try
		initBuffers(vertices, colors, normals, textureCoords, indices);
	}

	//Set buffers with arrays of vertices etc, given during object creation
	private void initBuffers(float[] vertices, float[] colors, float[] normals,
			float[] textureCoords, short[] indices) {

		// Positions and indices are converted in every case. The other attributes are converted
		// only when they were present.
		vertexBuffer	= toFloatBuffer(vertices);
		colorBuffer		= (colors != null ? toFloatBuffer(colors) : null);
		normalBuffer	= (normals != null ? toFloatBuffer(normals) : null);
		texCoordBuffer	= (textureCoords != null ? toFloatBuffer(textureCoords) : null);
		indexBuffer		= toShortBuffer(indices);

		indexCount		= indices.length;
	}

	//Convert float array to a buffer
	private FloatBuffer toFloatBuffer(float[] a) {
		// Four bytes per float. Native byte order is needed because GL reads the raw memory.
		// Resetting the position to 0 makes GL read from the start, since put leaves it at the
		// end.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(a.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer buf = byteBuf.asFloatBuffer();
		buf.put(a);
		buf.position(0);
		return buf;
	}

	//Convert short array to a buffer
	private ShortBuffer toShortBuffer(short[] a) {
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(a.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		ShortBuffer buf = byteBuf.asShortBuffer();
		buf.put(a);
		buf.position(0);
		return buf;
	}

	/**
	 * useColors lets the caller skip per-vertex colours even when the mesh has them. Every client
	 * array state is set on each call, so arrays enabled by an earlier draw are turned off when
	 * this mesh lacks them.
	 */
	public void draw(GL10 gl, boolean useColors) {
		// Enabled the vertices buffer for writing and to be used during
		// rendering.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (useColors && colorBuffer != null) {
			// Enable the color array when colors are used.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}

		if (normalBuffer != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		} else {
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}

		if (texCoordBuffer != null) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		} else {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		// A stride of 0 means tightly packed data: 3 floats per vertex, 4 per colour and 2 per
		// texture coordinate, matching the allocation sizes.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (useColors && colorBuffer != null) {
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		}
		if (normalBuffer != null) {
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		}
		if (texCoordBuffer != null) {
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		}
		// Draws indexCount indices read as unsigned shorts from the start of the index buffer.
		gl.glDrawElements(primitiveMode, indexCount, GL10.GL_UNSIGNED_SHORT,
				indexBuffer);
	}
}
