/*
 * Checks the OfflineMaps module's address search, nearest-address lookup and routing against the
 * bundled data. Each method is called with a JsPromise, and the JavaOnlyMap or JavaOnlyArray it
 * settles with is read back. Route points are turned by nodes into grid row and column pairs, so
 * expected paths read as short strings. One test loads roads.bin into RoutingGraph directly to
 * check how it rejects altered files, and checks the fare calculation too.
 */
package ru.syrenia.maps

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.syrenia.JsPromise
import ru.syrenia.offlineMaps

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
  /**
   * Lazy, so the app is started and the module fetched on first use in each test.
   */
  private val maps by lazy { offlineMaps() }

  /**
   * Double.NaN stands in when a test gives no position.
   */
  private fun search(query: String, lat: Double = Double.NaN, lon: Double = Double.NaN) =
    JsPromise().also { maps.searchAddress(query, lat, lon, it) }.list.map { it as JavaOnlyMap }

  private fun labels(query: String, lat: Double = Double.NaN, lon: Double = Double.NaN) = search(query, lat, lon).map { it["label"] }

  private fun route(a: Pair<Double, Double>, b: Pair<Double, Double>) =
    JsPromise().also { maps.calculateRoute(a.first, a.second, b.first, b.second, it) }.await()

  /** The route's points as node indexes of roads.bin's grid, e.g. "0,2" for row 0, column 2. */
  private fun nodes(result: JsPromise) = (result.map["points"] as JavaOnlyArray).map {
    val p = it as JavaOnlyMap
    "%.0f,%.0f".format((p["latitude"] as Double - 47.709462) / 0.00135, (p["longitude"] as Double - 40.215486) / 0.002)
  }

  private val sadovaya10 = 47.709582 to 40.213636
  private val sadovodcheskaya3 = 47.712282 to 40.213636
  private val lenina5 = 47.710932 to 40.211636

  @Test fun searchFindsHousesByStemAndExactNumberNearestFirst() {
    val found = search("ул. Садовая 12")
    assertEquals(listOf("улица Садовая, 12", "улица Садоводческая, 12"), found.map { it["label"] })
    // An exact street and number match is not marked alternative.
    assertEquals(false, found[0]["alternative"])
    assertEquals(47.709582, found[0]["latitude"] as Double, 1e-9)
  }

  @Test fun searchRanksKindAndDistanceCorrectsOneTypoAndFallsBack() {
    // Streets first without a number, the nearer of two sharing a stem first.
    assertEquals(listOf("улица Садоводческая", "улица Садовая"), labels("садов", 47.7122, 40.2155).take(2))
    // The same query from a position near Садовая puts Садовая first, where the previous line put
    // Садоводческая first.
    assertEquals(listOf("улица Садовая", "улица Садоводческая"), labels("садов", 47.7094, 40.2155).take(2))
    assertEquals(listOf("улица Садовая, 12"), labels("Садовая 12", 47.7094, 40.2155).take(1))
    // One typo, then number prefixes, then the first word alone: all marked alternative.
    val corrected = search("Ленна")
    // "Ленна" is one letter short of Ленина and is still found, marked alternative.
    assertEquals("улица Ленина", corrected[0]["label"])
    assertTrue(corrected.all { it["alternative"] == true })
    // With no house 1, the numbers starting with 1 are offered. The order of 12, 10 and 14 follows
    // distance from the given position.
    assertEquals(listOf("улица Садовая, 12", "улица Садовая, 10", "улица Садовая, 14", "улица Садоводческая, 12"), labels("садовая 1", 47.7094, 40.2155))
    assertTrue(search("садовая 1").all { it["alternative"] == true })
    // No result matches both words, so results for the first word alone come back.
    assertEquals(listOf("проспект Победы", "проспект Победы, 21"), labels("Победы Садовая"))
    // A single letter finds nothing.
    assertEquals(emptyList<Any>(), labels("С"))
    assertEquals(12, labels("улица").size)
  }

  @Test fun routeGivesRoadPointsMetersSecondsFareAndOffsets() {
    val route = route(sadovaya10, sadovodcheskaya3)
    val result = route.map
    // From the pickup's road point at column -1, the route runs east to column 0, north two rows,
    // then west to column -1.
    assertEquals(listOf("0,-1", "0,0", "1,0", "2,0", "2,-1"), nodes(route))
    val meters = result["meters"] as Double
    assertEquals(600.0, meters, 1.0)
    // Seconds equal meters divided by 8.5, so 600 m gives about 70.6 s.
    assertEquals(meters / 8.5, result["seconds"] as Double, 1e-9)
    assertEquals(100, result["fareRubles"])
    // The start offset is the distance from the pickup to its road point at 47.709462, 40.213486.
    assertEquals(RoutingGraph.distance(RoutingGraph.Point(47.709462, 40.213486), RoutingGraph.Point(47.709582, 40.213636)), result["startOffset"] as Double, 1e-6)
    assertEquals(17.4, result["endOffset"] as Double, 0.1)
  }

  @Test fun routeKeepsOneWaysAndTurnRules() {
    // No turn from Садовая onto Ленина (kind 0): round by Шевченко and Садоводческая.
    assertEquals(listOf("0,-1", "0,0", "1,0", "2,0", "2,-1", "2,-2", "1,-2"), nodes(route(sadovaya10, lenina5)))
    // Шевченко runs north only; Ленина southbound must turn onto Садовая (kind 2).
    assertEquals(listOf("1,0", "2,0", "2,-1", "2,-2", "1,-2", "0,-2", "0,-1"), nodes(route(47.7109 to 40.2156, sadovaya10)))
    // No road path leads from Ленина to this point to the south, so the route is rejected with
    // ROUTE_ERROR.
    val blocked = route(lenina5, 47.708232 to 40.211636)
    assertEquals("ROUTE_ERROR", blocked.code)
    assertEquals("Автомобильный проезд по данным OSM не найден. Выберите другую точку.", blocked.message)
    assertEquals("Точки слишком близко для автомобильного маршрута", route(lenina5, lenina5).message)
    assertEquals("Точка находится за пределами зоны дорожной сети", route(lenina5, 47.8 to 40.2).message)
  }

  @Test fun roadsFileMustBeExactAndFaresRoundToFiveWithAMinimum() {
    val bytes = maps.reactApplicationContext.assets.open("navigation/roads.bin").readBytes()
    assertTrue(runCatching { RoutingGraph(bytes.inputStream()) }.isSuccess)
    // One changed first byte makes the constructor throw IllegalArgumentException.
    val badMagic = bytes.copyOf().also { it[0] = 'X'.code.toByte() }
    assertTrue(runCatching { RoutingGraph(badMagic.inputStream()) }.exceptionOrNull() is IllegalArgumentException)
    // A single extra byte at the end is also rejected, with its own message.
    val trailing = runCatching { RoutingGraph((bytes + 0).inputStream()) }.exceptionOrNull()
    assertEquals("Unexpected routing data", trailing?.message)
    // 5000 m in 600 s costs 175 and 5200 m in 600 s costs 180, both multiples of five. The short
    // 1500 m trip costs 100.
    assertEquals(175, RoutingGraph.calculateFareRubles(5000.0, 600.0))
    assertEquals(100, RoutingGraph.calculateFareRubles(1500.0, 120.0))
    assertEquals(180, RoutingGraph.calculateFareRubles(5200.0, 600.0))
  }

  @Test fun nearestHouseUnder80Meters() {
    // A point near house 12 resolves to that house at longitude 40.215636.
    val near = JsPromise().also { maps.getNearestAddress(47.7096, 40.2157, it) }.map
    assertEquals("улица Садовая, 12", near["label"])
    assertEquals(40.215636, near["longitude"] as Double, 1e-9)
    // Farther from any house, the promise resolves with null and no error code, so it is not a
    // rejection.
    val far = JsPromise().also { maps.getNearestAddress(47.7101, 40.2165, it) }.await()
    assertTrue(far.isSettled)
    assertNull(far.value)
    assertNull(far.code)
  }
}
