/*
 * Builds a share chooser for a local landscape. prepare picks a uri and a title: content ids go
 * out as they are, while other ids need a local path and go through the FileProvider, bundled ones
 * after being copied into the cache folder. createIntent wraps the result in a send intent that
 * grants read access to the receiver.
 */
package yo.host.ui.landscape.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import rs.lib.mp.locale.Localization
import yo.lib.gl.stage.landscape.LandscapeInfo
import java.io.File

/**
 * Sends a local landscape as a file: a content url is sent as it is, a landscape file through the
 * app's FileProvider, and a bundled (assets) landscape as a copy in the cache folder.
 */
object LandscapeFileShare {
    const val AUTHORITY = "yo.free.fileprovider"

    class Prepared(@JvmField val uri: Uri, @JvmField val title: String)

    @JvmStatic
    fun prepare(context: Context, info: LandscapeInfo): Prepared {
        val id = info.id
        /**
         * A manifest without a name falls back to the localized "Landscape" title.
         */
        val title = info.manifest.name ?: Localization.get("Landscape")
        if (LandscapeInfo.isContentUrl(id)) return Prepared(Uri.parse(id), title)
        /**
         * A landscape without a local path throws IllegalStateException naming its id.
         */
        val path = checkNotNull(info.localPath) { "No local path, id=$id" }
        var file = File(path)
        if (LandscapeInfo.isAssetsUrl(id)) {
            // The cache copy keeps the asset's file name and adds the landscape suffix when the
            // name lacks it; an earlier copy with the same name is overwritten.
            file = File(context.cacheDir, file.name.let { if (it.endsWith(LandscapeInfo.FILE_NAME_SUFFIX)) it else it + LandscapeInfo.FILE_NAME_SUFFIX })
            // For a bundled landscape, localPath is opened as a path inside the app's assets.
            context.assets.open(path).use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        return Prepared(FileProvider.getUriForFile(context, AUTHORITY, file), title)
    }

    @JvmStatic
    fun createIntent(prepared: Prepared): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, prepared.uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, prepared.title)
        // Without this read grant the receiving app could not open the FileProvider or content
        // uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, Localization.get("Share"))
    }
}
