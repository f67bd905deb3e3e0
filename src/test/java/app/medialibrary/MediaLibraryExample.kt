/*
 * Calls each media-library function body once with positional arguments, the way the module would,
 * and prints the results. A shared MediaRepository backs the loader, refresher, prefetcher and
 * preloader, and its loadingState is printed after some calls to show what each leaves behind. The
 * two query functions are applied to a Query, and its selection and arguments are printed.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs each media-library function body once with positional args, as the module does, and prints the answers. */
@RunWith(RobolectricTestRunner::class)
class MediaLibraryExample {
  /**
   * Runs the body with the arguments as an array inside a coroutineScope, so it is suspended
   * within the caller's runBlocking.
   */
  private suspend fun call(body: AsyncFunctionWithPromiseWrapper<*>, vararg args: Any?): Any? =
      coroutineScope { with(body) { invokeWithArgs(args) } }

  @Test
  fun main() = runBlocking {
    val dir = Files.createTempDirectory("album").toFile()
    val files = listOf("a.jpg" to "first photo", "b.jpg" to "second photo").map { (n, t) -> File(dir, n).apply { writeText(t) } }
    val repo = MediaRepository()
    val assets = files.map { Asset(Uri.fromFile(it)) }
    val loader = AlbumAssetsLoader(repo)
    // The assets go in as the first Either branch, with true for this page. The loading state
    // printed after each call shows how the flag is left.
    println("page 1 of assets: ${call(loader, "album1", Either.first<List<*>, List<*>>(assets.take(1)), true)}, loading=${repo.loadingState.isLoading()}")
    println("last page: ${call(loader, "album1", Either.first<List<*>, List<*>>(assets.drop(1)), false)}, loading=${repo.loadingState.isLoading()}")
    // The second Either branch passes file uris in place of Asset objects.
    println("as uris: ${call(loader, "album2", Either.second<List<*>, List<*>>(files.map { Uri.fromFile(it) }), false)}")

    // One album holds the two files and the other an empty directory, so the refresh output covers
    // both cases.
    val albums = listOf(Album("album1", dir), Album("empty", Files.createTempDirectory("empty").toFile()))
    call(AlbumRefresher(repo), albums)
    albums.forEach { println("refreshed ${it.id}: ${it.assets}") }

    // The files hold plain text, so the fetched bytes print as readable strings.
    println("prefetch: ${String(call(AssetPrefetcher(repo), assets[0]) as ByteArray)}")
    println("preload: ${String(call(AssetPreloader(repo), assets[1]) as ByteArray)}, loading=${repo.loadingState.isLoading()}")

    val query = Query()
    // Each query function takes the query, a field and a value in one array, and the results show
    // up in query.selection and selectionArgs.
    QueryFieldFunction()(arrayOf(query, AssetField.MEDIA_TYPE, 1))
    QueryFieldOrderFunction()(arrayOf(query, AssetField.WIDTH, 1080))
    println("query: ${query.selection} ${query.selectionArgs}")
  }
}
