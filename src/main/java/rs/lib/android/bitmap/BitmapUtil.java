/*
 * Bitmap helpers: readPixels copies a rectangle of the current GL framebuffer into a new Bitmap,
 * and rotateBitmap2 returns a rotated copy and recycles the input. Nothing is kept between calls;
 * the instance field only lets the static methods reach the private row flip.
 */
package rs.lib.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.platform.SoundPoolFactory;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.Diagnostics;
import rs.lib.mp.Log2;

public final class BitmapUtil {
   public static final BitmapUtil instance = new BitmapUtil();

   private BitmapUtil() {
   }

   /**
    * Must run on a thread with a current GL context. GL returns rows bottom-up, while a Bitmap
    * wants the top row first, so the RGBA bytes are flipped before being copied into the ARGB_8888
    * bitmap, whose bytes are also laid out in RGBA order.
    */
   public static final Bitmap readPixels(int x, int y, int width, int height) {
      // a heap buffer: the row flip below works on its array (GLES takes array-backed buffers too)
      ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
      buf.order(ByteOrder.LITTLE_ENDIAN);
      GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, (Buffer)buf);
      BitmapUtil util = instance;
      Intrinsics.checkNotNullExpressionValue(buf, "buf");
      util.flipVertically(buf, width, height);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer((Buffer)buf);
      buf.clear();
      Intrinsics.checkNotNullExpressionValue(bitmap, "bitmap");
      return bitmap;
   }

   // Swaps each row of the upper half with its mirror row from the bottom
   private final void flipVertically(ByteBuffer buf, int width, int height) {
      int imageLength = width * 4;
      byte[] tmp = new byte[imageLength];

      int newPosition;
      // Relies on the position starting at 0. Example with width 1 and height 4 (rows of 4 bytes,
      // limit 16): row 0 reads bytes 0-3 into tmp and moves the position to 4, copies bytes 12-15
      // to 0, then tmp to 12; row 1 swaps bytes 4-7 with 8-11. With an odd height the middle row
      // stays in place.
      for(int row = 0; row < height / 2; ++row) {
         buf.get(tmp);
         newPosition = buf.position() - imageLength;
         byte[] src = buf.array();
         int srcPosition = buf.limit() - buf.position();
         byte[] dst = buf.array();
         System.arraycopy(src, srcPosition, dst, newPosition, imageLength);
         newPosition = buf.limit() - buf.position();
         byte[] rowCopy = tmp;
         byte[] target = buf.array();
         System.arraycopy(rowCopy, 0, target, newPosition, imageLength);
      }

      buf.rewind();
   }

   /**
    * Any nonzero angle, in degrees, creates a rotated copy; an angle of 0 returns the same bitmap
    * untouched.
    */
   public static final Bitmap rotateBitmap2(Bitmap bitmap, int angle) {
      Intrinsics.checkNotNullParameter(bitmap, "bitmap");
      Bitmap rotatedPhoto;
      if (angle != 0) {
         Matrix m = new Matrix();
         m.setRotate((float)angle);
         rotatedPhoto = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
         Log2.log("rotateBitmap(), before recycle(), availableMb=" + SoundPoolFactory.getAvailableMb() + ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
         // createBitmap may return the source itself, which must then not be recycled; otherwise
         // the input is recycled, and callers may not use it after this call.
         if (!Intrinsics.areEqual(rotatedPhoto, bitmap)) {
            bitmap.recycle();
         }

         Log2.log("rotateBitmap(), after recycle(), availableMb=" + SoundPoolFactory.getAvailableMb());
         Intrinsics.checkNotNullExpressionValue(rotatedPhoto, "rotatedPhoto");
         if (rotatedPhoto.isRecycled()) {
            Diagnostics.INSTANCE.report(new IllegalStateException("rotateBitmap: result is recycled!"));
            return null;
         }
      } else {
         rotatedPhoto = bitmap;
      }

      return rotatedPhoto;
   }
}
