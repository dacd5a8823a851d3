/*
 * Checks a remote JSON endpoint for a newer build of this app and, if one is marked ready,
 * downloads its APK into the cache directory, verifies it and hands it to the system installer.
 * Network and file work runs on a single background thread, and every dialog step is posted to the
 * main thread through mainHandler. Control flows from fetchVersionInfo through the version
 * comparison and an optional install-permission prompt, then startDownloadAndInstall, downloadApk,
 * isSignedLikeInstalledApp and finally launchInstaller. The inFlight flag is shared by both
 * threads and blocks a second check while one is running.
 */
package kr.co.velveza.user.update

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import kr.co.velveza.user.BuildConfig
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Uses the activity for dialogs, the package manager, the cache directory and starting the
 * installer.
 */
class AppUpdateChecker(private val activity: Activity) {

    /**
     * Single-threaded, so the version fetch and the later download job never run at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var progressDialog: ProgressDialog? = null
    /**
     * Stays true from the start of a check until its flow ends, whether by stopping early,
     * failing, showing the prompt or launching the installer.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * @param forcePromptInstallPermission when true and installs from this source are not allowed,
     * asks the user to grant the permission instead of downloading.
     */
    fun checkAndUpdateIfNeeded(forcePromptInstallPermission: Boolean = true) {
        // getAndSet tests and sets the flag in one step, so a call made while a check is running
        // returns at once.
        if (inFlight.getAndSet(true)) return
        executor.execute {
            try {
                // Returns null on a non-2xx status; network and JSON errors are caught by the
                // outer catch, which clears the flag.
                val info = fetchVersionInfo()
                if (info == null) {
                    inFlight.set(false)
                    return@execute
                }

                // Missing keys fall back to defaults: with no "ready" key the update is skipped,
                // while a missing "force_update" counts as forced.
                val remoteCode = info.optInt("version_code", 0)
                val remoteName = info.optString("version_name", "")
                val apkUrl = info.optString("apk_url", "")
                val ready = info.optBoolean("ready", false)
                val force = info.optBoolean("force_update", true)

                // Example: installed VERSION_CODE 41, remote 42, ready true and a non-blank
                // apk_url continue; a remote code of 41 stops here.
                if (!ready || remoteCode <= BuildConfig.VERSION_CODE || apkUrl.isBlank()) {
                    inFlight.set(false)
                    return@execute
                }

                // Dialogs must be built on the main thread, and the activity may have finished
                // while the fetch ran.
                mainHandler.post {
                    if (activity.isFinishing) {
                        inFlight.set(false)
                        return@post
                    }
                    // When the permission is missing, nothing is downloaded; the flag is cleared
                    // once the user presses either button.
                    if (forcePromptInstallPermission && !canInstallPackages()) {
                        promptInstallPermission(remoteName) {
                            inFlight.set(false)
                        }
                        return@post
                    }
                    startDownloadAndInstall(apkUrl, remoteName, force)
                }
            } catch (_: Exception) {
                inFlight.set(false)
            }
        }
    }

