/*
 * Provides offline address search, reverse lookup and routing from bundled assets. The manifest
 * JSON in assets supplies coverage boxes and a hash of the address database. db copies that
 * database once into a hash-named folder under filesDir and opens it read-only. search normalizes
 * and stems Russian query words, then runs full-text queries with progressively looser fallbacks.
 * nearest picks the closest house-level row, and route hands off to a road graph loaded on first
 * use. The database handle, street vocabulary and graph are cached in plain fields with no
 * locking.
 */
package ru.syrenia.maps

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

object NavigationData {
    /**
     * alternative is set on every result of a search whose rows came from an autocorrected or
     * loosened query.
     */
    data class Address(val label: String, val latitude: Double, val longitude: Double, val alternative: Boolean = false) {
        fun point() = RoutingGraph.Point(latitude, longitude)
    }

    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var database: SQLiteDatabase? = null
    private var roads: RoutingGraph? = null
    /**
     * Filler words such as street, avenue and house abbreviations, dropped from queries by
     * normalize.
     */
    private val stopWords = setOf("ул", "улица", "проспект", "пр", "просп", "пер", "переулок", "г", "город", "д", "дом", "на", "в", "к", "до")

    /**
     * Reads and parses the manifest asset again on every call; covered and the first db call both
     * use it.
     */
    private fun manifest(context: Context) = JSONObject(context.assets.open("navigation/manifest.json").bufferedReader().use { it.readText() })

    fun covered(context: Context, point: RoutingGraph.Point): Boolean {
        val boxes = manifest(context).getJSONArray("coverage_boxes")
        for (i in 0 until boxes.length()) {
            val box = boxes.getJSONArray(i)
            // Each box is read as [minLon, minLat, maxLon, maxLat] with inclusive edges, so a
            // point on a border counts as covered.
            if (box.getDouble(0) <= point.longitude && point.longitude <= box.getDouble(2) &&
                box.getDouble(1) <= point.latitude && point.latitude <= box.getDouble(3)) return true
        }
        return false
    }

