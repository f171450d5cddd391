/*
 * Stand-in for android.graphics.Movie under Robolectric, the Android host here, which has no
 * Movie of its own (decodeStream gives null there). It decodes the GIF it is given with the JVM's
 * GIF reader: the logical screen's size, the sum of the frames' delays as duration(), and draw()
 * draws the frame shown at the time set by setTime(). Registered in robolectric.properties.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.Paint
import java.io.InputStream
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * decodeStream builds a Movie through its long constructor and fills that Movie's shadow; the
 * other methods only read those fields and the time from setTime, which draw maps to a frame by
 * summing delays.
 */
@Implements(Movie::class)
class ShadowMovie {
    private class Frame(val bitmap: Bitmap, val left: Int, val top: Int, val delayMs: Int)

    private var width = 0
    private var height = 0
    private var frames = emptyList<Frame>()
    private var time = 0

    /**
     * The native handle is ignored, so a Movie not made by decodeStream has zero size and duration
     * and draws nothing.
     */
    @Implementation
    protected fun __constructor__(nativeMovie: Long) {}

    @Implementation
    fun width() = width

    @Implementation
    fun height() = height

    @Implementation
    fun duration() = frames.sumOf { it.delayMs }

    @Implementation
    fun setTime(relativeMilliseconds: Int): Boolean {
        time = relativeMilliseconds
        return true
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint?) {
        var elapsed = 0
        val frame = frames.firstOrNull { elapsed += it.delayMs; time < elapsed } ?: frames.lastOrNull() ?: return
        canvas.drawBitmap(frame.bitmap, x + frame.left, y + frame.top, paint)
    }

    @Implementation
    fun draw(canvas: Canvas, x: Float, y: Float) = draw(canvas, x, y, null)

    companion object {
        @JvmStatic
        @Implementation
        fun decodeStream(stream: InputStream?): Movie? {
            if (stream == null) return null
            val input = ImageIO.createImageInputStream(stream)
            val reader = ImageIO.getImageReadersByFormatName("gif").next()
            reader.input = input
            val frames = (0 until reader.getNumImages(true)).map { i ->
                val image = reader.read(i)
                val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                val tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode
                val descriptor = tree.getElementsByTagName("ImageDescriptor").item(0) as IIOMetadataNode
                val control = tree.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode?
                Frame(
                    Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888),
                    descriptor.getAttribute("imageLeftPosition").toInt(),
                    descriptor.getAttribute("imageTopPosition").toInt(),
                    // GIF delays are in hundredths of a second.
                    (control?.getAttribute("delayTime")?.toInt() ?: 0) * 10
                )
            }
            val screen = (reader.streamMetadata.getAsTree("javax_imageio_gif_stream_1.0") as IIOMetadataNode)
                .getElementsByTagName("LogicalScreenDescriptor").item(0) as IIOMetadataNode
            val movie = ReflectionHelpers.callConstructor(Movie::class.java, ClassParameter.from(Long::class.javaPrimitiveType, 0L))
            val shadow = Shadow.extract<ShadowMovie>(movie)
            shadow.width = screen.getAttribute("logicalScreenWidth").toInt()
            shadow.height = screen.getAttribute("logicalScreenHeight").toInt()
            shadow.frames = frames
            return movie
        }
    }
}
