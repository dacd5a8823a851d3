/*
 * Drives the app's update check end to end against files served from a per-test temporary folder,
 * reached through the https routing that TestApp installs. Each test writes a release description
 * and an APK with release, sets what the package manager reports about install permission and
 * signatures, and starts MainActivity through the launcher with a stored seller code. Progress is
 * observed through the count of version requests in versionChecks, the dialogs Robolectric
 * records, and the activities the main activity asks to start. The fetch runs off the main thread,
 * so every wait goes through waitFor, which also runs the main looper.
 */
package kr.co.velveza.user

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import kr.co.velveza.user.TestApp.follow
import kr.co.velveza.user.TestApp.idle
import kr.co.velveza.user.TestApp.launch
import kr.co.velveza.user.TestApp.standIn
import kr.co.velveza.user.TestApp.versionChecks
import kr.co.velveza.user.TestApp.waitFor
import kr.co.velveza.user.store.SellerCodeStore
import kr.co.velveza.user.update.AppUpdateChecker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Points the shared server at this test's folder and stores a valid code so the launcher
     * passes straight on to MainActivity.
     */
    @Before
    fun serveFromFolder() {
        standIn.root = folder.root
        SellerCodeStore(app).sellerCode = "1234"
    }

    /**
     * standIn lives in the TestApp object and outlives this class, so its root goes back to the
     * default files for the other tests.
     */
    @After
    fun serveDefault() {
        standIn.root = File("stubs/www")
    }

    private fun release(code: Int, ready: Boolean = true, apk: String = "https://app.example/user-$code.apk") {
        File(folder.root, "release.json").writeText(
            JSONObject().put("version_code", code).put("version_name", "1.1.0").put("apk_url", apk)
                .put("ready", ready).toString(),
        )
        File(folder.root, "user-$code.apk").writeBytes(ByteArray(40_000) { it.toByte() })
    }

    /**
     * Starts the app with installs allowed and a ready version 15 whose APK the package manager
     * reads as this package signed by [apkSigner]; the installed app is signed by "cafe01".
     */
    private fun startWithNewerApkSignedBy(apkSigner: String): Activity {
        release(15)
        // Builds signing info holding only the given signature.
        fun info(signer: String) = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(signer)))
        }
        val pm = shadowOf(app.packageManager)
        // Installs from unknown sources count as allowed here, so no settings prompt comes before
        // the download.
        pm.setCanRequestPackageInstalls(true)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = info("cafe01")
        // The package manager answers for this path only, so the checker must save its download
        // under this name in the cache for the signature comparison to see apkSigner.
        val download = File(app.cacheDir, "apk_updates/sample-user-update.apk")
        pm.setPackageArchiveInfo(
            download.absolutePath,
            PackageInfo().apply {
                packageName = app.packageName
                signingInfo = info(apkSigner)
            },
        )
        return startMain()
    }

    /** The app as a user opens it with a stored code; the update check runs 800 ms after resume. */
    private fun startMain(): Activity {
        // Counting from the current value lets waitFor detect the check this start triggers,
        // whatever earlier starts have already requested.
        val before = versionChecks
        val main = follow(launch().get()).get()
        // Advances the main looper clock by 800 ms so the check posted on resume runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        waitFor { versionChecks > before }
        return main
    }

    /**
     * Returns the latest showing alert dialog with the title; passing after skips that earlier
     * dialog, so a second dialog with the same title is told apart from the first.
     */
    private fun awaitDialog(title: String, after: AlertDialog? = null): AlertDialog {
        waitFor {
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            latest != null && latest !== after && latest.isShowing && shadowOf(latest).title == title
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        val main = startWithNewerApkSignedBy("cafe01")

        // Waits for the install activity, which is started only after the background download and
        // signature check finish.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI under the app's file provider, with read
        // permission granted so the installer can open it.
        assertEquals("content://kr.co.velveza.user.fileprovider/apk_updates/sample-user-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun failedFetchSameVersionNotReadyOrNoApkDoNothing() {
        // Nothing has been written to the folder yet, so this start's version fetch fails.
        val main = startMain()
        // Each step overwrites release.json: version 14, a version 15 not marked ready, and a
        // version 15 with an empty apk_url, each checked in turn through maybeStart.
        for (next in listOf({ release(14) }, { release(15, ready = false) }, { release(15, apk = "") })) {
            next()
            val before = versionChecks
            AppUpdateChecker.maybeStart(main)
            waitFor { versionChecks > before }
        }
        // Gives any late background result time to post before asserting that no dialog appeared
        // and nothing was started.
        Thread.sleep(300)
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun installsNotAllowedAskForThePermissionAndEitherButtonLetsALaterCheckRun() {
        val main = startMain()
        // Written after the start, so only the explicit checks below see the newer release;
        // install permission is never granted in this test.
        release(15)
        val checker = AppUpdateChecker(main)

        checker.checkAndUpdateIfNeeded()
        val settings = awaitDialog("업데이트 준비")
        // The positive button opens the unknown-sources settings page for this package.
        settings.click(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:kr.co.velveza.user", intent.dataString)

        // A later check must show a fresh dialog after the positive button, and another after the
        // negative one; a check blocked by an earlier answer would time out in awaitDialog.
        checker.checkAndUpdateIfNeeded()
        val later = awaitDialog("업데이트 준비", after = settings)
        later.click(DialogInterface.BUTTON_NEGATIVE)
        checker.checkAndUpdateIfNeeded()
        awaitDialog("업데이트 준비", after = later)
    }

    @Test
    fun apkSignedByOthersIsDeletedAndTheForcedUpdateOffersRetry() {
        val main = startWithNewerApkSignedBy("beef02")

        // The APK's signer differs from the installed one, so after the progress dialog the
        // download is rejected and the failure dialog appears.
        val failed = awaitDialog("업데이트 실패")
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        // The rejected file is removed from the cache and no installer is started.
        assertFalse(File(main.cacheDir, "apk_updates/sample-user-update.apk").exists())
        assertNull(shadowOf(main).nextStartedActivity)

        val before = versionChecks
        // The positive button retries: a new version request is made and, with the same mismatch,
        // a new failure dialog shows.
        failed.click(DialogInterface.BUTTON_POSITIVE)
        awaitDialog("업데이트 실패", after = failed)
        assertTrue(versionChecks > before)
    }
}
