/*
 * Checks a remote JSON release record for this package, downloads a newer APK through the system
 * DownloadManager, verifies it and offers the system installer. The activity drives it with
 * resume, pause and close. Poll runs prepare on one background thread and posts the result to the
 * main looper, which shows the dialog, continues an install after the permission screen and
 * schedules the next poll. The download id and expected hash are kept in shared preferences, so a
 * pending download survives restarts. Cached, fetchedAt and verified are written on the worker
 * thread; the other mutable fields are used on the main thread.
 */
package ru.syrenia.update

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class ApkUpdates(private val activity: Activity) {
    private data class Release(val version: String, val code: Int, val hash: String, val size: Long)

    private val app = activity.applicationContext
    /**
     * Text after the last dot of the package name; it selects both the release record and the APK
     * path on the server.
     */
    private val role = app.packageName.substringAfterLast('.')
    private val installed = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
    private val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val prefs = app.getSharedPreferences("apkUpdates", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val origin = "https://apk.updates.example"
    private val mime = "application/vnd.android.package-archive"
    private var active = false
    private var busy = false
    private var cached: Release? = null
    private var fetchedAt = 0L
    /**
     * Download id whose dialog was already shown, so each ready download is offered once until
     * install fails or permission is refused; -1 means none.
     */
    private var offered = -1L
    /**
     * Download id waiting for the user to come back from the unknown-sources settings screen.
     */
    private var permissionFor = -1L
    /**
     * Download id whose file already passed verify, so the hash is not recomputed on every poll.
     */
    private var verified = -1L
    private var dialog: AlertDialog? = null
    private val tick = Runnable { poll() }

    fun resume() {
        active = true
        poll()
    }

    /**
     * A prepare already running still finishes, but its result is dropped because active is false.
     */
    fun pause() {
        active = false
        handler.removeCallbacks(tick)
    }

    fun close() {
        pause()
        dialog?.dismiss()
        // After shutdown the executor rejects new tasks, so this instance cannot be resumed again.
        worker.shutdown()
    }

    /**
     * Any non-200 answer, a record for another package, a malformed version or hash, a
     * non-positive size or broken JSON throws.
     */
    private fun latest(): Release {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shorten the reuse
        // window.
        val now = SystemClock.elapsedRealtime()
        cached?.takeIf { now - fetchedAt < 300000 }?.let { return it }  // Release info is reused for five minutes.
        val connection = URL("$origin/latest-$role.json").openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            check(connection.responseCode == HttpsURLConnection.HTTP_OK) { "Check failed." }
            val body = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val release = Release(body.getString("version"), body.getInt("versionCode"), body.getString("sha256"), body.getLong("size"))
            require(body.getString("package") == app.packageName && release.size > 0 &&
                release.version.matches(Regex("[0-9]+[.][0-9]+[.][0-9]+")) &&
                release.hash.matches(Regex("[0-9a-f]{64}")))
            cached = release
            fetchedAt = now
            return release
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Removing the download also deletes its file; clearing preferences makes the next prepare
     * enqueue a fresh download.
     */
    private fun discard(id: Long) {
        downloads.remove(id)
        prefs.edit().clear().commit()
        verified = -1
    }

    private fun verify(file: File, release: Release) {
        // Checking the size first avoids hashing a truncated file.
        check(file.length() == release.size) { "Check failed." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", matching the pattern
        // latest enforces.
        check(digest.digest().joinToString("") { "%02x".format(it) } == release.hash) { "Check failed." }
        val archive = requireNotNull(app.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES))
        // The archive must be this package at the announced version, signed like the installed app.
        check(archive.packageName == app.packageName && archive.versionCode == release.code &&
            archive.signatures?.isNotEmpty() == true && archive.signatures!!.toSet() == installed.signatures?.toSet()) { "Check failed." }
    }

    /**
     * Returns the release and id only for a verified, ready APK; null means nothing newer or still
     * downloading; errors throw.
     */
    private fun prepare(): Pair<Release, Long>? {
        val release = latest()
        var id = prefs.getLong("id", -1)
        // A stored download is dropped once the installed versionCode has reached the release, or
        // when the server announces a different hash.
        if (id >= 0 && (release.code <= installed.versionCode || release.hash != prefs.getString("hash", null))) { discard(id); id = -1 }
        if (release.code <= installed.versionCode) return null
        val name = "podvezi-update-${release.code}.apk"
        val file = File(requireNotNull(app.getExternalFilesDir(null)), name)
        if (id < 0) {
            // Removing a leftover file keeps the path that verify reads free for the new download.
            if (file.exists()) check(file.delete()) { "Check failed." }
            id = downloads.enqueue(
                DownloadManager.Request(Uri.parse("$origin/shakhty-$role-${release.version}.apk"))
                    .setTitle("Обновление «Подвези» ${release.version}").setMimeType(mime)
                    .setDestinationInExternalFilesDir(app, null, name)
            )
            // Stored synchronously, so a later run can keep polling this download or discard it
            // when the hash changes.
            prefs.edit().putLong("id", id).putString("hash", release.hash).commit()
        }
        // A null or empty cursor, e.g. a download removed elsewhere, gives -1 and is handled like
        // a failure.
        val status = downloads.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor?.moveToFirst() == true) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1
        }
        return when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                if (verified != id) {
                    // A file failing verification is removed with its record, so the next poll
                    // downloads again.
                    try { verify(file, release) } catch (error: Exception) { discard(id); throw error }
                    verified = id
                }
                release to id
            }
            -1, DownloadManager.STATUS_FAILED -> { discard(id); throw IllegalStateException("Download failed") }
            else -> null
        }
    }

    private fun poll() {
        // Busy keeps at most one prepare in flight.
        if (!active || busy) return
        busy = true
        worker.execute {
            val result = runCatching { prepare() }
            handler.post {
                busy = false
                if (active && !activity.isDestroyed && !activity.isFinishing) {
                    result.getOrNull()?.let { (release, id) ->
                        if (permissionFor == id) {
                            permissionFor = -1
                            if (allowed()) install(id) else offered = -1
                        } else if (offered != id && dialog?.isShowing != true) {
                            offered = id
                            dialog = AlertDialog.Builder(activity)
                                .setTitle("Обновление готово").setMessage("Установить «Подвези» ${release.version}?")
                                .setNegativeButton("Позже", null).setPositiveButton("Установить") { _, _ -> install(id) }.show()
                        }
                    }
                    // Failure waits 60 s. Null with a stored id, a download still running, waits 3
                    // s. Otherwise the wait is 300 s.
                    val delay = if (result.isFailure) 60_000L
                        else if (result.getOrNull() == null && prefs.contains("id")) 3_000L
                        else 300_000L
                    // Removing first leaves a single pending tick even when resume polled while
                    // one was queued.
                    handler.removeCallbacks(tick)
                    handler.postDelayed(tick, delay)
                }
            }
        }
    }

    private fun allowed() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || app.packageManager.canRequestPackageInstalls()

    private fun install(id: Long) {
        try {
            // Without permission, the id is remembered and the next ready poll continues the
            // install.
            if (!allowed()) {
                permissionFor = id
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${app.packageName}")
                ))
                return
            }
            activity.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(downloads.getUriForDownloadedFile(id)!!, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            offered = -1
            permissionFor = -1
            Toast.makeText(activity, "Не удалось открыть установщик Android", Toast.LENGTH_LONG).show()
        }
    }
}
