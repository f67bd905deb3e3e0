/*
 * Prints, rather than asserts, what the fetcher factories return for one sample uri of each kind.
 * The samples are a packaged PNG, an XML drawable, another package's vector, a file, a jar entry
 * and a non-numeric resource path. Each uri goes to the first factory whose create() returns
 * non-null, and fetch() then gives a SourceFetchResult (mime type and byte count) or an
 * ImageFetchResult (drawable class, size, rasterized flag). An IllegalStateException is printed as
 * an error line.
 */
package app.fetch

import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil3.Extras
import coil3.ImageLoader
import coil3.asDrawable
import coil3.request.Options
import coil3.request.bitmapConfig
import coil3.size.Precision
import coil3.size.Scale
import coil3.size.Size
import coil3.toUri
import com.solvalix.StudyTrack.R
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager

/** Fetches one uri of each kind the fetchers take, as the image loader would, and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FetchExample {
  @Test
  fun main() = runBlocking {
    val ctx = RuntimeEnvironment.getApplication()
    // The 64x64 FIT target with INEXACT precision sets the size any rasterized result is drawn at.
    // The bitmapConfig extra asks for ARGB_8888.
    val options = Options(ctx, Size(64, 64), Scale.FIT, Precision.INEXACT, fileSystem = FileSystem.SYSTEM,
        extras = Extras.Builder().set(Extras.Key.bitmapConfig, Bitmap.Config.ARGB_8888).build())
    val imageLoader = ImageLoader(ctx)
    // Order matters, because the first factory that accepts a uri handles it.
    val factories = listOf(AndroidResourceFetcher.Factory(), FileFetcher.Factory(), JarFetcher.Factory())
    val png = ctx.resources.openRawResource(R.drawable.ic_notification_large).readBytes()
    // The same PNG bytes are written to a temp file and, below, as entry img/icon.png inside a
    // temp jar. File and jar results can then be compared with the resource.
    val file = File.createTempFile("fetch", ".png").apply { writeBytes(png) }
    val jar = File.createTempFile("fetch", ".jar")
    ZipOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("img/icon.png")); it.write(png) }
    val res = "android.resource://${ctx.packageName}"
    // Another package's vector (the framework's ic_info, a vector in SDK 35) shows the rasterized branch.
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "android" })
    ShadowPackageManager.resources["android"] = Resources.getSystem()
    val uris = listOf("$res/${R.drawable.ic_notification_large}", "$res/${R.drawable.widget_dot}",
        "android.resource://android/${android.R.drawable.ic_info}", "file://${file.path}", "jar:file:${jar.path}!/img/icon.png", "$res/notAnId")
    for (uri in uris) {
      val data = uri.toUri()
      // firstNotNullOf throws if no factory accepts the uri.
      val fetcher = factories.firstNotNullOf { it.create(data, options, imageLoader) }
      val line = try {
        when (val result = fetcher.fetch()) {
          is SourceFetchResult -> "${result.mimeType}, ${result.source.source().use { it.readByteArray().size }} bytes"
          is ImageFetchResult -> result.image.asDrawable(ctx.resources).let { d ->
            val bytes = (d as? BitmapDrawable)?.bitmap?.byteCount
            "image ${d.javaClass.simpleName} ${d.intrinsicWidth}x${d.intrinsicHeight}, rasterized=${result.isSampled}" +
                (bytes?.let { ", $it bytes" } ?: "")
          }
          else -> "nothing"
        }
      } catch (e: IllegalStateException) {
        "error: ${e.message}"
      }
      println("$uri -> $line")
    }
  }
}
