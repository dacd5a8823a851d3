package kr.co.velveza.user

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        println(launch.map { it.activityInfo.name })
        val a = Robolectric.buildActivity(SellerCodeActivity::class.java).setup().get()
        println(a.findViewById<android.widget.TextView>(R.id.txtAppVersion)!!.text)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}
