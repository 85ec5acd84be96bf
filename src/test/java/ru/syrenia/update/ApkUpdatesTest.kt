/*
 * Drives the app's self-update flow under Robolectric. An UpdateServer serves release files that
 * each test writes into a shared temp folder, and the launched MainActivity polls them and queues
 * a DownloadManager download. The helpers then act as Android's download service and package
 * manager: they fetch the APK and register its archive info and signer. The tests check the ready
 * dialog and install intents, which bad downloads and release files are dropped, and how the
 * one-minute retry, five-minute cache and three-second download polls line up with the main
 * looper's clock.
 */
package ru.syrenia.update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.jar.JarFile
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import ru.syrenia.app
import ru.syrenia.idleUntil
import ru.syrenia.publishRelease
import ru.syrenia.rider.MainActivity
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class ApkUpdatesTest {
  companion object {
    /**
     * Shared by every test: publishRelease writes into it and the server serves it, so each test
     * overwrites the previous test's release file.
     */
    private val folder = Files.createTempDirectory("updates").toFile()
    private lateinit var server: UpdateServer

    @BeforeClass @JvmStatic fun serve() { server = UpdateServer(folder, File("target/server.p12"), "changeit".toCharArray(), 443) }

    @AfterClass @JvmStatic fun stop() = server.close()

    /** The APK's real signer, read as the package manager would. */
    fun signer(apk: File) = JarFile(apk, true).use { jar ->
      val entry = jar.getJarEntry("AndroidManifest.xml")
      // JarFile verifies an entry only as its stream is read to the end, and codeSigners stays
      // null until then, so the bytes are read and discarded.
      jar.getInputStream(entry).use { it.readBytes() }
      // The first certificate of the first signer's path is the signing certificate, and its
      // encoding is what a package Signature holds.
      Signature(entry.codeSigners[0].signerCertPath.certificates[0].encoded)
    }
  }

  private val packages get() = shadowOf(app().packageManager)
  private val downloads get() = app().getSystemService(DownloadManager::class.java)!!
  private val mainLooper get() = shadowOf(Looper.getMainLooper())

  private fun publish(apk: String = "release", edit: JSONObject.() -> Unit = {}) = publishRelease(folder, apk, edit)

  /** Starts the app, installed with the release signer's signature, and resumes it. */
  private fun launch(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
    // The signature is set before resume, so code that runs on resume already sees the installed
    // app as release-signed.
    packages.getInternalMutablePackageInfo(app().packageName).signatures = arrayOf(signer(File("target/release/release.apk")))
    return controller.resume()
  }

  /**
   * Lists the ids of every download known to the download manager, in cursor order; awaitQueued
   * takes the last one as the newest.
   */
  private fun queued() = downloads.query(DownloadManager.Query()).use { cursor ->
    buildList { while (cursor.moveToNext()) add(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))) }
  }

  /** Waits for a queued download, and for the poll that queued it to end. */
  private fun awaitQueued(): Long {
    idleUntil { queued().isNotEmpty() }
    // Without this, a poll still running could schedule work that a later settle would mistake for
    // the next poll.
    settle()
    return queued().last()
  }

  /** Android's download service fetches the request to its destination; its package manager reads the APK. */
  private fun deliver(id: Long, apk: String = "release", status: Int = DownloadManager.STATUS_SUCCESSFUL) {
    val request = shadowOf(shadowOf(downloads).getRequest(id))
    assertEquals("https://apk.updates.example/shakhty-rider-1.1.0.apk", request.uri.toString())
    val file = File(request.destination.path!!)
    // The bytes come from the update server, so the file matches what the release info announced
    // unless a test edited that info.
    URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    // The package manager does not parse the downloaded file itself, so the archive info of the
    // named prebuilt APK is registered under the file's path, with the signer read from the
    // downloaded bytes; "other-package" thus yields another package's info.
    val info = app().packageManager.getPackageArchiveInfo("target/release/$apk.apk", 0)!!
    packages.setPackageArchiveInfo(file.path, info.apply { signatures = arrayOf(signer(file)) })
    // The status is set last, so a poll never sees success before the file is complete.
    request.status = status
  }

  /** Advances the clock by the seconds given, then waits for the poll that runs to end: it schedules the next one. */
  private fun settle(seconds: Long = 0) {
    mainLooper.idleFor(Duration.ofSeconds(seconds))
    // Waits until some task is queued at least two seconds past now, which the doc comment takes
    // as the next poll being scheduled.
    idleUntil { mainLooper.lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 2_000 }
  }

  @Test fun newerVerifiedReleaseIsOfferedOnceAndInstalledAfterUnknownSourcesAreAllowed() {
    publish()
    val controller = launch()
    val id = awaitQueued()
    // Release info is reused for five minutes: a broken file now changes nothing.
    File(folder, "latest-rider.json").writeText("{}")
    deliver(id)
    // Three seconds is one download poll, which sees the delivered file.
    settle(3)
    idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    assertEquals("Обновление готово", shadowOf(dialog).title)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    mainLooper.idle()
    val activity = controller.get()
    // The positive button sends the user to the unknown-sources settings first, because installs
    // are not yet allowed.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    packages.setCanRequestPackageInstalls(true)
    // The installer is started only after the activity resumes with installs now allowed.
    controller.pause().resume()
    idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
    val installer = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals(downloads.getUriForDownloadedFile(id), installer.data)
    // Five minutes later the same dialog is still the latest, so the release was not offered a
    // second time.
    settle(300)
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
  }

  @Test fun badDownloadsAreDiscardedAndRetriedAfterAMinute() {
    // Each case spoils one check: size, hash, package name, announced versionCode against the APK,
    // signer, or a failed download.
    val cases = listOf<Triple<String, JSONObject.() -> Unit, Int>>(
      Triple("release", { put("size", getLong("size") + 1) }, DownloadManager.STATUS_SUCCESSFUL),
      Triple("release", { put("sha256", "0".repeat(64)) }, DownloadManager.STATUS_SUCCESSFUL),
      Triple("other-package", {}, DownloadManager.STATUS_SUCCESSFUL),
      Triple("release", { put("versionCode", 3) }, DownloadManager.STATUS_SUCCESSFUL),
      Triple("other-signer", {}, DownloadManager.STATUS_SUCCESSFUL),
      Triple("release", {}, DownloadManager.STATUS_FAILED),
    )
    for ((apk, edit, status) in cases) {
      publish(apk, edit)
      val controller = launch()
      val id = awaitQueued()
      deliver(id, apk, status)
      settle(3)
      idleUntil { shadowOf(downloads).getRequest(id) == null }
      // Fifty-nine seconds after the discard nothing is queued yet, and the settle(1) below
      // reaches the full minute, which queues a new download with a larger id.
      mainLooper.idleFor(Duration.ofSeconds(59))
      assertTrue(queued().isEmpty())
      settle(1)
      assertTrue(awaitQueued() > id)
      assertNull(ShadowAlertDialog.getLatestAlertDialog())
      // Tearing down the activity and removing leftover downloads lets the next case start with an
      // empty queue.
      controller.pause().stop().destroy()
      downloads.remove(*queued().toLongArray())
    }
  }

  @Test fun staleOrChangedReleasesQueueNothingAndPollingFollowsTheActivity() {
    // A versionCode of 1 is not newer than the installed app, so the first poll queues nothing.
    publish { put("versionCode", 1) }
    val first = launch()
    settle()
    assertTrue(queued().isEmpty())
    // Not newer: polled again in five minutes, when the cached release info has expired.
    publish()
    // At 299 seconds the cached, older info is still in use; one more second expires it.
    mainLooper.idleFor(Duration.ofSeconds(299))
    assertTrue(queued().isEmpty())
    settle(1)
    val stale = awaitQueued()
    first.pause().stop().destroy()
    // A stored download whose announced hash has changed is dropped for a new one.
    publish("other-signer")
    val second = launch()
    // The new signer's APK has a different hash, so the stored download is removed before a new
    // one is queued.
    idleUntil { shadowOf(downloads).getRequest(stale) == null }
    val id = awaitQueued()
    // A download in progress is polled every three seconds, but not while paused.
    second.pause()
    deliver(id, "other-signer")
    mainLooper.idleFor(Duration.ofSeconds(10))
    // Ten seconds of pause covers three download polls, yet the rejected download is still
    // present.
    assertTrue(shadowOf(downloads).getRequest(id) != null)
    second.resume()
    idleUntil { shadowOf(downloads).getRequest(id) == null }
  }

  @Test fun malformedReleaseFilesAreRejected() {
    val edits = listOf<JSONObject.() -> Unit>({ put("version", "1.1") }, { put("sha256", "XYZ") }, { put("package", "ru.syrenia.driver") })
    publish(edit = edits[0])
    val controller = launch()
    // Each malformed file queues nothing; a minute later the next edit is published and polled,
    // ending with an unedited file.
    for (edit in edits.drop(1) + listOf<JSONObject.() -> Unit>({})) {
      settle()
      assertTrue(queued().isEmpty())
      publish(edit = edit)
      settle(60)
    }
    // A missing release file is also retried a minute later, and the final valid file then queues
    // a download.
    File(folder, "latest-rider.json").delete()
    settle(60)
    publish()
    settle(60)
    awaitQueued()
    controller.pause()
  }
}