    private fun db(context: Context): SQLiteDatabase {
        database?.let { return it }
        // The first 16 characters of the database hash name the folder, so a changed bundled
        // database is copied into a fresh directory instead of reusing the old file.
        val hash = manifest(context).getJSONObject("files").getJSONObject("addresses.sqlite").getString("sha256").take(16)
        val dir = File(context.filesDir, "navigation-$hash"); dir.mkdirs()
        val file = File(dir, "addresses.sqlite")
        if (!file.exists()) {
            // Copying to a .part file and then renaming means exists() only sees a finished copy;
            // if the rename fails, check throws IllegalStateException.
            val tmp = File(dir, "addresses.part")
            context.assets.open("navigation/addresses.sqlite").use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output) } }
            check(tmp.renameTo(file))
        }
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).also { database = it }
    }

    /**
     * Suffixes are tried in array order and the first match wins, so longer endings must precede
     * their tails; for example, "ленинского" loses "ского" and becomes "ленин".
     */
    private val suffixes = arrayOf(
        "ского", "скому", "ском", "ская", "скую", "ской", "ское", "ские", "ских", "скими",
        "ного", "ному", "ном", "ная", "ную", "ной", "ное", "ные", "ных", "ными",
        "овского", "евского", "инского", "ого", "его", "ому", "ему", "ыми", "ими", "ых", "их",
        "ую", "юю", "ая", "яя", "ое", "ее", "ые", "ие", "ом", "ем", "ам", "ям", "ах", "ях",
        "ов", "ев", "ей", "ой", "ай", "ий", "ый", "а", "е", "и", "о", "у", "ы", "э", "ю", "я"
    )

    private fun stem(word: String): String {
        if (word.length <= 3 || word.first().isDigit()) return word
        // Stripping keeps at least three letters: "садовая" reaches "ая" and becomes "садов".
        for (suffix in suffixes) if (word.endsWith(suffix) && word.length - suffix.length >= 3) return word.substring(0, word.length - suffix.length)
        return word
    }

    private fun normalize(text: String): List<String> {
        // ё is folded to е and text is split on any run of non-letters and non-digits, so "д.5/2"
        // yields "д", "5", "2".
        val tokens = text.lowercase().replace('ё', 'е').split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        // If every token is a stop word, the raw tokens are kept so a query like "улица" still
        // searches.
        return tokens.filterNot { it in stopWords }.ifEmpty { tokens }
    }

    /**
     * True for equal strings, one substitution, one swap of neighbouring letters ("садов" vs
     * "сдаов"), or one inserted or deleted letter.
     */
    private fun oneTypo(a: String, b: String): Boolean {
        if (a == b) return true
        if (abs(a.length - b.length) > 1) return false
        if (a.length == b.length) {
            val diffs = a.indices.filter { a[it] != b[it] }
            return diffs.size == 1 || (diffs.size == 2 && diffs[1] == diffs[0] + 1 &&
                a[diffs[0]] == b[diffs[1]] && a[diffs[1]] == b[diffs[0]])
        }
        val short = if (a.length < b.length) a else b
        val long = if (a.length < b.length) b else a
        var i = 0
        // After the shared prefix, the rest of the short word must equal the long word minus one
        // letter: "садв" vs "садов" gives prefix 3, then "в" == "в".
        while (i < short.length && short[i] == long[i]) i++
        return short.substring(i) == long.substring(i + 1)
    }

    /**
     * Built once, from stems of words of four or more letters in kind=1 labels.
     */
    private var streetVocabulary: Set<String>? = null

    private fun corrected(context: Context, words: List<String>): List<String>? {
        val vocabulary = streetVocabulary ?: run {
            val result = mutableSetOf<String>()
            db(context).rawQuery("SELECT DISTINCT label FROM addresses WHERE kind=1", null).use { cursor ->
                while (cursor.moveToNext()) normalize(cursor.getString(0))
                    .filter { it.length >= 4 && !it.first().isDigit() }
                    .forEach { result.add(stem(it)) }
            }
            result.also { streetVocabulary = it }
        }
        var changed = false
        val result = words.map { word ->
            val stemmed = stem(word)
            // Short words, numbers and stems already in the vocabulary pass through unchanged.
            if (word.length < 4 || word.first().isDigit() || stemmed in vocabulary) word else {
                val matches = vocabulary.filter { oneTypo(stemmed, it) }
                // A word is replaced only when exactly one vocabulary stem is within one typo;
                // null is returned when nothing changed, so search skips the retry.
                if (matches.size == 1) { changed = true; matches[0] } else word
            }
        }
        return if (changed) result else null
    }

    fun search(context: Context, query: String, center: RoutingGraph.Point? = null): List<Address> {
        val words = normalize(query).take(10)
        if (words.isEmpty() || query.length < 2) return emptyList()
        // When no center is given, these fixed coordinates serve as the reference for distance
        // ordering.
        val lat = center?.latitude ?: 47.7094622
        val lon = center?.longitude ?: 40.2154859
        val out = mutableListOf<Address>()
        // A query containing a number ranks kind 2 rows first, the kind nearest reads; otherwise
        // it ranks kind 1, the kind the vocabulary uses.
        val kind = if (words.any { it.first().isDigit() }) 2 else 1
        // Rows are ordered by preferred kind, then squared degree distance with longitude scaled
        // by 0.45, then shorter label, with at most 80 rows.
        val sql = "SELECT a.label,a.latitude,a.longitude FROM address_fts JOIN addresses a ON a.id=address_fts.docid " +
            "WHERE address_fts MATCH ? ORDER BY CASE WHEN a.kind=? THEN 0 ELSE 1 END, " +
            "(a.latitude-?)*(a.latitude-?)+(a.longitude-?)*(a.longitude-?)*0.45,length(a.label) LIMIT 80"
        // Appends rows to out and returns false on any exception, such as a rejected MATCH
        // expression; true does not imply any rows were found.
        fun fetch(match: String): Boolean = try {
            db(context).rawQuery(sql, arrayOf(match, kind.toString(), lat.toString(), lat.toString(), lon.toString(), lon.toString())).use { c ->
                while (c.moveToNext()) out.add(Address(c.getString(0), c.getDouble(1), c.getDouble(2)))
            }; true } catch (e: Exception) { false }
        var autocorrected = false
        // In the first pass, words become prefix terms and numbers stay exact: "садовая 5" becomes
        // "садов* 5".
        fetch(words.joinToString(" ") { if (it.first().isDigit()) it else stem(it) + "*" })
        if (out.isEmpty()) corrected(context, words)?.let { fixed ->
            if (fetch(fixed.joinToString(" ") { if (it.first().isDigit()) it else stem(it) + "*" }))
                autocorrected = out.isNotEmpty()
        }
        // Дом не найден: ищем по префиксам всех слов, включая номер.
        if (out.isEmpty() && words.any { it.first().isDigit() }) {
            // Numbers also become prefixes here, so "5*" matches "5а" or "52".
            fetch(words.joinToString(" ") { (if (it.first().isDigit()) it else stem(it)) + "*" })
            autocorrected = true
        }
        // Последняя попытка: ищем только по первому слову.
        if (out.isEmpty() && words.size > 1) {
            fetch(stem(words.first()) + "*")
            autocorrected = true
        }
        // distinctBy keeps the first, best-ranked row for each label before results are capped at
        // 15.
        return out.distinctBy { it.label }.take(15).map { it.copy(alternative = autocorrected) }
    }

    fun nearest(context: Context, point: RoutingGraph.Point): Address? {
        // Candidates are limited to kind 2 rows within ±0.001 latitude and ±0.002 longitude.
        val c = db(context).rawQuery("SELECT label,latitude,longitude FROM addresses WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND kind=2",
            arrayOf((point.latitude - 0.001).toString(), (point.latitude + 0.001).toString(), (point.longitude - 0.002).toString(), (point.longitude + 0.002).toString()))
        // Only a row closer than 80, in the units of RoutingGraph.distance, can win; null means
        // none did.
        var best: Address? = null; var distance = 80.0
        c.use { while (it.moveToNext()) {
            val a = Address(it.getString(0), it.getDouble(1), it.getDouble(2))
            val d = RoutingGraph.distance(point, a.point()); if (d < distance) { distance = d; best = a }
        } }
        return best
    }

    fun route(context: Context, a: RoutingGraph.Point, b: RoutingGraph.Point): RoutingGraph.Route {
        // roads.bin is parsed on the first route call and the graph is reused after that.
        val graph = roads ?: RoutingGraph(context.assets.open("navigation/roads.bin")).also { roads = it }
        return graph.route(a, b)
    }
}
