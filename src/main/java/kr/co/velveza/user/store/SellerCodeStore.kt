/*
 * Keeps one trimmed seller code in private shared preferences, treating blank values as absent,
 * and adds static helpers that check a code's format and build its deal-list URL.
 */
package kr.co.velveza.user.store

import android.content.Context
import java.net.URLEncoder

class SellerCodeStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Reads map an empty string to null, so callers get a usable code or null.
     */
    var sellerCode: String?
        get() = prefs.getString(KEY_SELLER_CODE, null)?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            val normalized = value?.trim().orEmpty()
            prefs.edit().apply {
                // Null or whitespace-only input deletes the key.
                if (normalized.isEmpty()) {
                    remove(KEY_SELLER_CODE)
                } else {
                    putString(KEY_SELLER_CODE, normalized)
                }
                apply()
            }
        }

    fun hasSellerCode(): Boolean = !sellerCode.isNullOrBlank()

    companion object {
        private const val PREFS_NAME = "story09_user_prefs"
        private const val KEY_SELLER_CODE = "seller_code"

        private val CODE_PATTERN = Regex("^[a-zA-Z0-9_-]+$")

        // " ab" trims to "ab" and passes; "a" is too short, and "a.b" fails the pattern.
        fun isValidFormat(code: String): Boolean {
            val trimmed = code.trim()
            return trimmed.length >= 2 && trimmed.length <= 64 && CODE_PATTERN.matches(trimmed)
        }

        fun buildDealListUrl(mobileBase: String, sellerCode: String): String {
            // Trailing slashes are dropped before the path is joined, and URLEncoder turns a space
            // into "+".
            val base = mobileBase.trimEnd('/')
            val encoded = URLEncoder.encode(sellerCode.trim(), Charsets.UTF_8.name())
            return "$base/m_deal_list.php?code=$encoded&app=1"
        }
    }
}
