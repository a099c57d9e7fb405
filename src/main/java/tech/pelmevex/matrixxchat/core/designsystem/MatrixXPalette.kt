/*
 * Holds fixed Compose colours for brand, chat bubbles, chat canvas and status, with separate light
 * and dark variants for bubbles and canvas.
 */
package tech.pelmevex.matrixxchat.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Raw palette tokens.
 */
object MatrixXPalette {
    /**
     * Values are ARGB hex, and the leading FF means full opacity.
     */
    val Brand = Color(0xFF2A73D9)
    val BrandContainer = Color(0xFFD8E7FF)

    val IncomingBubbleLight = Color(0xFFFFFFFF)
    val OutgoingBubbleLight = Color(0xFFD9F6CF)

    val IncomingBubbleDark = Color(0xFF20252B)
    val OutgoingBubbleDark = Color(0xFF244C3A)

    val ChatCanvasLight = Color(0xFFE9E4DC)
    val ChatCanvasDark = Color(0xFF101418)

    val Online = Color(0xFF31B46D)
    val Warning = Color(0xFFE5A21A)
}
