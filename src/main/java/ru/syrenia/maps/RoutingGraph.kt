/*
 * Loads a binary road graph with turn restrictions and finds the fastest car route between two
 * coordinates by an A*-style search. Both coordinates are snapped to their nearest graph nodes by
 * a linear scan. Each search state is an edge rather than a node, so turn rules keyed by the
 * incoming way can be checked. One extra state, numbered edgeCount, stands for the start before
 * any edge is taken. Outgoing edges per node are kept as linked lists in head and next.
 */
package ru.syrenia.maps

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.PriorityQueue
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.sqrt

class RoutingGraph(input: InputStream) {
    /**
     * kind 2 means only toWay may follow. Kind 0 forbids entering toWay. Kind 1 forbids it unless
     * the turn stays on the same way without reversing.
     */
    private data class Rule(val toWay: Long, val kind: Int)
    /**
     * cost is the travel time in seconds so far. score adds the straight-line estimate, and the
     * queue orders visits by score.
     */
    private data class Visit(val edge: Int, val cost: Double, val score: Double)
    data class Point(val latitude: Double, val longitude: Double)
    /**
     * startOffset and endOffset are the meters from each input point to its snapped node.
     */
    data class Route(val points: List<Point>, val meters: Double, val startOffset: Double, val endOffset: Double, val edgeIds: List<Int>)

    private val points: Array<Point>
    private val from: IntArray
    private val to: IntArray
    private val meters: DoubleArray
    private val seconds: DoubleArray
    private val ways: LongArray
    /**
     * head holds the last-read outgoing edge of each node, or -1 if it has none. next chains the
     * remaining edges, so a node's edges are walked in reverse file order.
     */
    private val head: IntArray
    private val next: IntArray
    private val rules = HashMap<Pair<Int, Long>, MutableList<Rule>>()

