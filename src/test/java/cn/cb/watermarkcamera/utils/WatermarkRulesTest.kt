/*
 * Checks three helpers with Robolectric's native graphics, so bitmaps hold real pixels. The first
 * is the point where GravityUtils.getPicWaterData places a watermark on a photo. The second is the
 * separate copy Watermark.bitmapScale returns. The third is the level ByteUtils.calcDecibelValue
 * computes from little-endian 16-bit PCM bytes.
 */
package cn.cb.watermarkcamera.utils

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import cn.cb.watermarkcamera.widget.Watermark
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkRulesTest {
    private fun bmp(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun watermarkPositionFollowsGravityAndMargin() {
        val photo = bmp(480, 640)
        val water = bmp(120, 30)
        // With a 480×640 photo, a 120×30 mark and a margin of 10, bottom-left gives y = 640 − 30 −
        // 10 = 600 and top-right gives x = 480 − 120 − 10 = 350; a raw integer gravity such as 51
        // is accepted too.
        fun at(gravity: Int) = GravityUtils.getPicWaterData(photo, water, 10, gravity)
        assertArrayEquals(floatArrayOf(10f, 600f), at(Gravity.BOTTOM or Gravity.LEFT), 0f)
        assertArrayEquals(floatArrayOf(350f, 10f), at(Gravity.TOP or Gravity.RIGHT), 0f)
        assertArrayEquals(floatArrayOf(10f, 10f), at(51), 0f)
    }

    @Test
    fun bitmapScaleGivesANewScaledCopy() {
        // left half red, right half blue
        val water = bmp(80, 20).apply { eraseColor(Color.RED) }
        for (x in 40 until 80) for (y in 0 until 20) water.setPixel(x, y, Color.BLUE)
        // 80×20 at 1.5 becomes 120×30, and source column 40 lands at 60, so x 10 stays red and x
        // 110 is blue.
        val big = Watermark.bitmapScale(water, 1.5f)
        assertEquals(120 to 30, big.width to big.height)
        assertEquals(Color.RED, big.getPixel(10, 15))
        assertEquals(Color.BLUE, big.getPixel(110, 15))
        // even at scale 1 a copy: the caller recycles it
        val same = Watermark.bitmapScale(water, 1f)
        assertNotSame(water, same)
        same.recycle()
        assertFalse(water.isRecycled)
    }

    @Test
    fun decibelOfLittleEndianPcm() {
        fun db(vararg b: Int, size: Int = b.size) = ByteUtils.calcDecibelValue(ByteArray(b.size) { b[it].toByte() }, size)
        // Silence and an empty buffer both give 0 dB rather than negative infinity or NaN.
        assertEquals(0.0, db(0, 0, 0, 0), 0.0)
        assertEquals(0.0, db(), 0.0)
        // 256 (0x0100 low byte first): 10 * log10(256^2)
        assertEquals(48.16, db(0x00, 0x01), 0.01)
        // full scale either sign
        assertEquals(90.31, db(0x00, 0x80, 0xFF, 0x7F), 0.01)
        // -1 squares to 1: 0 dB; bytes past size are not read
        assertEquals(0.0, db(0xFF, 0xFF, 0x00, 0x80, size = 2), 0.0)
    }
}
