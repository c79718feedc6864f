/*
 * Combines two Int values with a bitwise OR; for example, 0b01 and 0b10 give 0b11.
 */
package dssl.client.video.v2.videoview

private object BitwiseOrIntFunction : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int = p1 or p2
}
