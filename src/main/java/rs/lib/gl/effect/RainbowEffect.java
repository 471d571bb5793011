/*
 * Draws a rainbow as a textured arc band: updateVertices turns radius, width and the start and end
 * angles into a triangle list in a direct float buffer, and doRender draws that list twice with
 * different blend modes. doInit must run first, because it loads the rainbow shader and builds the
 * first buffer; each setter rebuilds the buffer only when its value actually changes. Nothing is
 * drawn until the source texture reports that it is loaded.
 */
package rs.lib.gl.effect;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;

import app.gfx.GlDisplayObject;
import app.texture.Texture;
import rs.lib.mp.ContextHolder;


public class RainbowEffect extends GlDisplayObject {
   /**
    * Band centre radius; the band spans from radius minus half the width to radius plus half, 225
    * to 375 with the defaults.
    */
   private float radius = 300.0F;
   private float width = 150.0F;
   /**
    * Arc limits in radians, measured from the positive x axis through cos and sin; the defaults
    * run from minus pi to 0.
    */
   private float startAngle = -3.1415927F;
   private float endAngle = 0.0F;
   /**
    * Angular distance over which the fourth vertex value ramps from 0 at each arc end up to 1; a
    * value of 0 turns the ramp off.
    */
   private float fadeAngle = 0.17453294F;
   private final int segments = 4;
   private float[] vertices;
   private FloatBuffer vertexBuffer;
   private final Texture source;

   public RainbowEffect(Texture source) {
      super();
      this.source = source;
   }

   private final void createProgramAndUpload() {
      this.shader = this.renderer.getShaderManager().load(ContextHolder.getContext(), this.renderer, "shaders/rainbow.glsl", Collections.emptySet());
   }

   private final void updateVertices() {
      float outerRadius = this.radius + this.width * 0.5F;
      float innerRadius = this.radius - this.width * 0.5F;
      // Angular step per segment in radians. The count n is rounded up: an arc of 0.2 gives 0.2 /
      // 0.0873 = 2.29, so n = 3, and Math.min clamps the last segment to endAngle.
      float da = 0.08726647F;
      float angle = this.startAngle;
      int n = (int)((this.endAngle - angle) / da);
      if (n != (this.endAngle - angle) / da) {
         ++n;
      }

      // Two triangles (six vertices of x, y, u, alpha) per arc segment
      this.vertices = new float[n * 6 * 4];
      int k = 0;

      for(int ix = 0; ix < n; ++ix) {
         float nextAngle = Math.min(angle + da, this.endAngle);
         float x1 = (float)Math.cos((double)angle);
         float y1 = (float)Math.sin((double)angle);
         float x2 = (float)Math.cos((double)nextAngle);
         float y2 = (float)Math.sin((double)nextAngle);
         float transparent1;
         // The value at the segment's first edge is the smaller of its distances to the two arc
         // ends divided by fadeAngle, capped at 1. With the defaults, the first segment's edges
         // get 0 and 0.0873 / 0.1745 = 0.5.
         if (this.fadeAngle != 0.0F) {
            float firstAngleStart = this.startAngle;
            if (angle - firstAngleStart <= this.fadeAngle) {
               firstAngleStart = (angle - firstAngleStart) / this.fadeAngle;
            } else {
               firstAngleStart = 1.0F;
            }

            float firstAngleEnd = this.endAngle;
            if (firstAngleEnd - angle <= this.fadeAngle) {
               firstAngleEnd = (firstAngleEnd - angle) / this.fadeAngle;
            } else {
               firstAngleEnd = 1.0F;
            }

            transparent1 = Math.min(firstAngleStart, firstAngleEnd);
         } else {
            transparent1 = 1.0F;
         }

         float transparent2;
         if (this.fadeAngle != 0.0F) {
            float secondAngleStart = this.startAngle;
            if (nextAngle - secondAngleStart <= this.fadeAngle) {
               secondAngleStart = (nextAngle - secondAngleStart) / this.fadeAngle;
            } else {
               secondAngleStart = 1.0F;
            }

            float secondAngleEnd = this.endAngle;
            if (secondAngleEnd - nextAngle <= this.fadeAngle) {
               secondAngleEnd = (secondAngleEnd - nextAngle) / this.fadeAngle;
            } else {
               secondAngleEnd = 1.0F;
            }

            transparent2 = Math.min(secondAngleStart, secondAngleEnd);
         } else {
            transparent2 = 1.0F;
         }

         float[] vertices = this.vertices;
         // The third value is 0 on the inner edge and 1 on the outer; the triangles are inner1,
         // outer1, outer2 and inner1, outer2, inner2, so each segment fills the quad between its
         // two angles.
         float x3 = x1 * innerRadius;
         vertices[k + 0] = x3;
         float y3 = y1 * innerRadius;
         vertices[k + 1] = y3;
         vertices[k + 2] = 0.0F;
         vertices[k + 3] = transparent1;
         k += 4;
         vertices[k + 0] = x1 * outerRadius;
         vertices[k + 1] = y1 * outerRadius;
         vertices[k + 2] = 1.0F;
         vertices[k + 3] = transparent1;
         k += 4;
         float x4 = x2 * outerRadius;
         vertices[k + 0] = x4;
         float y4 = y2 * outerRadius;
         vertices[k + 1] = y4;
         vertices[k + 2] = 1.0F;
         vertices[k + 3] = transparent2;
         k += 4;
         vertices[k + 0] = x3;
         vertices[k + 1] = y3;
         vertices[k + 2] = 0.0F;
         vertices[k + 3] = transparent1;
         k += 4;
         vertices[k + 0] = x4;
         vertices[k + 1] = y4;
         vertices[k + 2] = 1.0F;
         vertices[k + 3] = transparent2;
         k += 4;
         vertices[k + 0] = x2 * innerRadius;
         vertices[k + 1] = y2 * innerRadius;
         vertices[k + 2] = 0.0F;
         vertices[k + 3] = transparent2;
         k += 4;
         angle = nextAngle;
      }

      ByteOrder order = ByteOrder.nativeOrder();
      // k counts floats, so the buffer takes k * 4 bytes; a new direct buffer in native order is
      // made on every rebuild.
      this.vertexBuffer = ByteBuffer.allocateDirect(k * 4).order(order).asFloatBuffer();
      this.vertexBuffer.put(this.vertices);
      ((Buffer)this.vertexBuffer).position(0);
   }