    init {
        DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input)).use { stream ->
            val magic = ByteArray(8)
            stream.readFully(magic)
            require(String(magic, Charsets.US_ASCII) == "SHROUTE1")
            val pointCount = stream.readInt()
            val edgeCount = stream.readInt()
            val ruleCount = stream.readInt()
            require(pointCount in 1 until 1_000_001)
            require(edgeCount in 1 until 2_500_001)
            require(ruleCount in 0 until 50_001)
            // Coordinates are stored as integer millionths of a degree, so 55750000 becomes 55.75.
            points = Array(pointCount) { Point(stream.readInt() / 1_000_000.0, stream.readInt() / 1_000_000.0) }
            from = IntArray(edgeCount); to = IntArray(edgeCount); meters = DoubleArray(edgeCount); seconds = DoubleArray(edgeCount)
            ways = LongArray(edgeCount); head = IntArray(pointCount) { -1 }; next = IntArray(edgeCount)
            for (i in 0 until edgeCount) {
                from[i] = stream.readInt(); to[i] = stream.readInt()
                // Length is stored in centimeters, so 12345 becomes 123.45 m.
                meters[i] = stream.readInt() / 100.0; seconds[i] = stream.readFloat().toDouble()
                ways[i] = stream.readLong()
                require(from[i] in points.indices && to[i] in points.indices && meters[i] > 0.0 && seconds[i] > 0.0 && seconds[i].isFinite())
                next[i] = head[from[i]]; head[from[i]] = i
            }
            repeat(ruleCount) {
                val node = stream.readInt(); val fromWay = stream.readLong(); val toWay = stream.readLong(); val kind = stream.readUnsignedByte()
                require(node in points.indices && kind in 0..2)
                rules.getOrPut(node to fromWay) { mutableListOf() }.add(Rule(toWay, kind))
            }
            // Any trailing byte after the last rule makes the data invalid.
            require(stream.read() == -1) { "Unexpected routing data" }
        }
    }

    private fun nearest(p: Point): Pair<Int, Double> {
        require(p.latitude.isFinite() && p.longitude.isFinite())
        var best = -1
        var bestDistance = Double.POSITIVE_INFINITY
        for (i in points.indices) {
            val value = distance(p, points[i])
            if (value < bestDistance) { bestDistance = value; best = i }
        }
        // The snapped node must lie within 5 km of the requested point.
        require(best >= 0 && bestDistance <= 5_000.0) { "Точка находится за пределами зоны дорожной сети" }
        return best to bestDistance
    }

    private fun allowed(previous: Int, edge: Int): Boolean {
        // The virtual start state has no incoming way, so every first edge is allowed.
        if (previous == from.size) return true
        val node = from[edge]
        val restrictions = rules[node to ways[previous]] ?: return true
        val onlyAllowed = restrictions.filter { it.kind == 2 }
        if (onlyAllowed.isNotEmpty() && onlyAllowed.none { it.toWay == ways[edge] }) return false
        // When an only-rule applies, an edge that leads straight back to the previous edge's
        // origin is refused.
        if (onlyAllowed.isNotEmpty() && to[edge] == from[previous]) return false
        for (rule in restrictions) {
            if (rule.kind == 2 || rule.toWay != ways[edge]) continue
            if (rule.kind != 0 && ways[previous] == ways[edge] && to[edge] != from[previous]) continue
            return false
        }
        return true
    }

    fun route(a: Point, b: Point): Route {
        val start = nearest(a); val end = nearest(b)
        require(start.first != end.first) { "Точки слишком близко для автомобильного маршрута" }
        val startNode = start.first
        val endNode = end.first
        // Index from.size is the virtual start state, which is why both arrays have one extra
        // slot.
        val state = from.size
        val distances = DoubleArray(state + 1) { Double.POSITIVE_INFINITY }
        val previous = IntArray(state + 1) { -1 }
        val queue = PriorityQueue<Visit>(compareBy { it.score })
        distances[state] = 0.0
        // Meters divided by 40 give seconds at 40 m/s. This is the estimate added to cost in every
        // score.
        queue += Visit(state, 0.0, distance(points[startNode], points[endNode]) / 40.0)
        var best = -1
        var guard = 0
        while (queue.isNotEmpty()) {
            // Search stops with an error after 1,500,000 polls or when the thread is interrupted.
            check(++guard <= 1_500_000 && !Thread.currentThread().isInterrupted) { "Расчёт маршрута остановлен" }
            val current = queue.poll() ?: break
            // A queue entry whose cost is worse than the recorded best is stale and is skipped.
            if (current.cost > distances[current.edge] + 1e-8) continue
            val node = if (current.edge == state) startNode else to[current.edge]
            // The goal is checked when an edge is polled, not when it is queued, so the recorded
            // cost for best no longer changes.
            if (node == endNode) { best = current.edge; break }
            var edge = head[node]
            while (edge >= 0) {
                if (allowed(current.edge, edge)) {
                    val cost = current.cost + seconds[edge]
                    if (cost < distances[edge]) {
                        distances[edge] = cost; previous[edge] = current.edge
                        queue += Visit(edge, cost, cost + distance(points[to[edge]], points[endNode]) / 40.0)
                    }
                }
                edge = next[edge]
            }
        }
        require(best >= 0) { "Автомобильный проезд по данным OSM не найден. Выберите другую точку." }
        val edges = ArrayList<Int>()
        var edge = best
        // Following previous from best leads back to the start state. A -1 would mean a broken
        // chain.
        while (edge != state) {
            check(edge >= 0); edges += edge; edge = previous[edge]
        }
        edges.reverse()
        val path = ArrayList<Point>(edges.size + 1)
        path += points[startNode]
        for (id in edges) path += points[to[id]]
        // Only length is summed. The route carries no time.
        return Route(path, edges.sumOf { meters[it] }, start.second, end.second, edges)
    }

    companion object {
        fun distance(a: Point, b: Point): Double {
            val earthRadius = 6_371_000.0
            val lat1 = Math.toRadians(a.latitude)
            val lat2 = Math.toRadians(b.latitude)
            val lon = Math.toRadians(b.longitude - a.longitude)
            val s = kotlin.math.sin((lat2 - lat1) / 2).let { it * it } +
                kotlin.math.cos(lat1) * kotlin.math.cos(lat2) * kotlin.math.sin(lon / 2).let { it * it }
            // Clamping keeps rounding error from pushing s outside asin's domain.
            return 2 * earthRadius * asin(sqrt(s.coerceIn(0.0, 1.0)))
        }

        fun calculateFareRubles(meters: Double, seconds: Double): Int {
            // The first kilometer is free. For example, 5000 m and 600 s give 4 km and 10 min, so
            // raw is 80+56+40=176. That rounds to the nearest 5, giving 175. Any total below 100
            // is raised to 100.
            val kilometers = max(0.0, (meters - 1_000.0) / 1_000.0)
            val minutes = max(0.0, seconds / 60.0)
            val raw = max(100.0, 80.0 + 14.0 * kilometers + 4.0 * minutes)
            return (Math.round(raw / 5.0) * 5).toInt()
        }
    }
}
