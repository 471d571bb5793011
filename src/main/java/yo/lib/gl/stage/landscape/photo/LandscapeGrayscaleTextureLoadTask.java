/*
 * Loads one grayscale image of a landscape into a BitmapTexture on a background thread and reports
 * the result back through the task's thread controller. The landscape id picks the source: a
 * content URL read as a zip stream, an asset path, a zip archive on disk, or a plain directory. A
 * bounds-only decode sets the starting sample size. Full decodes then run, doubling the sample
 * size after each OutOfMemoryError up to 16. The result is kept as an RsBitmap and handed to the
 * texture in doFinish; any error or cancellation releases it.
 */
package yo.lib.gl.stage.landscape.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.mp.Log2;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.android.bitmap.BitmapUtil;
import rs.lib.android.bitmap.RsBitmap;
import rs.lib.android.bitmap.TextureUtil;
import rs.lib.mp.Diagnostics;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import rs.lib.mp.ContextHolder;

public final class LandscapeGrayscaleTextureLoadTask extends rs.lib.mp.texture.Task {
    /**
     * Target texture; it receives the RsBitmap and sample size in doFinish only after a
     * successful, uncancelled run.
     */
    private final app.texture.BitmapTexture bitmapTexture;
    private final LandscapeInfo landscapeInfo;
    private final String fileName;

    /**
     * Texture-ready bitmap made on the background thread and read on the controller thread by the
     * posted callbacks and doFinish.
     */
    private RsBitmap rsBitmap;
    /**
     * Decoded Android bitmap, kept only within one decode attempt; recycleBitmaps clears it.
     */
    private Bitmap bitmap;
    /**
     * Exactly one source mode is chosen per load in loadBitmaps: content URL, assets URL, zipFile,
     * or landscapeDir.
     */
    private boolean isContentUrl;
    private boolean isAssetsUrl;
    private int sampleSize;
    /**
     * Lower bound for the computed sample size; stays 0 unless the Builder or setter supplies one.
     */
    private int startSampleSize;
    private File landscapeDir;
    private ZipFile zipFile;

    public LandscapeGrayscaleTextureLoadTask(app.texture.BitmapTexture bitmapTexture, LandscapeInfo landscapeInfo, String fileName) {
        this.bitmapTexture = bitmapTexture;
        this.landscapeInfo = landscapeInfo;
        this.fileName = fileName;
        // The base task and this loader share the same texture object, so the task's name is
        // copied onto it for diagnostics.
        this.setTexture(bitmapTexture);
        this.setName("DepthTextureLoadTask, url=" + landscapeInfo.getId() + "/" + fileName);
        bitmapTexture.setName(this.getName());
        this.setUserCanRetryAfterError(true);
    }

    private final void load() {
        String path = this.landscapeInfo.getLocalPath() + "/" + this.fileName;
        File file = new File(path);
        if (file.isFile() && !file.exists()) {
            this.errorFinish(new RsError("error", "file missing"));
        } else {
            // Decoding runs off the calling thread, and the finally block closes any zip archive
            // opened by loadBitmaps, whether it succeeds, fails or returns early.
            new Thread(() -> {
                try {
                    loadBitmaps();
                } finally {
                    closeZipFile();
                }
            }).start();
        }
    }
    
    private void loadBitmaps() {
        String id = this.landscapeInfo.getId();
        if (id == null) throw new IllegalStateException("Required value was null.");

        try {
            LandscapeInfo.Companion companion = LandscapeInfo.Companion;
            // Source mode flags are only ever set to true here and never reset, so a retry on the
            // same task keeps any mode set by an earlier run.
            if (companion.isContentUrl(id)) {
                this.isContentUrl = true;
            }
            else if (companion.isAssetsUrl(id)) this.isAssetsUrl = true;
            else {
                String localPath = this.landscapeInfo.getLocalPath();
                if (localPath == null) throw new IllegalStateException("Required value was null.");
                File file = new File(localPath);
                // A local path that is a regular file is treated as a zip archive; any other path
                // is used as a directory of loose image files.
                if (file.isFile()) {
                    if (!file.exists()) {
                        String message = "file NOT found " + localPath;
                        this.onBitmapsThreadError(new RsError("error", message));
                        return;
                    }
                    String assetsPath = file.getAbsolutePath();
                    this.zipFile = new ZipFile(assetsPath);
                } else this.landscapeDir = file;
            }
        } catch (FileNotFoundException e) {
            onBitmapsThreadError(new RsError("error", Localization.localize("Error"), e.getMessage()));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new RsError("error", Localization.localize("Error"), e.getMessage()));
            return;
        }

