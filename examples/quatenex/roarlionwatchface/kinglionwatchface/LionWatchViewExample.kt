/*
 * Draws LionWatchView off screen under Robolectric's native graphics, so the PNGs hold real
 * pixels. One view is laid out at 400x450, set up as a digital face with shortcut labels and
 * saved. The same view is then switched to analog and saved again. save sizes a fresh bitmap from
 * the view's laid-out width and height and draws the view into it.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import quatenex.roarlionwatchface.kinglionwatchface.customviews.LionWatchView

/**
 * Uses LionWatchView as a phone app would, with the preview images in examples/assets, and draws
 * a digital and an analog preview to target/lion_watch_view_digital.png and _analog.png:
 * mvn -q test -Dtest=LionWatchViewExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LionWatchViewExample {
    @Test
    fun drawPreviews() {
        val view = LionWatchView(RuntimeEnvironment.getApplication(), null)
        // Layout must come first: until then width and height are 0, and Bitmap.createBitmap in
        // save would throw.
        view.layout(0, 0, 400, 450)
        view.setupWatchFace("preview_bg.png", "shortcut_font.ttf", 305f, 91f, 284f, 91f, 476f, 90f, 722f,
            220, 50, R.drawable.com_battery, R.drawable.com_steps, "#ffeecb", false)
        view.setShortCutVisible(true)
        save(view, "digital")
        // setShortCutVisible is not called again, so the analog frame is drawn with whatever
        // shortcut visibility the view kept from the digital setup.
        view.applyAnalogPreview("preview_bg.png", "preview_hour.png", "preview_minute.png", "preview_second.png",
            80, 107, 69, 0, 1, R.drawable.com_battery, R.drawable.com_steps)
        save(view, "analog")
    }

    private fun save(view: LionWatchView, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // outputStream throws if the target directory is missing; use closes the stream even when
        // compress fails.
        File("target/lion_watch_view_$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
