/*
 * Runs the QuateNex watch face end to end under Robolectric and saves its first frame. The service
 * is created, and its engine gets a 454x454 BitmapSurfaceHolder, then the surface size, round
 * insets and visibility, in that order. The main looper is then advanced by one frame time, so
 * work due by then runs before the bitmap is written.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Looper
import android.support.wearable.watchface.CanvasWatchFaceService
import android.view.WindowInsets
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the watch face as the watch's system does and writes its first frame to
 * target/quatenex.png: mvn -q test -Dtest=StartWatchFace -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartWatchFace {
    @Test
    fun start() {
        val service = Robolectric.buildService(QuateNex::class.java).create().get()
        val engine = service.onCreateEngine()
        val screen = BitmapSurfaceHolder(454, 454)
        engine.onCreate(screen)
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 454, 454)
        engine.onApplyWindowInsets(WindowInsets.Builder().setRound(true).build())
        engine.onVisibilityChanged(true)
        // idleFor moves the looper's clock forward and runs every task due within FRAME_MS; a
        // plain idle would run only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CanvasWatchFaceService.FRAME_MS))
        File("target/quatenex.png").outputStream().use { screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Destroyed only after the PNG is written, because the frame is read straight from
        // screen.bitmap.
        engine.onDestroy()
    }
}
