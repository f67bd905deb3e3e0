package app.fetch

import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Size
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
  private val options = M2.o_2(ctx, FileSystem.SYSTEM, Size(32, 32), M2.o_2.Scale.FIT, N2.c_2.EXACT, Bitmap.Config.ARGB_8888)
  private val res = "android.resource://${ctx.packageName}"

  private fun fetch(uri: String): FetchResult? = runBlocking {
    listOf(AndroidResourceFetcher.Factory(), FileFetcher.Factory(), JarFetcher.Factory())
        .firstNotNullOf { it.create(A2.C_2(uri), options, A2.r_2()) }.fetch()
  }

  private fun bytes(r: FetchResult?) = (r as SourceFetchResult).source.source().use { it.readByteArray() }

  @Test
  fun resourcePngIsItsRawBytesWithDensity() {
    val r = fetch("$res/${R.drawable.ic_notification_large}") as SourceFetchResult
    assertEquals("image/png", r.mimeType)
    assertEquals(ctx.resources.openRawResource(R.drawable.ic_notification_large).readBytes().size, bytes(r).size)
    assertEquals(R.drawable.ic_notification_large, (r.source.metadata as B2.y_2).resId)
  }

  @Test
  fun xmlDrawablesInflateAndOnlyVectorsAreRasterized() {
    assertEquals(false, (fetch("$res/${R.drawable.widget_dot}") as ImageFetchResult).isSampled)
    shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "android" })
    ShadowPackageManager.resources["android"] = Resources.getSystem()
    val vector = fetch("android.resource://android/${android.R.drawable.ic_info}") as ImageFetchResult
    assertEquals(32, (vector.image.drawable as BitmapDrawable).bitmap.width)
  }

  @Test
  fun nonNumericResourceIdIsInvalidUri() {
    val e = assertThrows(IllegalStateException::class.java) { fetch("$res/icon") }
    assertEquals("Invalid android.resource URI: $res/icon", e.message)
  }

  @Test
  fun fileMimeComesFromItsName() {
    val jpg = File.createTempFile("photo", ".JPG").apply { writeText("jpg") }
    assertEquals("image/jpeg", (fetch("file://${jpg.path}") as SourceFetchResult).mimeType)
    assertEquals("jpg", String(bytes(fetch(jpg.path))))
    assertNull((fetch(File.createTempFile("data", ".bin").path) as SourceFetchResult).mimeType)
  }

  @Test
  fun jarPathSplitsAtBangAndReadsTheEntry() {
    val jar = File.createTempFile("lib", ".jar")
    ZipOutputStream(jar.outputStream()).use { z ->
      listOf("a.png" to "top", "img/a.png" to "nested").forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) }
    }
    assertEquals("nested", String(bytes(fetch("jar:file:${jar.path}!/img/a.png"))))
    val e = assertThrows(IllegalStateException::class.java) { fetch("jar:file:${jar.path}") }
    assertEquals("Invalid jar:file URI: jar:file:${jar.path}", e.message)
  }

  @Test
  fun factoriesDeclineOtherSchemes() {
    val data = A2.C_2("jar:https://host/a.jar!/a.png")
    assertNull(JarFetcher.Factory().create(data, options, A2.r_2()))
    assertNull(FileFetcher.Factory().create(data, options, A2.r_2()))
    assertNull(AndroidResourceFetcher.Factory().create(data, options, A2.r_2()))
  }
}
