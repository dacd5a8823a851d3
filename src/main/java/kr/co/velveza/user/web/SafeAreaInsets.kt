package kr.co.velveza.user.web

/**
 * Insets in top, bottom, left, right order, the order MainActivity builds them in.
 */
data class SafeAreaInsets(
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
)
