/*
 * Helpers shared by the Robolectric tests. JsPromise stands in for a React Native promise so that
 * a test can block until a native module settles it, and the app functions reach the started
 * application and its React host. publishRelease lays out an update release on disk. idleUntil
 * drives the main looper while background work finishes, and the view extensions walk a view tree
 * to find texts, buttons and a MapLibre map whose style has loaded.
 */
package ru.syrenia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.syrenia.maps.OfflineMapsModule
import ru.syrenia.rider.MainActivity
import ru.syrenia.rider.MainApplication

/** Plays JavaScript's side of a promise: remembers how it settled. */
class JsPromise : Promise {
  /**
   * Counted down on the first resolve or reject. A later call overwrites the fields, but the latch
   * stays at zero.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled.countDown() }
  /**
   * Both throwable overloads reduce to the message form, so only the code and message are kept.
   */
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  val isSettled get() = settled.count == 0L
  /**
   * Blocks at most 20 seconds, and check throws IllegalStateException on timeout. It returns this
   * so that fields can be read in the same chain.
   */
  fun await() = apply { check(settled.await(20, TimeUnit.SECONDS)) }
  /**
   * A rejected promise leaves value null, so these casts fail for it as well as for a wrong type.
   */
  val map get() = await().value as JavaOnlyMap
  val list get() = await().value as JavaOnlyArray
}

fun app() = RuntimeEnvironment.getApplication() as MainApplication

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The OfflineMaps module as the React host created it for a started app. */
fun offlineMaps(): OfflineMapsModule {
  // Starting the activity first makes the host create its modules before the lookup.
  startApp()
  return app().reactHost.getNativeModule("OfflineMaps") as OfflineMapsModule
}

fun js(vararg pairs: Pair<String, Any?>) = JavaOnlyMap().apply { putAll(pairs) }

/** Publishes a test APK as release 1.1.0 in the update server's folder; the edit changes what latest-rider.json announces. */
fun publishRelease(folder: File, apk: String = "release", edit: JSONObject.() -> Unit = {}) {
  val bytes = File("target/release/$apk.apk").readBytes()
  File(folder, "shakhty-rider-1.1.0.apk").writeBytes(bytes)
  // Lowercase hex with two digits per byte. Negative bytes format unsigned, so byte -1 gives "ff"
  // and byte 10 gives "0a".
  val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  val release = JSONObject().put("version", "1.1.0").put("versionCode", 2).put("package", "ru.syrenia.rider").put("size", bytes.size).put("sha256", sha)
  // edit runs after the default fields are set, so it can override or remove any of them before
  // the file is written.
  File(folder, "latest-rider.json").writeText(release.apply(edit).toString())
}

/** Runs the main looper until the condition holds, letting background workers finish. */
fun idleUntil(condition: () -> Boolean) {
  // Up to 1500 rounds of idle, check and a 10 ms sleep, about 15 seconds of sleeping before
  // AssertionError. The looper always idles once, even when the condition is already true.
  repeat(1500) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    // The sleep gives background threads time to post their results to the main looper.
    Thread.sleep(10)
  }
  throw AssertionError("timed out")
}

/**
 * Depth-first and pre-order: the view, then each child's subtree in child order.
 */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

fun Activity.views() = window.decorView.tree()

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Matches a Button's exact text and throws NoSuchElementException when none matches.
 */
fun Activity.click(text: String) = views().first { it is Button && it.text == text }.performClick()

/** The map of the first MapView under the view, once it is ready and its style is loaded. */
fun View.mapWithStyle(): MapLibreMap {
  var map: MapLibreMap? = null
  // The MapView may join the tree only after some looper work, so it is awaited before the lookup.
  idleUntil { tree().any { it is MapView } }
  (tree().first { it is MapView } as MapView).getMapAsync { map = it }
  // The getMapAsync callback may run on a later pass, so this waits until it has run and the style
  // has loaded.
  idleUntil { map?.style != null }
  return map!!
}

/**
 * Throws if the style is not loaded or no GeoJsonSource has that id.
 */
fun MapLibreMap.source(id: String) = JSONObject(style!!.getSourceAs<GeoJsonSource>(id)!!.geoJson)

/**
 * Position of the first marker with that title, or null when there is none.
 */
fun MapLibreMap.marker(title: String) = markers.firstOrNull { it.title == title }?.position