        sampleSize = 1;
        InputStream stream = null;
        try {
            stream = this.openInputStream(this.fileName);
            if (stream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the dimensions into options; no pixel memory is
                // allocated, and the stream is then closed because it has been consumed.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(stream, null, options);
                IoUtils.closeSilently(stream);
                int displayWidth = app.Constants.getDisplayWidth();
                int displayHeight = app.Constants.getDisplayHeight();
                // Ratio of the image width to the larger of the display width and height; the
                // floor of it is rounded to a power of two. For a 4000 px wide image and a result
                // of 1080, the ratio is about 3.7, the floor is 3, and that is rounded by
                // nearestPowerOfTwo.
                float dominantRatio = (float) options.outWidth / Math.max(displayWidth, displayHeight);

                // The start sample size can raise the computed value but never lower it; for
                // example, a computed 2 with startSampleSize 4 gives 4.
                sampleSize = Math.max(app.util.Strings.floorPowerOfTwo((int) Math.floor((double) dominantRatio)), this.startSampleSize);
            } else {
                String message = "Can't open " + this.fileName;
                this.onBitmapsThreadError(new RsError("error", message));
                return;
            }
        } catch (IOException e) {
            IoUtils.closeSilently(stream);
            onBitmapsThreadError(new RsError("error", Localization.localize("Error"), e.getMessage()));
            return;
        }

        // Each pass tries one sample size; an OutOfMemoryError skips the break and doubles it, so
        // a start of 4 tries 4, 8 and 16, then exits at 32.
        while (this.sampleSize <= 16) {
            try {
                this.bitmap = this.readBitmap();
                // readBitmap returns null only when decoding succeeded but a later step ran out of
                // memory; this is reported as a failure with no further retries.
                if (this.bitmap == null) {
                    Diagnostics.DiagnosticsScope scope = Diagnostics.instance;
                    scope.setTag("landscapeId", id);
                    scope.reportException(new IllegalStateException("Can't load landscape image"));
                    onBitmapsThreadError(new RsError("error", "Can't load landscape"));
                    return;
                }
                Bitmap bitmap = this.bitmap;
                // A recycled bitmap here means the task was torn down concurrently; it is reported
                // to diagnostics and the thread exits without posting success or error.
                if (bitmap != null && bitmap.isRecycled()) {
                    Diagnostics.DiagnosticsScope scope = Diagnostics.instance;
                    scope.setTag("landscapeId", id);
                    scope.setBoolean("cancelled", this.isCancelled());
                    scope.setBoolean("disposed", this.isDisposed());
                    scope.reportException(new IllegalStateException("Bitmap recycled"));
                    return;
                }

                // ALPHA_8 bitmaps become single-channel alpha textures; every other config is
                // uploaded in RGB format.
                int format = bitmap.getConfig() == Bitmap.Config.ALPHA_8
                                ? TextureUtil.instance.getAlphaFormat()
                                : TextureUtil.instance.getRgbFormat();
                this.rsBitmap = TextureUtil.instance.createTexture(bitmap, format, this.getName());
                break;
            } catch (IOException e) {
                onBitmapsThreadError(new RsError("error", Localization.localize("Error"), e.getMessage()));
                return;
            } catch (OutOfMemoryError e) {
                // retry with a larger sample size
            } finally {
                // Runs on every path, including after createTexture, so the decoded Bitmap never
                // outlives one iteration; only rsBitmap is kept.
                this.recycleBitmaps();
            }

            this.sampleSize *= 2;
        }

