/*
 * Reloads the app after a layout direction change, preferring a reflective reload of the context's
 * React host and otherwise relaunching the package in a fresh task before exiting the process.
 */
package app.brarolix

import android.content.Context
import android.content.Intent

internal class ReactHostReloadTask(private val context: Context) : Runnable {
  override fun run() {
    val reflectedReload =
        try {
          val getReactHost = context.javaClass.getMethod("getReactHost")
          val reactHost = getReactHost.invoke(context)
          if (reactHost != null) {
            val reload = reactHost.javaClass.getMethod("reload", String::class.java)
            reload.invoke(reactHost, "layout direction changed")
            true
          } else {
            false
          }
        } catch (_: Throwable) {
          false
        }
    if (reflectedReload) return

    // Without a reloadable React host, relaunch the app in a fresh task.
    val pm = context.packageManager
    val launchIntent =
        pm.getLaunchIntentForPackage(context.packageName)
            ?: return
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(launchIntent)
    Runtime.getRuntime().exit(0)
  }
}
