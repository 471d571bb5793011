/*
 * Runs on a worker thread and fetches the photo bytes before opening any output. It then writes
 * the zip either straight into the document, or into a ".part" file beside file that then replaces
 * it. Any IOException, from reading the photo or from writing, ends the task with a translated
 * "Error" that carries the exception's message.
 */
package app.eraser

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import rs.lib.mp.ContextHolder
import rs.lib.mp.RsError
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.RunnableTask
import yo.skyeraser.core.PhotoData

/**
 * Writes the edited photo landscape as a landscape file ([file], a zip): its manifest
 * (landscape.ywlj), the photo as it came ([photoBytes], photo.jpg) and, when it wants the sky, the
 * sky mask (mask.png, at the edited bitmap's size). The zip is written beside the file first and
 * then put in its place; a storage folder's [document] is written over through the content resolver.
 */
class PhotoLandscapeSaveTask(
    private val photo: PhotoData,
    val file: File,
    private val photoBytes: () -> ByteArray,
    private val document: Uri?
) : RunnableTask<Any>() {

    /**
     * The manifest is taken when the task is built, so it must be final before construction, and
     * later changes to the photo's manifest do not reach the file.
     */
    private val manifest = photo.landscapeInfo.manifest

    override fun doRun() {
        try {
            val bytes = photoBytes()
            if (document != null) {
                // Mode "wt" truncates the document, so a shorter zip leaves no old bytes behind.
                val out = ContextHolder.getContext().contentResolver.openOutputStream(document, "wt")
                write(out ?: throw IOException("can't open $document"), bytes)
                return
            }
            val dir = file.parentFile
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw IOException("can't create $dir")
            }
            val part = File(file.path + ".part")
            write(FileOutputStream(part), bytes)
            // The old file stays until the new zip is complete; only then is it deleted and the
            // part file renamed into its place.
            if (file.exists()) file.delete()
            if (!part.renameTo(file)) {
                throw IOException("can't rename $part")
            }
        } catch (e: IOException) {
            errorFinishThreadSafe(RsError("error", Localization.translate("Error"), e.message))
        }
    }

    private fun write(out: OutputStream, bytes: ByteArray) {
        // Closing the zip stream also closes out, including the resolver's stream.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            manifest.saveJson(zip)
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(bytes)
            val mask = photo.mask
            if (mask != null && manifest.defaultView.wantSky) {
                zip.putNextEntry(ZipEntry("mask.png"))
                // PNG is lossless, so the quality of 100 has no effect.
                mask.compress(Bitmap.CompressFormat.PNG, 100, zip)
            }
        }
    }
}
