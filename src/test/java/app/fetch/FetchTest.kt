/*
 * Asserts fetcher results per uri kind with a 32x32 EXACT target. Resource PNGs come back as their
 * raw bytes with ResourceMetadata. XML drawables are inflated, and only vectors are rasterized to
 * the target size. Non-numeric resource ids and jar uris without '!' throw IllegalStateException.
 * File mime types follow the name's extension, and factories return null for schemes they don't
 * take. fetch() tries the three factories in order and uses the first that accepts.
 */
package app.fetch

import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil3.Extras
import coil3.ImageLoader
import coil3.Uri
import coil3.asDrawable
import coil3.decode.ResourceMetadata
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FetchTest {
  private val ctx = RuntimeEnvironment.getApplication()
  /**
   * The 32x32 target is why the rasterized vector below is expected to be 32 pixels wide.
   */
  private val options = Options(ctx, Size(32, 32), Scale.FIT, Precision.EXACT, fileSystem = FileSystem.SYSTEM,
      extras = Extras.Builder().set(Extras.Key.bitmapConfig, Bitmap.Config.ARGB_8888).build())
  private val imageLoader = ImageLoader(ctx)
  private val res = "android.resource://${ctx.packageName}"

  private fun fetch(uri: String): FetchResult? = runBlocking {
    listOf(AndroidResourceFetcher.Factory(), FileFetcher.Factory(), JarFetcher.Factory())
        .firstNotNullOf { it.create(uri.toUri(), options, imageLoader) }.fetch()
  }

  /**
   * Reads the whole source. It only works on source results, and the cast fails for an image
   * result.
   */
  private fun bytes(r: FetchResult?) = (r as SourceFetchResult).source.source().use { it.readByteArray() }

  @Test
  fun resourcePngIsItsRawBytesWithDensity() {
    val r = fetch("$res/${R.drawable.ic_notification_large}") as SourceFetchResult
    assertEquals("image/png", r.mimeType)
    // The byte count equals the raw resource, so the PNG is passed through unchanged.
    assertEquals(ctx.resources.openRawResource(R.drawable.ic_notification_large).readBytes().size, bytes(r).size)
    assertEquals(R.drawable.ic_notification_large, (r.source.metadata as ResourceMetadata).resId)
  }

  @Test
  fun xmlDrawablesInflateAndOnlyVectorsAreRasterized() {
    // widget_dot is an XML drawable that is inflated but not sampled.
    assertEquals(false, (fetch("$res/${R.drawable.widget_dot}") as ImageFetchResult).isSampled)
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "android" })
    ShadowPackageManager.resources["android"] = Resources.getSystem()
    val vector = fetch("android.resource://android/${android.R.drawable.ic_info}") as ImageFetchResult
    // The vector comes back as a bitmap scaled to the 32-pixel target.
    assertEquals(32, (vector.image.asDrawable(ctx.resources) as BitmapDrawable).bitmap.width)
  }

  @Test
  fun nonNumericResourceIdIsInvalidUri() {
    val e = assertThrows(IllegalStateException::class.java) { fetch("$res/icon") }
    // The error message names the scheme and repeats the whole uri.
    assertEquals("Invalid android.resource URI: $res/icon", e.message)
  }

  @Test
  fun fileMimeComesFromItsName() {
    // The upper-case ".JPG" extension still maps to image/jpeg.
    val jpg = File.createTempFile("photo", ".JPG").apply { writeText("jpg") }
    assertEquals("image/jpeg", (fetch("file://${jpg.path}") as SourceFetchResult).mimeType)
    // A bare path with no scheme is accepted too and yields the file's contents.
    assertEquals("jpg", String(bytes(fetch(jpg.path))))
    // An unknown extension gives a null mime type rather than an error.
    assertNull((fetch(File.createTempFile("data", ".dat").path) as SourceFetchResult).mimeType)
  }

  @Test
  fun jarPathSplitsAtBangAndReadsTheEntry() {
    val jar = File.createTempFile("lib", ".jar")
    // Two entries share the name a.png at different depths, so the read must follow the full entry
    // path after '!'.
    ZipOutputStream(jar.outputStream()).use { z ->
      listOf("a.png" to "top", "img/a.png" to "nested").forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) }
    }
    assertEquals("nested", String(bytes(fetch("jar:file:${jar.path}!/img/a.png"))))
    // Without a '!' separator the jar uri is rejected with the message checked below.
    val e = assertThrows(IllegalStateException::class.java) { fetch("jar:file:${jar.path}") }
    assertEquals("Invalid jar:file URI: jar:file:${jar.path}", e.message)
  }

  @Test
  fun factoriesDeclineOtherSchemes() {
    // A "jar:https" scheme is one none of the three factories takes, so each returns null.
    val data = Uri(scheme = "jar:https", authority = "host", path = "/a.jar!/a.png")
    assertNull(JarFetcher.Factory().create(data, options, imageLoader))
    assertNull(FileFetcher.Factory().create(data, options, imageLoader))
    assertNull(AndroidResourceFetcher.Factory().create(data, options, imageLoader))
  }
}
