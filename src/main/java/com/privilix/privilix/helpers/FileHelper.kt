package com.privilix.privilix.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** File names, formats, FileProvider uris and the cache of video previews. */
object FileHelper {

    private const val PREVIEW_DIR = "previews"

    /** The extension without its dot, for MimeTypeMap: "https://x/a/b.mp4?t=1" -> "mp4". */
    @JvmStatic
    fun fileExt(url: String?): String {
        if (url == null) return ""
        var name = url.substringBefore('?').substringBefore('#')
        name = name.substringAfterLast('/')
        val ext = MimeTypeMap.getFileExtensionFromUrl(name)
        if (!ext.isNullOrEmpty()) return ext.lowercase()
        return if (name.contains('.')) name.substringAfterLast('.').lowercase() else ""
    }

    /** The format with its dot: "report.pdf" -> ".pdf"; "" when the name has none. */
    @JvmStatic
    fun getFileFormat(fileName: String?): String {
        if (fileName == null || !fileName.contains('.')) return ""
        return fileName.substring(fileName.lastIndexOf('.'))
    }

    /** The last path segment of a url or path, with its format: "https://x/docs/a.pdf" -> "a.pdf". */
    @JvmStatic
    fun getFileNameFromUrlWithFormat(url: String?): String {
        if (url == null) return ""
        return Uri.decode(url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/'))
    }

    @JvmStatic
    fun getUriFileProvider(context: Context?, file: File): Uri {
        val ctx = context!!
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", file)
    }

    /** Whether the app's FileProvider can share the file at path. */
    @JvmStatic
    fun mayFindPathInFileProvider(context: Context, path: String?): Boolean {
        if (path == null) return false
        return try {
            getUriFileProvider(context, File(path))
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private fun previewFile(context: Context, url: String): File {
        val dir = File(context.cacheDir, PREVIEW_DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length + ".jpg")
    }

    /** The preview saved for url by savePreviewToFile, or null. */
    @JvmStatic
    fun getPreviewFromCacheByUrl(context: Context, url: String?): Bitmap? {
        if (url == null) return null
        val file = previewFile(context, url)
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    @JvmStatic
    fun savePreviewToFile(context: Context, url: String, bitmap: Bitmap?) {
        if (bitmap == null) return
        try {
            FileOutputStream(previewFile(context, url)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
