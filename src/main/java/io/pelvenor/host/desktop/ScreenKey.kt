package io.pelvenor.host.desktop

/**
 * Identifier for a physical screen: an id string, the screen bounds and the
 * enumeration [index].
 */
data class ScreenKey(
    val idString: String,
    val boundsX: Int,
    val boundsY: Int,
    val boundsW: Int,
    val boundsH: Int,
    val index: Int,
)
