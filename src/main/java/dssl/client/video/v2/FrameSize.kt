/*
 * Holds immutable frame dimensions with a derived pixel area and a check against three half-height
 * presets. Equality is the data-class field comparison, so 704x288 counts as half.
 */
package dssl.client.video.v2

data class FrameSize(
    val width: Int = 0,
    val height: Int = 0) {

    val area: Int get() = width * height
    val isHalf: Boolean get() {
        return equals(HALF_VGA)
                || equals(HALF_D1_NTSC)
                || equals(HALF_D1_PAL)
    }

    override fun toString(): String {
        return "${width}x${height}"
    }

    companion object {
        val HALF_VGA = FrameSize(640, 240)
        val HALF_D1_NTSC = FrameSize(704, 240)
        val HALF_D1_PAL = FrameSize(704, 288)
    }
}