   public void setAngles(float startAngle, float endAngle) {
      if (this.startAngle != startAngle || this.endAngle != endAngle) {
         this.startAngle = startAngle;
         this.endAngle = endAngle;
         this.updateVertices();
      }
   }

   public void setRadius(float rad) {
      if (this.radius != rad) {
         this.radius = rad;
         this.updateVertices();
      }
   }

   public void doInit() {
      this.createProgramAndUpload();
      this.updateVertices();
   }

   public void doRender(float[] nodeMvMatrix) {
      // The source texture goes to unit 0; the vertex buffer stays null until doInit or a setter
      // has built it.
      if (this.source.isLoaded()) {
         this.source.bind(0);
         FloatBuffer buffer = this.vertexBuffer;
         if (buffer != null) {
            this.shader.use();
            this.shader.setUniformMatrix4fv("uMVMatrix", nodeMvMatrix, 1);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glEnableVertexAttribArray(0);
            // Attribute 0 takes all four floats of each vertex, spaced 16 bytes apart.
            GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 16, ((Buffer)this.vertexBuffer).position(0));
            this.requestColorTransform();
            float alpha = this.getAlpha();
            float[] color = new float[]{1.0F, 1.0F, 1.0F, alpha * 0.4F};
            this.shader.setUniform4fv("uColor", color, 1);
            // First pass: GL_DST_COLOR, GL_ZERO multiplies what is already drawn by the fragment
            // colour, with uColor white at 0.4 of the display alpha. Second pass: GL_ONE, GL_ONE
            // adds the fragment colour, with uColor black at 0.5 of the alpha. Each pass draws
            // capacity / 4 vertices, four floats apiece.
            GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexBuffer.capacity() / 4);
            alpha = this.getAlpha();
            color = new float[]{0.0F, 0.0F, 0.0F, alpha * 0.5F};
            this.shader.setUniform4fv("uColor", color, 1);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertexBuffer.capacity() / 4);
            GLES20.glDisableVertexAttribArray(0);
         }
      }
   }

   public void setWidth(float width) {
      if (this.width != width) {
         this.width = width;
         this.updateVertices();
      }
   }
}