    /**
     * Before API 26 there is no per-app install permission to query, so this reports true.
     */
    private fun canInstallPackages(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun promptInstallPermission(remoteName: String, onDismiss: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("업데이트 준비")
            .setMessage(
                "새 버전(v$remoteName)을 설치하려면\n" +
                    "「이 출처 허용」권한이 필요합니다.\n" +
                    "설정 화면에서 허용한 뒤 앱을 다시 열어 주세요.",
            )
            .setCancelable(false)
            .setPositiveButton("설정으로 이동") { _, _ ->
                try {
                    // Opens this app's own unknown-sources settings page; if no activity handles
                    // that intent, the catch opens the general security settings.
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
                // Runs after either settings launch, so a later check can start once the user
                // returns.
                onDismiss()
            }
            .setNegativeButton("나중에") { _, _ ->
                onDismiss()
            }
            .show()
    }

    /**
     * Shows the dialog on the main thread, then queues the download on the executor.
     */
    private fun startDownloadAndInstall(apkUrl: String, remoteName: String, forceUpdate: Boolean) {
        showProgress("새 버전(v$remoteName) 다운로드 중…")
        executor.execute {
            try {
                val apkFile = downloadApk(apkUrl)
                mainHandler.post {
                    dismissProgress()
                    if (apkFile != null && apkFile.exists()) {
                        // The flag is cleared as soon as the installer is started; the install
                        // outcome is not tracked.
                        launchInstaller(apkFile)
                        inFlight.set(false)
                    } else {
                        inFlight.set(false)
                        // A failed download of a non-forced update ends without any message.
                        if (forceUpdate) {
                            AlertDialog.Builder(activity)
                                .setTitle("업데이트 실패")
                                .setMessage("새 버전 다운로드에 실패했습니다. 네트워크를 확인한 뒤 다시 시도해 주세요.")
                                .setPositiveButton("다시 시도") { _, _ ->
                                    inFlight.set(false)
                                    // Retry starts over from the version fetch, so the remote info
                                    // is read again.
                                    checkAndUpdateIfNeeded()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    }
                }
            } catch (_: Exception) {
                // Exceptions from the download land here; the dialog closes with no error message.
                mainHandler.post {
                    dismissProgress()
                    inFlight.set(false)
                }
            }
        }
    }

    private fun fetchVersionInfo(): JSONObject? {
        // The timestamp makes each request URL distinct, so a cached response is not reused.
        val url = URL("https://app.example/app_version.php?type=user&_=${System.currentTimeMillis()}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds.
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        return try {
            // Any status outside 200..299 gives null; the finally block disconnects in both cases.
            if (conn.responseCode !in 200..299) null
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadApk(apkUrl: String): File? {
        // If the directory cannot be created, FileOutputStream throws and the caller's catch
        // handles it.
        val dir = File(activity.cacheDir, "apk_updates")
        dir.mkdirs()
        // The fixed file name means each download replaces the one before, and the delete clears
        // any partial file left over.
        val out = File(dir, "sample-user-update.apk")
        if (out.exists()) out.delete()

        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }
        return try {
            // Returning null inside try still runs the finally block and its disconnect.
            if (conn.responseCode !in 200..299) return null
            // contentLengthLong is -1 when the length is unknown; coercing it to 0 turns progress
            // reporting off.
            val total = conn.contentLengthLong.coerceAtLeast(0L)
            BufferedInputStream(conn.inputStream).use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(16 * 1024)
                    var downloaded = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        output.write(buf, 0, n)
                        downloaded += n
                        if (total > 0) {
                            // Example: total 1,000,000 and downloaded 50,000 give 5, which is
                            // posted; 51,000 gives 5 again and is skipped.
                            val pct = ((downloaded * 100) / total).toInt()
                            // report progress in 5% steps only
                            if (pct != lastPct && pct % 5 == 0) {
                                lastPct = pct
                                mainHandler.post { updateProgress(pct) }
                            }
                        }
                    }
                    output.flush()
                }
            }
            // An empty body counts as a failed download.
            if (out.length() <= 0L) return null
            // A rejected file is deleted so it is not left in the cache.
            if (!isSignedLikeInstalledApp(out)) {
                out.delete()
                return null
            }
            out
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns true only when the APK declares this app's package name and its signers match the
     * installed app's signers; any exception gives false.
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        val pm = activity.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo ?: return false
                val installedSigners = installedInfo.apkContentsSigners.toSet()
                if (installedSigners.isEmpty()) return false
                // With several signers, both sets must be equal; with one signer, the archive's
                // certificate history must contain every installed signer, so an APK signed with a
                // rotated key whose history includes the current certificate passes.
                if (archiveInfo.hasMultipleSigners()) {
                    archiveInfo.apkContentsSigners.toSet() == installedSigners
                } else {
                    archiveInfo.signingCertificateHistory.toSet().containsAll(installedSigners)
                }
            } else {
                // Before API 28 only the legacy signatures array is available, and the check needs
                // identical, non-empty signer sets.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != activity.packageName) return false
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures?.toSet() ?: return false
                @Suppress("DEPRECATION")
                val installedSigners = installed.signatures?.toSet() ?: return false
                installedSigners.isNotEmpty() && archiveSigners == installedSigners
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun launchInstaller(apkFile: File) {
        // getUriForFile throws if no FileProvider is registered under this authority or if the
        // file lies outside its configured paths.
        val authority = "${activity.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(activity, authority, apkFile)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(install)
        } catch (_: Exception) {
            // Used when no activity accepts ACTION_VIEW for the package-archive type.
            val packageInstall = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                putExtra(Intent.EXTRA_RETURN_RESULT, false)
            }
            activity.startActivity(packageInstall)
        }
    }

    private fun showProgress(message: String) {
        // Closes any earlier dialog first, so progressDialog refers to only one dialog at a time.
        dismissProgress()
        progressDialog = ProgressDialog(activity).apply {
            setTitle("앱 업데이트")
            setMessage(message)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            // Progress is a percentage, matching the pct values posted from downloadApk.
            max = 100
            progress = 0
            setCancelable(false)
            show()
        }
    }

    private fun updateProgress(pct: Int) {
        progressDialog?.let {
            // coerceIn caps the value at 100 in case more bytes arrive than the declared content
            // length.
            if (it.isShowing) it.progress = pct.coerceIn(0, 100)
        }
    }

    private fun dismissProgress() {
        // dismiss can throw once the activity's window is gone; the error is ignored and the
        // reference is cleared anyway.
        try {
            progressDialog?.dismiss()
        } catch (_: Exception) {
        }
        progressDialog = null
    }

    companion object {
        /**
         * Each call creates a new checker with its own executor and flag, so the re-entry guard
         * only covers calls on the same instance.
         */
        fun maybeStart(activity: Activity) {
            if (activity.isFinishing) return
            val checker = AppUpdateChecker(activity)
            checker.checkAndUpdateIfNeeded()
        }
    }
}
