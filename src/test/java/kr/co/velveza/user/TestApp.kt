package kr.co.velveza.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.UpdateServer

/**
 * Starts the app the way a user does, with https://app.example and https://m.shop.example pointed
 * at the stubs/ stand-in inside this JVM.
 */
object TestApp {
    val standIn = UpdateServer(File("stubs/www"))

    /** How many times the app has fetched the version JSON so far. */
    val versionChecks get() = standIn.requests.count { it == "/app_version.php" }

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host != "app.example" && url.host != "m.shop.example") {
                        throw IOException("no network here for $url")
                    }
                    val host = InetAddress.getLoopbackAddress().hostAddress
                    return URL("http", host, standIn.port, url.file).openConnection()
                }
            }
        }
    }

    /** Starts the activity the manifest names for the launcher, with the extras given. */
    fun launch(extras: Intent.() -> Unit = {}): ActivityController<out Activity> {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))
    }

    /** Starts the activity that [from] asked for last. */
    fun follow(from: Activity): ActivityController<out Activity> = start(shadowOf(from).nextStartedActivity)

    private fun start(intent: Intent): ActivityController<out Activity> {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs what is due on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, for the app's background threads. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
