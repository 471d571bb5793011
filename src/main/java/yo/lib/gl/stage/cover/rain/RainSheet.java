/*
 * Draws falling rain as a field of textured quads with OpenGL ES 2.0; the motion is computed in a
 * shader from per-vertex data and one time uniform. Setters for size, density, enablement and
 * visibility invalidate a deferred validate action. When that action runs while the sheet is
 * enabled and visible, totalUpdateVertices() rebuilds the vertex and index buffers, but only if
 * they were cleared. Each frame doRender() rotates the sheet to the wind angle, advances the
 * animation clock unless paused, and passes time times speed to the shader. Rendering is skipped
 * until the buffers exist.
 */
package yo.lib.gl.stage.cover.rain;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.Log2;
import rs.lib.mp.ContextHolder;
import app.gfx.GlDisplayObject;
import app.texture.Texture;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.action.ValidateAction;
import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.display.Point;

/**
 * Using OpenGL to draw rain
 */
public class RainSheet extends GlDisplayObject {
	/**
	 * Screen density relative to 160 dpi; it scales drop size and speed and divides the particle
	 * count by its square.
	 */
	private float myDpiScale;
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	/**
	 * Side of the square particle field, the diagonal of the size given to setSize(); zero means
	 * no geometry is built.
	 */
	private int myLength = 0;
	private float myDensity = 1f;
	private float myWindSpeedMs = 0;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	/**
	 * Animation clock in time-scaled milliseconds, advanced only while playing.
	 */
	private long myTime = 0;
	private long myPrevTime = 0;
	/**
	 * Subtracted from time * speed so that a speed change does not make the drops jump; see
	 * doRender().
	 */
	private float myXCorrection = 0;
	private float myLastSpeedPps = 0;
	/**
	 * Runs deferred through myValidateAction and skips the rebuild while the sheet is disabled or
	 * hidden. Enabling or showing invalidates again, so the rebuild is retried.
	 */
	private final Runnable validate = new Runnable() {

		@Override
		public void run() {
			if (myIsEnabled && isVisible()) {
				totalUpdateVertices();
			}
		}
	};
	private ValidateAction myValidateAction = new ValidateAction(validate, "RainSheet");
	/**
	 * PIXELS_PER_METER and DROP_SPEED (in the same units as the wind speed in m/s) turn wind and
	 * fall speed into pixels. VERTEX_LENGTH is the float count per vertex used by
	 * totalUpdateVertices().
	 */
	private static final float PIXELS_PER_METER = 70;
	private static final float DROP_SPEED = 13;
	private static final int VERTEX_LENGTH = 8;
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int PARTICLE_WIDTH = 5;
	private static final int PARTICLE_HEIGHT = 70;
	private static final int PARTICLE_TILE_COUNT = 1;
	private final Texture myTexture;
	
	public RainSheet(Texture texture) {
		myTexture = texture;
		// Example: 320 dpi gives a scale of 2.
		myDpiScale = ScreenInfo.getDpi()/160f;
	}

	private void createProgramAndUpload() {
		shader = renderer.getTextureRegistry().load(ContextHolder.INSTANCE.getContext(), renderer, "shaders/rain_sheet.glsl", Collections.emptySet());
	}

	private void invalidate() {
		myValidateAction.invalidate();
	}

	/**
	 * Clearing the buffers is what lets totalUpdateVertices() rebuild; invalidate() alone only
	 * reruns validation, which returns early while the buffers exist.
	 */
	private void invalidateBuffers() {
		myVertexBuffer = null;
		myIndexBuffer = null;
		myValidateAction.invalidate();
	}

	@Override
	protected void doDispose() {
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		super.doDispose();
	}
	
	/**
	 * Starts the frame clock at init, so the first rendered frame gets a small delta, then loads
	 * the shader and requests a buffer build.
	 */
	@Override
	public void doInit() {
		myPrevTime = (long)((double)System.currentTimeMillis() / Log2.timeScale);
		createProgramAndUpload();
		invalidateBuffers();
	}

