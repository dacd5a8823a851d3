/*
 * Tests the seller code entry screen the launcher opens: first entry, input validation, skipping
 * the screen when a code is stored, and forcing it with extras. Each test drives the screen
 * through its views, then checks the code in SellerCodeStore and the next started activity.
 */
package kr.co.velveza.user

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import kr.co.velveza.user.TestApp.follow
import kr.co.velveza.user.TestApp.launch
import kr.co.velveza.user.TestApp.versionChecks
import kr.co.velveza.user.TestApp.waitFor
import kr.co.velveza.user.store.SellerCodeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SellerCodeActivityTest {
    private val store = SellerCodeStore(RuntimeEnvironment.getApplication())

    @Test
    fun firstStartTakesTheCodeAndOpensMain() {
        val checks = versionChecks
        val entry = launch().get()
        assertTrue(entry is SellerCodeActivity)
        // The entry screen also triggers a version request, which runs on a background thread.
        waitFor { versionChecks > checks }
        assertEquals("v1.0.9", entry.requireViewById<TextView>(R.id.txtAppVersion).text.toString())
        val input = entry.requireViewById<TextView>(R.id.inputSellerCode)
        // The field accepts digits only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.inputType)

        input.text = "1234"
        // A valid code is stored, the entry screen finishes, and the MainActivity it starts shows
        // the code in its badge.
        entry.requireViewById<View>(R.id.btnContinue).performClick()

        assertEquals("1234", store.sellerCode)
        assertTrue(entry.isFinishing)
        val main = follow(entry).get()
        assertTrue(main is MainActivity)
        assertEquals("1234", main.requireViewById<TextView>(R.id.badgeSellerCode).text.toString())
    }

    @Test
    fun emptyOrShortCodeShowsTheErrorUnderTheField() {
        val entry = launch().get()
        val input = entry.requireViewById<TextView>(R.id.inputSellerCode)
        val error = entry.requireViewById<TextView>(R.id.inputError)

        // Continuing with an empty field shows the invalid-code message under it.
        entry.requireViewById<View>(R.id.btnContinue).performClick()
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(entry.getString(R.string.seller_code_invalid), error.text.toString())

        // Hidden again by hand so the next check proves the done action shows it anew for the
        // one-digit code.
        error.visibility = View.GONE
        input.text = "1"
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.VISIBLE, error.visibility)

        // A rejected code is neither stored nor followed by any started screen.
        assertNull(store.sellerCode)
        assertNull(shadowOf(entry).nextStartedActivity)
    }

    @Test
    fun returningSellerGoesStraightToMain() {
        store.sellerCode = "1234"
        val entry = launch().get()
        assertTrue(entry.isFinishing)
        val main = follow(entry).get()
        assertEquals("1234", main.requireViewById<TextView>(R.id.badgeSellerCode).text.toString())
    }

    /**
     * EXTRA_FORCE_INPUT keeps the screen open even with a stored code; EXTRA_PRESET_CODE fills the
     * field, and without it the stored code does.
     */
    @Test
    fun forceInputKeepsTheEntryScreenWithPresetElseStoredCode() {
        store.sellerCode = "1234"
        val preset = launch {
            putExtra(SellerCodeActivity.EXTRA_FORCE_INPUT, true)
            putExtra(SellerCodeActivity.EXTRA_PRESET_CODE, "5678")
        }.get()
        assertTrue(!preset.isFinishing)
        assertEquals("5678", preset.requireViewById<TextView>(R.id.inputSellerCode).text.toString())

        val stored = launch { putExtra(SellerCodeActivity.EXTRA_FORCE_INPUT, true) }.get()
        assertEquals("1234", stored.requireViewById<TextView>(R.id.inputSellerCode).text.toString())
    }
}
