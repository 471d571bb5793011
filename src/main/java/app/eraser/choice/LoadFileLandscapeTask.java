/*
 * Loads a landscape's photo and mask into bitmaps as a background task. The source can be a
 * content-URI zip stream, an asset folder, a zip file on disk or a plain directory. doRun opens
 * the source and derives a decode sample size from photo.jpg's bounds and the display. It then
 * reads the photo, rotated by its EXIF data, and a mask sized against it, doubling sampleSize and
 * retrying after an OutOfMemoryError. The zipFile or baseDir chosen by openSource is the state
 * every openInputStream call reads, and the zip is closed when doRun ends. Failures go through
 * errorFinishThreadSafe, and results are read with getPhotoBitmap and getMaskBitmap.
 */
package app.eraser.choice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.eraser.util.Delays;

import app.Constants;
import rs.lib.mp.Log2;
import app.util.MemoryInfo;
import app.util.DisplayUtil;
import app.util.Strings;

import kotlin.math.MathKt;

import rs.lib.android.bitmap.BitmapUtil;
import rs.lib.mp.RsError;
import rs.lib.mp.io.StreamUtil;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.RunnableTask;
import rs.lib.mp.event.ObservableValue;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import rs.lib.mp.ContextHolder;

public final class LoadFileLandscapeTask extends RunnableTask<Object> {
    private final LandscapeViewInfo landscapeViewInfo;
    /**
     * Passed as inSampleSize when decoding the photo and reported by getSampleSize; 1 means full
     * size, and doRun doubles it after each out-of-memory attempt.
     */
    private int sampleSize = 1;
    /**
     * Set only for a regular-file source and stays null for content, asset and directory sources,
     * which is how openInputStream tells a zip apart from a directory.
     */
    private ZipFile zipFile;
    /**
     * Directory source used when the local path is not a regular file; entries are looked up as
     * plain files beneath it.
     */
    private File baseDir;
    private Bitmap photoBitmap;
    private Bitmap maskBitmap;
    private ObservableValue<Bitmap> pendingBitmap = new ObservableValue<Bitmap>(null);

    public LoadFileLandscapeTask(LandscapeViewInfo viewInfo) {

        this.landscapeViewInfo = viewInfo;
    }

    /**
     * Only one source kind is prepared: content and asset landscapes are streamed on demand, a
     * regular file becomes zipFile, and anything else is treated as a directory in baseDir.
     */
    private void openSource() {
        try {
            if (this.isContentLandscape() || this.isAssetsLandscape()) {
                return;
            }
            String localPath = getLandscape().getLocalPath();
            if (localPath == null) {
                throw new IllegalStateException("Required value was null.");
            }
            File file = new File(localPath);
            if (file.isFile()) {
                if (!file.exists()) {
                    this.errorFinishThreadSafe(new RsError("error", "file NOT found " + localPath));
                    return;
                }
                String absolutePath = file.getAbsolutePath();
                this.zipFile = new ZipFile(absolutePath);
            } else {
                // A path that is not a regular file lands here, including one that does not exist,
                // in which case lookups find no file.
                this.baseDir = file;
            }
        } catch (FileNotFoundException e) {
            this.errorFinishThreadSafe(new RsError("error", Localization.translate("Error"), e.getMessage()));
        } catch (IOException e) {
            this.errorFinishThreadSafe(new RsError("error", Localization.translate("Error"), e.getMessage()));
        }
    }

    private final LandscapeInfo getLandscape() {
        return this.landscapeViewInfo.getLandscapeInfo();
    }

    private final boolean isAssetsLandscape() {

        return LandscapeInfo.Companion.isAssetsUrl(getLandscape().getId());
    }

    private final boolean isContentLandscape() {

        return LandscapeInfo.Companion.isContentUrl(getLandscape().getId());
    }

