package ru.syrenia

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.syrenia.maps.OfflineMapsModule
import ru.syrenia.rider.MainActivity
import ru.syrenia.rider.MainApplication

/** Plays JavaScript's side of a promise: remembers how it settled. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled.countDown() }
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  val isSettled get() = settled.count == 0L
  fun await() = apply { check(settled.await(20, TimeUnit.SECONDS)) }
  val map get() = await().value as JavaOnlyMap
  val list get() = await().value as JavaOnlyArray
}

fun app() = RuntimeEnvironment.getApplication() as MainApplication

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The OfflineMaps module as the React host created it for a started app. */
fun offlineMaps(): OfflineMapsModule {
  startApp()
  return app().reactHost.getNativeModule("OfflineMaps") as OfflineMapsModule
}

fun js(vararg pairs: Pair<String, Any?>) = JavaOnlyMap().apply { putAll(pairs) }