        // Only a break leaves sampleSize at 16 or below, so this separates success from running
        // out of sample sizes.
        if (this.sampleSize <= 16) {
            this.onBitmapsThreadSuccess();
        } else {
            onBitmapsThreadError(new RsError("error", "Can't load landscape"));
        }

    }

    private final void onBitmapsThreadError(RsError error) {
        // The error is delivered on the controller thread. If the task was already cancelled or
        // failed, any texture made is released instead, so finishing with an error happens at most
        // once.
        this.getThreadController().post(new Runnable() {
            @Override
            public void run() {
                if (!LandscapeGrayscaleTextureLoadTask.this.isCancelled() && LandscapeGrayscaleTextureLoadTask.this.getError() == null) {
                    Log2.count -= 1;
                    LandscapeGrayscaleTextureLoadTask.this.errorFinish(error);
                } else {
                    RsBitmap localRsBitmap = LandscapeGrayscaleTextureLoadTask.this.rsBitmap;

                    if (localRsBitmap != null) {
                        String name = LandscapeGrayscaleTextureLoadTask.this.getName();
                        if (name == null) throw new IllegalStateException("Required value was null.");
                        localRsBitmap.release(name);
                        LandscapeGrayscaleTextureLoadTask.this.rsBitmap = null;
                    }
                    LandscapeGrayscaleTextureLoadTask.this.recycleBitmaps();
                }
            }
        });
    }

    private final void onBitmapsThreadSuccess() {
        // If the controller is gone, nothing is posted and rsBitmap is left as it is.
        if (this.getThreadController().isDisposed()) {
            return;
        }

        this.getThreadController().post(new Runnable() {
            @Override
            public void run() {
                // Cancellation can arrive between the background success and this callback; in
                // that case the texture is released and the task is not finished.
                if (LandscapeGrayscaleTextureLoadTask.this.isCancelled()) {
                    RsBitmap localRsBitmap = LandscapeGrayscaleTextureLoadTask.this.rsBitmap;

                    if (localRsBitmap != null) {
                        String name = LandscapeGrayscaleTextureLoadTask.this.getName();
                        if (name == null) throw new IllegalStateException("Required value was null.");
                        localRsBitmap.release(name);
                        LandscapeGrayscaleTextureLoadTask.this.rsBitmap = null;
                    }
                    LandscapeGrayscaleTextureLoadTask.this.recycleBitmaps();
                } else {
                    Log2.count -= 1;

                    LandscapeGrayscaleTextureLoadTask.this.finish();
                }
            }
        });
    }

    private InputStream openInputStream(String fileName) throws IOException {
        Context context = ContextHolder.getContext();
        InputStream stream;
        if (this.isContentUrl) {
            String id = this.landscapeInfo.getId();
            stream = context.getContentResolver().openInputStream(Uri.parse(id));
            // The content URI must point to a zip; entries are scanned in order and the stream is
            // returned positioned at the first entry whose name equals fileName. If none matches,
            // the stream is closed and null is returned.
            ZipInputStream zis = new ZipInputStream(stream);

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (Intrinsics.areEqual(entry.getName(), fileName)) return zis;
            }

            zis.close();
            return null;
        }
        else if (this.isAssetsUrl) {
            String localPath = this.landscapeInfo.getLocalPath();
            String path = localPath + "/" + fileName;
            // For asset landscapes the local path is a path inside the app's assets.
            return rs.lib.mp.ContextHolder.getContext().getAssets().open(path);
        }

        if (this.zipFile != null) {
            ZipEntry entry = this.zipFile.getEntry(fileName);
            ZipEntry zipEntry = entry;
            // A missing zip entry or directory file gives null rather than an exception; callers
            // treat null as "can't open".
            stream = zipEntry != null ? this.zipFile.getInputStream(zipEntry) : null;
        } else {
            File file = new File(this.landscapeDir, fileName);
            stream = file.exists() ? new FileInputStream(file) : null;
        }

        return stream;
    }

    private Bitmap readBitmap() throws IOException {
        InputStream stream = null;
        Bitmap bitmap = null;

        Bitmap result;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = this.sampleSize;
            options.inMutable = true;

            stream = this.openInputStream(this.fileName);
            if (stream == null) throw new IllegalStateException("Required value was null.");
            // BufferedInputStream supports mark and reset, so the stream read for EXIF rotation
            // can be rewound for decoding instead of reopened.
            if (!stream.markSupported()) stream = new BufferedInputStream(stream);
            int angle = ExifUtils.getRotation(stream);
            // If rewinding fails, resetStream closes the stream and opens a fresh one for the same
            // file.
            stream = this.resetStream(stream, this.fileName);

            bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) {
                // A file that fails to decode is deleted when it comes from a landscape directory,
                // so a later load can fetch it again.
                this.removeBrokenFile();
                throw new IOException("Can't load photo");
            }

            result = BitmapUtil.rotateBitmap2(bitmap, angle);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError during decoding is rethrown so the loop in loadBitmaps retries
            // with a larger sample. One after decoding, in the rotation step, recycles the bitmap
            // and returns null instead.
            if (bitmap == null) throw e;
            bitmap.recycle();
            if (this.rsBitmap != null) {
                String name = this.getName();
                if (name == null) throw new IllegalStateException("Required value was null.");
                this.rsBitmap.release(name);
            }
            Diagnostics.DiagnosticsScope scope = Diagnostics.instance;
            scope.setTag("landscapeId", this.landscapeInfo.getId());
            scope.reportException(e);
            return null;
        } finally {
            // The stream is closed on every exit, including the rethrown OutOfMemoryError.
            IoUtils.closeSilently(stream);
        }

        return result;
    }

    private void closeZipFile() {
        IoUtils.closeSilently(this.zipFile);
        this.zipFile = null;
    }

    private void recycleBitmaps() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.bitmap = null;
        }
    }

    private final void removeBrokenFile() {
        // Only plain-directory landscapes have files to delete; zip archives are left as they are.
        if (this.zipFile != null) return;
        File file = new File(this.landscapeDir, this.fileName);
        if (file.exists()) file.delete();
    }

    private InputStream resetStream(InputStream stream, String fileName) throws IOException {
        try {
            stream.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(stream);
            stream = this.openInputStream(fileName);
        }
        return stream;
    }

    @Override
    protected void doFinish(rs.lib.mp.task.TaskEvent e) {
        super.doFinish(e);
        // Only a successful, uncancelled finish transfers the bitmap. The sample size is recorded
        // so the texture knows the image was downscaled by that factor.
        if (!this.isCancelled() && this.getError() == null) {
            app.texture.BitmapTexture texture = this.bitmapTexture;
            RsBitmap loadedBitmap = this.rsBitmap;
            if (loadedBitmap == null) throw new IllegalStateException("Required value was null.");
            texture.setRsBitmapAndResetPath(loadedBitmap);
            this.getTexture().setSampleSize(this.sampleSize);
        }
    }

    @Override
    protected void doRetry(boolean userInitiated) {
        // A retry repeats the whole load, including the source detection and the sample-size
        // probe.
        this.load();
    }

    @Override
    protected void doStart() {
        this.load();
    }

    public final app.texture.BitmapTexture getBitmapTexture() {
        return this.bitmapTexture;
    }

    public final int getStartSampleSize() {
        return this.startSampleSize;
    }

    public final void setStartSampleSize(int value) {
        this.startSampleSize = value;
    }

    /**
     * Carries an optional startSampleSize into each task it creates, so callers can force a
     * coarser first decode.
     */
    public static final class Builder extends rs.lib.mp.texture.Task.Builder {
        private final app.texture.BitmapTexture texture;
        private final LandscapeInfo landscapeInfo;
        private final String fileName;
        private int startSampleSize;

        public Builder(app.texture.BitmapTexture texture, LandscapeInfo landscapeInfo, String fileName) {
            super();
            this.texture = texture;
            this.landscapeInfo = landscapeInfo;
            this.fileName = fileName;
        }

        @Override
        public rs.lib.mp.texture.Task create() {
            rs.lib.mp.texture.Task task = new LandscapeGrayscaleTextureLoadTask(this.texture, this.landscapeInfo, this.fileName);
            ((LandscapeGrayscaleTextureLoadTask)task).setStartSampleSize(this.getStartSampleSize());
            return task;
        }

        public final int getStartSampleSize() {
            return this.startSampleSize;
        }

        public final void setStartSampleSize(int value) {
            this.startSampleSize = value;
        }
    }
}
