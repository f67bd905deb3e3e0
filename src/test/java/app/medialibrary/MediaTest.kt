/*
 * Exercises the media-library function wrappers against one MediaRepository and two temp files
 * whose contents are their own names. Loader calls are chained: a page passed with true is
 * expected to leave the repository loading, and a later page passed with false is expected to
 * return every page's assets in order. A URI list is expected to replace the album. Prefetch and
 * preload are expected to answer with file bytes and clear the loading flag.
 */
package app.medialibrary

import android.net.Uri
import expo.modules.kotlin.types.Either
import expo.modules.medialibrary.next.objects.album.Album
import expo.modules.medialibrary.next.objects.asset.Asset
import expo.modules.medialibrary.next.objects.query.Query
import expo.modules.medialibrary.next.records.AssetField
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaTest {
  private val dir = Files.createTempDirectory("album").toFile()
  /**
   * Each file's text is its own name, so reading a.jpg's bytes gives "a.jpg", as the prefetch test
   * expects.
   */
  private val files = listOf("a.jpg", "b.jpg").map { File(dir, it).apply { writeText(it) } }
  private val repo = MediaRepository()

  /**
   * Runs the wrapper inside runBlocking so that its suspending body finishes before the result is
   * returned; the varargs arrive as one array.
   */
  private fun call(body: AsyncFunctionWithPromiseWrapper<*>, vararg args: Any?) =
      runBlocking { coroutineScope { with(body) { invokeWithArgs(args) } } }

  /**
   * Any result that is not a list of Asset fails here with a ClassCastException rather than an
   * assertion.
   */
  private fun uris(r: Any?) = (r as List<*>).map { (it as Asset).uri.path }

  @Test
  fun firstFormLoadsPagesUntilTheLast() {
    val (a, b) = files.map { Asset(Uri.fromFile(it)) }
    call(AlbumAssetsLoader(repo), "x", Either.first<List<*>, List<*>>(listOf(a)), true)
    assertEquals(true, repo.loadingState.isLoading())
    val all = call(AlbumAssetsLoader(repo), "x", Either.first<List<*>, List<*>>(listOf(b)), false)
    assertEquals(files.map { it.path }, uris(all))
    assertEquals(false, repo.loadingState.isLoading())
  }

  @Test
  fun secondFormReplacesAlbumWithUris() {
    // Loads a.jpg into album "x" first, so that the next assertion shows the earlier asset is
    // dropped rather than kept.
    call(AlbumAssetsLoader(repo), "x", Either.first<List<*>, List<*>>(listOf(Asset(Uri.fromFile(files[0])))), false)
    val r = call(AlbumAssetsLoader(repo), "x", Either.second<List<*>, List<*>>(listOf(Uri.fromFile(files[1]))), false)
    assertEquals(listOf(files[1].path), uris(r))
  }

  @Test
  fun refresherRefreshesEachAlbum() {
    val albums = listOf(Album("a", dir), Album("b", dir))
    call(AlbumRefresher(repo), albums)
    // Both albums point at the same directory holding two files, hence 2 each.
    assertEquals(listOf(2, 2), albums.map { it.assets.size })
  }

  @Test
  fun prefetchAndPreloadAnswerWithTheData() {
    // Turned on first so that the final assertion shows the calls switched it off.
    repo.loadingState.setLoading(true)
    val asset = Asset(Uri.fromFile(files[0]))
    assertEquals("a.jpg", String(call(AssetPrefetcher(repo), asset) as ByteArray))
    assertEquals("a.jpg", String(call(AssetPreloader(repo), asset) as ByteArray))
    assertEquals(false, repo.loadingState.isLoading())
  }

  @Test
  fun queryFunctionsAddTheirFieldCondition() {
    val q = Query()
    // MEDIA_TYPE with 1 is expected as "media_type = ?", and the order function with WIDTH 1080 as
    // "width > ?", joined by AND, with the arguments turned into strings.
    QueryFieldFunction()(arrayOf(q, AssetField.MEDIA_TYPE, 1))
    QueryFieldOrderFunction()(arrayOf(q, AssetField.WIDTH, 1080))
    assertEquals("media_type = ? AND width > ?", q.selection)
    assertEquals(listOf("1", "1080"), q.selectionArgs)
  }
}
