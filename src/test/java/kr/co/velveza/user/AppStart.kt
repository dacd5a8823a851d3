package kr.co.velveza.user

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=AppStart`, with `-Dcode=1234` to
 * type a seller code and press continue. It starts the launcher activity the manifest names and
 * prints each activity shown, its visible texts and the WebView's URL, with a PNG under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        var activity = TestApp.launch().get()
        show(activity)
        System.getProperty("code")?.let { code ->
            activity.requireViewById<TextView>(R.id.inputSellerCode).text = code
            activity.requireViewById<View>(R.id.btnContinue).performClick()
        }
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            activity = TestApp.follow(activity).get()
            show(activity)
        }
    }

    private fun show(activity: Activity) {
        println("Activity: ${activity.javaClass.name}")
        fun walk(view: View) {
            when {
                !view.isShown -> return
                view is WebView -> println("WebView URL: ${view.url}")
                view is TextView -> println("Text: ${view.text.ifEmpty { view.hint ?: "" }}")
                view is ViewGroup -> for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        val root = activity.window.decorView
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/${activity.javaClass.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${png.absolutePath}")
    }
}