	/**
	 * Stop or start animation
	 */
	public void setPlay(boolean b) {
		// Pausing only freezes the clock in doRender(); the geometry is left untouched.
		if (myIsPlay == b) return;
		myIsPlay = b;
	}

	public void setDensity(float density) {
		if (myDensity == density) return;
		myDensity = density;
		invalidateBuffers();
	}

	public void setSize(int x, int y) {
		// Example: 300 x 400 gives 500; a new size with the same diagonal keeps the current
		// buffers.
		int newLength  = (int)Math.sqrt(x*x + y*y);
		if (myLength == newLength) return;
		myLength = newLength;
		invalidateBuffers();
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}
	
	public void setEnabled(boolean b) {
		if (myIsEnabled == b) return;
		myIsEnabled = b;
		invalidate();
	}

	@Override
	public void doRender(float[] matrix) {

		if (!isVisible()) return;

		// do not render when have not vertices to render
		if (myVertexBuffer == null || myIndexBuffer == null) return;
		
		// Rewinding first makes hasRemaining() report whether the buffer holds any vertices at
		// all.
		myVertexBuffer.rewind();
		if (!myVertexBuffer.hasRemaining()) {
			return;
		}
		
		if (!myTexture.isLoaded()) return;

		myTexture.bind(0);

		// Set the program

		shader.use();

		
		// Apply the ModelView projection transformation
		shader.setMatrix4("uMVMatrix", matrix, 1);

		// blending
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Example at scale 1 with no wind: speedX is 0 and speedY is 13 * 70 / 3 ≈ 303.3, so the
		// rotation is 0. Wind tilts the sheet by atan2(-speedX, speedY).
		float speedX = PIXELS_PER_METER*myWindSpeedMs*myDpiScale/3;
		float speedY = DROP_SPEED*PIXELS_PER_METER*myDpiScale/3;
		float speedPps = (float)Math.sqrt(speedX*speedX + speedY*speedY);
		float rotation = (float)Math.atan2(-speedX, speedY);
		setRotation(rotation);


		long t = (long)((double)System.currentTimeMillis() / Log2.timeScale);
		// While paused the clock is pinned to the previous frame, so deltaTime is 0 and the drops
		// hold still.
		if (!myIsPlay) t = myPrevTime;
		int deltaTime = (int)(t - myPrevTime);
		myPrevTime = t;

		if (myTime < 0) myTime = 0;
		myTime += deltaTime;
		// The clock restarts at 0 once it passes 2^28 - 1 (268,435,455 scaled ms).
		if (myTime > (1 << 28) - 1) myTime = 0;

		// recalculate x correction when speed changes
		if (myLastSpeedPps != speedPps) {
			float prevSpeedPps = myLastSpeedPps;
			myLastSpeedPps = speedPps;
			// Adding myTime * (new - old speed) keeps uData continuous. Example: at myTime 1000,
			// going from speed 2 to 3 adds 1000 to the correction, so 3000 - (C + 1000) equals the
			// earlier 2000 - C.
			myXCorrection += myTime*(speedPps - prevSpeedPps);
		}


		shader.setFloat("uData", myTime*speedPps - myXCorrection);
		shader.setFloat("uAlpha", getAlpha());

		// enable vertex locations
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glEnableVertexAttribArray(2);
		GLES20.glEnableVertexAttribArray(3);
		GLES20.glEnableVertexAttribArray(4);
		GLES20.glEnableVertexAttribArray(5);
		// Each vertex is 8 floats (32 bytes): position (2), mask coordinates (2), phase, speed,
		// travel interval and alpha. Positioning the buffer sets where each attribute starts.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(2, 1, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(4));
		GLES20.glVertexAttribPointer(3, 1, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(5));
		GLES20.glVertexAttribPointer(4, 1, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(6));
		GLES20.glVertexAttribPointer(5, 1, GLES20.GL_FLOAT, false, 4*VERTEX_LENGTH, myVertexBuffer.position(7));

		// draw triangles
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		// disable vertex locations
		GLES20.glDisableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
		GLES20.glDisableVertexAttribArray(2);
		GLES20.glDisableVertexAttribArray(3);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);

	}

	private void totalUpdateVertices () {
		// With no field or with buffers already built, the method does nothing, so geometry is
		// built once per buffer invalidation.
		if (myLength == 0) return;

		if (myVertexBuffer != null && myIndexBuffer != null) return;


		long start = System.currentTimeMillis();


		float width = myLength;
		float height = myLength;


		// 0.006 particles per square pixel times density, divided by the scale squared. Example:
		// length 500, density 1, scale 2 gives ceil(1500) / 4 = 375.
		double n = Math.ceil(width*height*0.001f*3*2*myDensity);
		n /= (myDpiScale*myDpiScale);

		int N = (int)n;
		// Capped at 16384 particles; this also keeps vertex indices (4 per particle, max 65535)
		// within what an unsigned short index can address in GPU terms.
		if (N > MAX_SHORT_INDEXED_QUADS) {
			Diagnostics.putFloat("width", width);
			Diagnostics.putFloat("height", height);
			Diagnostics.putFloat("myDpiScale", myDpiScale);
			Diagnostics.putFloat("myDensity", myDensity);
			Diagnostics.putInt("n", N);
			Diagnostics.report(new IllegalStateException("Too many rain particles"));
			N = MAX_SHORT_INDEXED_QUADS;
		}

		// Drop quad size in pixels; at scale 3 a drop is 5 by 70.
		float dx = PARTICLE_WIDTH*myDpiScale/3;
		float dy = PARTICLE_HEIGHT*myDpiScale/3;

		Point ld = new Point(-0.5f*dx, 0);
		Point rd = new Point(+0.5f*dx, 0);
		Point lu = new Point(-0.5f*dx, dy);
		Point ru = new Point(+0.5f*dx, dy);

		// rectangle (two triangles) consists of four vertices
		float[] v = null;
		try {
			v = new float[N*QUAD_VERTEX_COUNT*VERTEX_LENGTH];
			float x = 0;
			float y = 0;
			float phase = 0;
			int maskTileWidth = (int)(dx*PARTICLE_TILE_COUNT);
			// Mask tile width as a fraction of the next power of two; a 5-pixel tile gives 5 / 8 =
			// 0.625. Because maskIndex is 0, every quad spans 0..tileWidth.
			float tileWidth = ((float)maskTileWidth)/getNextPowerOfTwo(maskTileWidth);
			// drop travel distance: the sheet height plus one particle
			float intervalY = height + dy;
			float xMaskStart, xMaskEnd;

			for (int i = 0, p = 0; i < N; i++, p += QUAD_VERTEX_COUNT*VERTEX_LENGTH) {
				float speedRandom = (float)Math.random();
				float maskIndex = 0;
				xMaskStart = tileWidth*maskIndex;
				xMaskEnd = tileWidth*maskIndex + tileWidth;

				// Drops are spread uniformly across the width around 0, all with base y 0, each
				// with a random phase in 0..1.
				x = (float)(Math.random()*width - width/2);
				phase = (float)Math.random();
				// Equals (2 + 2 * random) / (1000 * intervalY); e.g. intervalY 500 and random 0.5
				// give 3 / 500000 = 0.000006.
				float speed = 1f/(1000*intervalY/(speedRandom*2 + 2));
				// Alpha factor between 0.75 and 1; bottom vertices get half of it and top vertices
				// all of it.
				float a = (float)(Math.random()*0.25 + 0.75);

				// fill arrays
				int parts = 8;
				int e = p + 0*parts;
				v[e + 0] = ld.x + x;
				v[e + 1] = ld.y + y;
				v[e + 2] = xMaskStart;
				v[e + 3] = 0;
				v[e + 4] = phase;
				v[e + 5] = speed;
				v[e + 6] = intervalY;
				v[e + 7] = 0.5f*a;

				e = p + 1*parts;
				v[e + 0] = rd.x + x;
				v[e + 1] = rd.y + y;
				v[e + 2] = xMaskEnd;
				v[e + 3] = 0;
				v[e + 4] = phase;
				v[e + 5] = speed;
				v[e + 6] = intervalY;
				v[e + 7] = 0.5f*a;

				e = p + 2*parts;
				v[e + 0] = lu.x + x;
				v[e + 1] = lu.y + y;
				v[e + 2] = xMaskStart;
				v[e + 3] = +1;
				v[e + 4] = phase;
				v[e + 5] = speed;
				v[e + 6] = intervalY;
				v[e + 7] = a;

				e = p + 3*parts;
				v[e + 0] = ru.x + x;
				v[e + 1] = ru.y + y;
				v[e + 2] = xMaskEnd;
				v[e + 3] = +1;
				v[e + 4] = phase;
				v[e + 5] = speed;
				v[e + 6] = intervalY;
				v[e + 7] = a;
			}

			short[] index = new short[N*6]; // three indicies per triangle
			int offset = 0;
			short vOffset = 0;
			// Each quad becomes the triangles (0,1,2) and (1,3,2), so offset steps by
			// QUAD_VERTEX_COUNT + 2 = 6.
			for (int i = 0; i < N; i++, vOffset += QUAD_VERTEX_COUNT, offset += QUAD_VERTEX_COUNT + 2) {
				index[offset + 0] = (short)(vOffset + 0);
				index[offset + 1] = (short)(vOffset + 1);
				index[offset + 2] = (short)(vOffset + 2);

				index[offset + 3] = (short)(vOffset + 1);
				index[offset + 4] = (short)(vOffset + 3);
				index[offset + 5] = (short)(vOffset + 2);
			}

			// ready ByteBuffer
			ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect((QUAD_VERTEX_COUNT + 2)*N*2);
			indexByteBuffer.order(ByteOrder.nativeOrder());
			myIndexBuffer = indexByteBuffer.asShortBuffer();
			myIndexBuffer.put(index);
			myIndexBuffer.position(0);

			// ready ByteBuffer
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(QUAD_VERTEX_COUNT*VERTEX_LENGTH*N*4);
			byteBuffer.order(ByteOrder.nativeOrder());
			myVertexBuffer = byteBuffer.asFloatBuffer();
			myVertexBuffer.put(v);
			myVertexBuffer.position(0);
		} catch (OutOfMemoryError e) {
			// Records N for the crash report, then rethrows so the error still propagates.
			Diagnostics.putCrashInt("n", N);
			throw e;
		}
	}
	
	/**
	 * Spreads the highest set bit of a - 1 into every lower bit and adds one, giving the smallest
	 * power of two not below a: 5 gives 4, then 7, then 8; 8 stays 8.
	 */
	private static int getNextPowerOfTwo (int a) {
		a--;
        a |= a >> 1;
        a |= a >> 2;
        a |= a >> 4;
        a |= a >> 8;
        a |= a >> 16;
        a++;
        return a;
	}

	public void setWindSpeedMs(float windSpeedMs) {
		// No invalidation is needed, because wind only affects the rotation and speed computed at
		// each render.
		if(myWindSpeedMs==windSpeedMs)return;
		myWindSpeedMs = windSpeedMs;
		
	}

	@Override
	public void setVisible(boolean b) {
		// Showing requests validation, so that a build skipped while hidden is retried.
		if (isVisible() == b) return;
		super.setVisible(b);
		if (b) {
			invalidate();
		}
	}

}