    /**
     * Measures only the bounds of photo.jpg, without allocating pixels, and compares its width
     * with the larger display side so the result is the same in either device orientation.
     */
    private final void computeSampleSize() {
        InputStream stream = null;
        // Reset first so any early return leaves full-size decoding as the default.
        sampleSize = 1;
        try {
            stream = openInputStream("photo.jpg");
            if (stream == null) {
                errorFinishThreadSafe(new RsError("error", "Can't open photo.jpg"));
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            // Bounds decoding consumes the stream, so it is closed here and readPhoto opens a
            // fresh one.
            IoUtils.closeSilently(stream);
            int displayWidth = Constants.getDisplayWidth();
            int displayHeight = Constants.getDisplayHeight();
            // A photo narrower than the larger display side floors to 0 here.
            float ratio = (float) Math.floor((float) options.outWidth / Math.max(displayWidth, displayHeight));
            // The floored ratio is rounded and normalized, so a 4000 px photo against a 1080 px
            // larger display side gives 3 before normalization.
            sampleSize = Strings.floorPowerOfTwo(MathKt.roundToInt(ratio));
        } catch (IOException e) {
            IoUtils.closeSilently(stream);
            errorFinishThreadSafe(new RsError("error", Localization.translate("Error"), e.getMessage()));
            return;
        } catch (IllegalArgumentException e) {
            IoUtils.closeSilently(stream);
            errorFinishThreadSafe(new RsError("error", Localization.translate("Error"), e.getMessage()));
            return;
        }
        Log2.log("LoadFileLandscapeTask", "loadSampleSize: " + sampleSize);
    }

    /**
     * Returns a stream for one named entry, or null when a content zip, disk zip or directory
     * lacks it. For a content URI the zip stream is scanned entry by entry from the start and
     * returned positioned at the match, so reads stop at that entry's end and closing it closes
     * the whole resolver stream. Asset sources read localPath/filename through the AssetManager,
     * which throws rather than returning null when the asset is absent.
     */
    private InputStream openInputStream(String filename) throws IOException {
        Context context = ContextHolder.getContext();
        if (this.isContentLandscape()) {
            String id = this.getLandscape().getId();
            InputStream openInputStream = context.getContentResolver().openInputStream(Uri.parse(id));
            ZipInputStream zipInputStream = new ZipInputStream(openInputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (filename.equals(zipEntry.getName())) {
                    return zipInputStream;
                }
            }
            zipInputStream.close();
            return null;
        }
        if (this.isAssetsLandscape()) {
            AssetManager assets = ContextHolder.getContext().getAssets();
            String path = this.landscapeViewInfo.getLandscapeInfo().getLocalPath() + "/" + filename;
            return assets.open(path);
        }
        // With no zip open, the source is treated as the directory from openSource.
        ZipFile zip = this.zipFile;
        if (zip == null) {
            File file = new File(this.baseDir, filename);
            if (file.exists()) {
                return new FileInputStream(file);
            }
            return null;
        }
        ZipEntry entry = zip.getEntry(filename);
        if (entry != null) {
            return zip.getInputStream(entry);
        }
        InputStream stream = null;
        return stream;
    }

    /**
     * The name is "<id>_photo.jpg" when the view info has an id, otherwise "photo.jpg". The whole
     * file is read into memory once, so EXIF rotation and pixel decoding use the same bytes
     * without reopening a one-way stream. A null decode deletes the file for directory sources and
     * throws IOException, while IllegalArgumentException yields null.
     */
    private Bitmap readPhoto() throws IOException {
        int rotation;
        Bitmap bitmap1 = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = this.sampleSize;
        opt.inMutable = true;
        try {
            String filename = "photo.jpg";
            String localPhotoName = this.landscapeViewInfo.getId();
            if (localPhotoName != null) {
                filename = localPhotoName + "_photo.jpg";
            }
            InputStream localIs = openInputStream(filename);
            if (localIs == null) {
                throw new IOException("Error opening stream for " + filename);
            }
            byte[] arpic = StreamUtil.readBytes(localIs);
            localIs.close();
            // Rotation is read from a separate view of the same bytes, so decoding below still
            // starts at byte 0.
            rotation = ExifUtils.getRotation(new ByteArrayInputStream(arpic));
            bitmap1 = BitmapFactory.decodeByteArray(arpic, 0, arpic.length, opt);
            if (bitmap1 == null) {
                removeBrokenFile(filename);
                throw new IOException("Can't load photo");
            }
            return BitmapUtil.rotateBitmap2(bitmap1, rotation);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            if (bitmap1 != null) bitmap1.recycle();
            throw e;
        }
    }

    /**
     * Deletes a file that failed to decode so it is not found again; for a zip file source nothing
     * is removed.
     */
    private void removeBrokenFile(String filename) {
        if (this.zipFile != null) {
            // entries inside a zip archive are not removed
            return;
        }
        File file = new File(this.baseDir, filename);
        if (file.exists()) {
            file.delete();
        }
    }

    // Rewinds the stream, reopening it when it can't be reset
    private InputStream resetStream(InputStream fis, String filename) throws IOException {
        try {
            fis.reset();
        } catch (IOException e) {
            // When reset fails, for example because the mark limit was exceeded, the old stream is
            // closed and the entry is reopened from its start. The reopened stream can be null if
            // the entry is gone.
            IoUtils.closeSilently(fis);
            fis = this.openInputStream(filename);
            return fis;
        }
        return fis;
    }

    public final Bitmap getMaskBitmap() {
        return this.maskBitmap;
    }

    public final Bitmap getPhotoBitmap() {
        return this.photoBitmap;
    }

    /** The reduction the photo was decoded at. */
    public final int getSampleSize() {
        return this.sampleSize;
    }

    /**
     * Runs openSource, computeSampleSize and then the photo-and-mask read loop in that order,
     * since the read needs both the open source and the sample size. Starting at sampleSize 1, the
     * loop tries 1, 2, 4, 8 and 16, five attempts at most. An IOException ends the task with an
     * error instead of retrying.
     */
    @Override
    public void doRun() {
        Log2.log("LoadFileLandscapeTask", "doRun");
        Delays.delay(5000L);
        this.openSource();
        try {
            this.computeSampleSize();
            // on out of memory, retry with a doubled sample size
            while (this.sampleSize <= 16) {
                try {
                    photoBitmap = readPhoto();
                    Strings.failIfNull(photoBitmap, "Can't load bitmap");
                    if (photoBitmap == null) {
                        Log2.error("Can't load bitmap");
                        errorFinishThreadSafe(new RsError("error", "Can't load landscape"));
                        return;
                    }
                    // A mask left from an earlier attempt is released before a new one is read.
                    Bitmap oldMask = this.maskBitmap;
                    if (oldMask != null) {
                        oldMask.recycle();
                    }
                    this.maskBitmap = null;
                    Bitmap photo = this.photoBitmap;
                    if (photo == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // Orientation 0 is passed because readPhoto has already applied the EXIF
                    // rotation, so the mask only needs scaling to the photo.
                    maskBitmap = this.readMask(photo, 0);
                    if (this.photoBitmap == null) {
                        throw new RuntimeException("myPictureBitmap is null");
                    }
                } catch (IOException e) {
                    this.errorFinishThreadSafe(new RsError("error", Localization.translate("Error"), e.getMessage()));
                    return;
                } catch (OutOfMemoryError e) {
                    // Covers OutOfMemoryError from readPhoto and readMask, including the one
                    // readMask raises for a NullPointerException during its transform.
                    this.sampleSize *= 2;
                    continue;
                }
                // Leaving here keeps the sample size that succeeded, which getSampleSize then
                // reports.
                break;
            }
            // sampleSize above 16 means no attempt succeeded, either because memory ran out each
            // time or because computeSampleSize already chose more than 16 and the loop never ran.
            if (this.sampleSize > 16) {
                if (this.photoBitmap != null) {
                    this.photoBitmap.recycle();
                }
                this.photoBitmap = null;
                this.maskBitmap = null;
                errorFinishThreadSafe(new RsError("error", "Can't load landscape"));
                return;
            }
            // A cancelled task releases both bitmaps so the getters return null.
            if (this.isCancelled()) {
                Bitmap bitmap = this.photoBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                this.photoBitmap = null;
                bitmap = this.maskBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                this.maskBitmap = null;
            }
        } finally {
            // Runs on every exit, including the early error returns inside the loop.
            IoUtils.closeSilently(this.zipFile);
        }
    }

    /**
     * Reads "<id>_mask.png" or "mask.png" and returns it sized against photo and rotated by
     * orientation degrees. A FileNotFoundException while opening gives a null mask rather than an
     * error, while a null stream becomes an IOException. The file is read twice: once for bounds,
     * then again after rewinding for pixels.
     */
    public final Bitmap readMask(Bitmap photo, int orientation) throws IOException {
        String filename = "mask.png";
        String localMaskName = this.landscapeViewInfo.getId();
        if (localMaskName != null) {
            filename = localMaskName + "_mask.png";
        }
        InputStream fis = null;
        Bitmap bitmap1 = null;
        try {
            try {
                fis = openInputStream(filename);
            } catch (FileNotFoundException e) {
                bitmap1 = null;
                return bitmap1;
            }
            if (fis == null) {
                throw new IOException("Error opening stream for " + filename);
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;

            int srcWidth;
            int srcHeight;
            // Mark and reset are needed to read the header and then the pixels from one stream, so
            // a stream without mark support is buffered.
            if (!fis.markSupported()) {
                fis = new BufferedInputStream(fis);
            }

            // The mark limit is whatever available() reports. If the bounds pass reads further,
            // reset fails and resetStream reopens the file.
            fis.mark(fis.available());
            BitmapFactory.decodeStream(fis, null, opt);
            srcWidth = opt.outWidth;
            srcHeight = opt.outHeight;

            fis = resetStream(fis, filename);
            if (fis == null) {
                throw new IllegalStateException("Required value was null.");
            }

            BitmapFactory.Options optBitmap = new BitmapFactory.Options();
            float scale = 1.0f;
            boolean needScale = false;
            // A mask smaller than the photo in either dimension is decoded at full size and
            // enlarged later. Otherwise it is sampled down by the width ratio, rounded and then
            // floored to a power of two: a mask 4000 wide over a photo 1500 wide gives 2.67, which
            // rounds to 3 and becomes 2.
            if (srcHeight < photo.getHeight() || srcWidth < photo.getWidth()) {
                optBitmap.inSampleSize = 1;
                needScale = true;
            } else {
                optBitmap.inSampleSize = toNearestPower2(
                        (int) MathKt.roundToInt(srcWidth / (float) photo.getWidth()),
                        false
                );
            }

            fis = resetStream(fis, filename);

            Bitmap bitmap2 = BitmapFactory.decodeStream(fis, null, optBitmap);
            // A failed decode deletes a directory file, reports the error and returns null without
            // throwing.
            if (bitmap2 == null) {
                bitmap1 = bitmap2;
                removeBrokenFile(filename);
                String message = "BitmapFactory.decodeStream() produced null, inputStream=" + fis + ", opt=" + optBitmap + ", landscape.url=" + this.getLandscape().getId();
                Log2.report("mask_decode_error", "url=" + this.getLandscape().getId());
                errorFinishThreadSafe(new RsError("error", Localization.translate("Landscape load error"), message));
                return null;
            }
            bitmap1 = bitmap2;
            if (needScale) {
                // Only the width ratio is used for both axes: a photo 1000 wide and a mask 800
                // wide give 1.25.
                scale = photo.getWidth() / (float) srcWidth;
            }
            // Down-sampled masks keep scale 1 and skip this step, so they can stay wider than the
            // photo; a 3000-wide mask over a 1000-wide photo samples by 2 to 1500.
            if (orientation != 0 || scale > 1.0f) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientation);
                    matrix.postScale(scale, scale);
                    Bitmap transformed = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, false);
                    // The source is recycled once the transformed copy exists, so only one full
                    // mask stays alive.
                    bitmap1.recycle();
                    bitmap1 = transformed;
                } catch (NullPointerException e) {
                    double ram = MemoryInfo.getAvailableMemory();
                    int[] displaySize = DisplayUtil.getScreenSizePx(ContextHolder.getContext());
                    String mySampleSize = String.format("mySampleSize: %d", Arrays.copyOf(new Object[]{sampleSize}, 1));
                    String photoStr = String.format("photo: w=%d, h=%d", Arrays.copyOf(new Object[]{photo.getWidth(), photo.getHeight()}, 2));

                    String maskStr = String.format("mask: w=%d, h=%d", Arrays.copyOf(new Object[]{bitmap1.getWidth(), bitmap1.getHeight()}, 2));
                    String orientStr = String.format("orientation: %d", Arrays.copyOf(new Object[]{orientation}, 1));
                    String nDetail = "available memory: " + ram + ";" +
                            "display: w=" + displaySize[0] + "h=" + displaySize[1] + ";" +
                            mySampleSize + ";" + photoStr + ";" + maskStr + ";" + orientStr + ";";

                    Log2.report("NPE in readMask 2", nDetail);
                    throw new OutOfMemoryError("NPE in read mask");
                }
            }
        } catch (IllegalArgumentException e) {
            // Reported as a load error, after which the method returns whatever bitmap1 holds,
            // possibly null.
            errorFinishThreadSafe(new RsError("error",
                    Localization.translate("Landscape load error"), e.getMessage()));
        } catch (OutOfMemoryError e) {
            if (bitmap1 != null) bitmap1.recycle();
            throw e;
        } finally {
            // Closes the last stream, which after resetStream may be a reopened one.
            IoUtils.closeSilently(fis);
        }
        return bitmap1;
    }

    /**
     * Returns a power of two near n, rounding the base-2 logarithm up when isUp and down
     * otherwise, and 1 for zero or negative n. For example, n = 6 has a log2 of about 2.58, giving
     * 4 when rounding down or 8 when rounding up.
     */
    public final int toNearestPower2(int n, boolean isUp) {
        if (n <= 0) {
            return 1;
        }
        double result = Math.log(n) / Math.log(2.0);
        return (int) Math.pow(2.0, isUp ? Math.ceil(result) : Math.floor(result));
    }
}
