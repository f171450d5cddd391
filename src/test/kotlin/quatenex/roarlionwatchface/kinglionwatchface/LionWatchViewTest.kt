/*
 * Checks LionWatchView by drawing it into a bitmap and counting pixels of known colours. It covers
 * the digital and analog setups, where complication frames go and how they swap, how text sizes
 * are parsed, and which shortcut labels each mode shows. Every count reads frame, which only draw
 * replaces, so a count reflects the latest draw. count takes face coordinates and shifts them by
 * the face's (20, 45) corner in the view.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import quatenex.roarlionwatchface.kinglionwatchface.customviews.LionWatchView

/**
 * Native graphics mode makes Canvas produce real pixels, which the colour counts depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LionWatchViewTest {
    // A 400x450 view holds a 360 px face at (20, 45).
    private var view = LionWatchView(app(), null).apply { layout(0, 0, 400, 450) }
    /**
     * Set only by draw, so reading it before the first draw throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var frame: Bitmap

    /**
     * Pure green text lets the time, date and battery text be counted by colour; bottom picks the
     * layout with two complications beside the time row instead of one stacked above the hour.
     */
    private fun digital(resource: String = "preview_bg.png", bottom: Boolean = false) = view.setupWatchFace(resource,
        "shortcut_font.ttf", 305f, 91f, 284f, 91f, 476f, 90f, 722f, 220, 50, R.drawable.com_battery, R.drawable.com_steps, "#00ff00", bottom)

    private fun analog() = view.applyAnalogPreview("preview_bg.png", "preview_hour.png", "preview_minute.png",
        "preview_second.png", 80, 107, 69, 0, 1, R.drawable.com_battery, R.drawable.com_steps)

    /** A fresh view set up before its first layout, as a screen does; the face comes out on the chosen background. */
    private fun setUpBeforeLayout(setUp: () -> Unit) {
        // The new view has no size yet, so setUp runs before any layout.
        view = LionWatchView(app(), null)
        setUp()
        view.layout(0, 0, 400, 450)
        draw()
        // (25, 50) is 5 px inside the face's corner at (20, 45), where the background of
        // preview_bg.png must show.
        assertTrue(near(frame.getPixel(25, 50), Color.parseColor("#30305A")))
    }

    private fun draw() {
        frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(frame))
    }

    /** Pixels of [color] in [area] of the face, give or take [tolerance]. */
    private fun count(color: String, area: Rect, tolerance: Int = 10): Int {
        var n = 0
        for (y in area.top until area.bottom) for (x in area.left until area.right) {
            if (near(frame.getPixel(x + 20, y + 45), Color.parseColor(color), tolerance)) n++
        }
        return n
    }

    /**
     * Robolectric records the resource id a drawable was created from, so frames can be told apart
     * by resource.
     */
    private fun source(drawable: Drawable?) = shadowOf(drawable).createdFromResId

    @Test
    fun digitalPreviewDrawsTheFaceTimeDateAndComplications() {
        digital()
        draw()
        assertTrue(near(frame.getPixel(25, 50), Color.parseColor("#30305A")))
        // (10, 10) lies outside the face, and 0 is a fully transparent pixel, so nothing may be
        // drawn there.
        assertEquals(0, frame.getPixel(10, 10))
        assertTrue(count("#00ff00", Rect(30, 100, 200, 170)) > 300)
        assertTrue(count("#00ff00", Rect(30, 167, 200, 250)) > 300)
        assertTrue(count("#00ff00", Rect(30, 254, 250, 290)) > 50)
        // Stacked: one complication above the hour; bottom: two beside the time row.
        assertTrue(view.leftComplicationDrawable!!.bounds.bottom <= 107)
        // The stacked layout places only the left complication; the right one keeps empty bounds.
        assertTrue(view.rightComplicationDrawable!!.bounds.isEmpty)
        val bounds = view.leftComplicationDrawable!!.bounds
        setUpBeforeLayout { digital() }
        assertTrue(count("#00ff00", Rect(30, 100, 200, 170)) > 300)
        // Setting up before layout must place the complication exactly where setting up after
        // layout did.
        assertEquals(bounds, view.leftComplicationDrawable!!.bounds)
        digital(bottom = true)
        // The bottom layout keeps a 45 px margin on each side of the 360 px face.
        assertEquals(45, view.leftComplicationDrawable!!.bounds.left)
        assertEquals(360 - 45, view.rightComplicationDrawable!!.bounds.right)
    }

    @Test
    fun aMissingBackgroundFallsBackAndTheFaceFitsAnySize() {
        view.layout(0, 0, 300, 200)
        digital("missing.png")
        draw()
        // 90% of 200 is 180, centred at (60, 10).
        assertTrue(near(frame.getPixel(62, 12), Color.parseColor("#2E4A3A")))
        // (58, 12) is just left of x 60 and (62, 8) just above y 10, so both must stay empty.
        assertEquals(0, frame.getPixel(58, 12))
        assertEquals(0, frame.getPixel(62, 8))
    }

    @Test
    fun analogPreviewTurnsTheHandsAboutTheirPivotsWithFramesPerType() {
        analog()
        draw()
        // A 6x6 box around the face centre (180, 180), where the hands pivot, must hold some
        // #F04080 pixels.
        assertTrue(count("#F04080", Rect(177, 177, 183, 183)) > 0)
        assertEquals(R.drawable.digital_comp, source(view.leftComplicationDrawable))
        assertEquals(R.drawable.comp1, source(view.rightComplicationDrawable))
        // f is 66.66 and truncates to 66, so the left frame must be Rect(114, 228, 180, 294), a 66
        // px square that ends at the centre line x 180.
        val f = (360 - 260) / 1.5f
        assertEquals(Rect(180 - f.toInt(), 360 - 2 * f.toInt(), 180, 360 - f.toInt()), view.leftComplicationDrawable!!.bounds)
        assertEquals(200, view.rightComplicationDrawable!!.bounds.left)
        setUpBeforeLayout { analog() }
        assertTrue(count("#F04080", Rect(177, 177, 183, 183)) > 0)
        assertEquals(200, view.rightComplicationDrawable!!.bounds.left)
    }

    @Test
    fun updateComplicationsChangesOnlyTheNamedFrameUnlessDigital() {
        analog()
        // After analog() the left frame is digital_comp and the right one comp1; this call turns
        // only the left one to comp1.
        view.updateComplications(R.drawable.com_battery, R.drawable.com_steps, "#ffffff", true, 1, false)
        assertEquals(R.drawable.comp1, source(view.leftComplicationDrawable))
        assertEquals(R.drawable.comp1, source(view.rightComplicationDrawable))
        // Flag false with index 0 changes only the right frame, to digital_comp.
        view.updateComplications(R.drawable.com_battery, R.drawable.com_steps, "#ffffff", false, 0, false)
        assertEquals(R.drawable.comp1, source(view.leftComplicationDrawable))
        assertEquals(R.drawable.digital_comp, source(view.rightComplicationDrawable))
        // With the last argument true, the left frame becomes digital_comp, although the same flag
        // and index made it comp1 above.
        view.updateComplications(R.drawable.com_battery, R.drawable.com_steps, "#ffffff", true, 1, true)
        assertEquals(R.drawable.digital_comp, source(view.leftComplicationDrawable))
    }

    @Test
    fun setTextDataReadsBatteryTimeAndDateSizes() {
        // Sizes are split on underscores as battery_time_date.
        view.setTextData("30_240_70")
        assertEquals(listOf(30, 240, 70), listOf(view.batteryTextSize, view.timeTextSize, view.dateTextSize))
        // A single number replaces only the battery size and keeps 240 and 70 from before.
        view.setTextData("45")
        assertEquals(listOf(45, 240, 70), listOf(view.batteryTextSize, view.timeTextSize, view.dateTextSize))
        // The AssertionError thrown inside try is not a NumberFormatException, so the catch lets
        // it through and the test fails if parsing succeeds.
        try {
            view.setTextData("big_240_70")
            throw AssertionError("text that is not a number was taken")
        } catch (e: NumberFormatException) {
        }
    }

    @Test
    fun eachModeShowsItsShortcutLabels() {
        val topLeft = Rect(10, 10, 130, 130)
        val bottomRight = Rect(230, 230, 350, 350)
        val bottomLeft = Rect(10, 230, 130, 350)
        // The labels are 7 px high, so their pixels are only nearly white.
        fun labels(area: Rect) = count("#ffffff", area, 80)
        // Set once and kept across the setups below until it is switched off at the end.
        view.setShortCutVisible(true)
        // The bottom digital layout shows only the top labels, so top-left has text while both
        // bottom corners stay empty.
        digital(bottom = true)
        draw()
        assertTrue(labels(topLeft) > 10)
        assertEquals(0, labels(bottomRight))
        assertEquals(0, labels(bottomLeft))
        // The stacked layout shows the right-hand labels and hides top-left.
        view.setBottom(false)
        draw()
        assertTrue(labels(bottomRight) > 10)
        assertEquals(0, labels(topLeft))
        // Analog shows all corners, including bottom-left.
        analog()
        draw()
        assertTrue(labels(bottomLeft) > 10)
        view.setShortCutVisible(false)
        draw()
        assertEquals(0, labels(bottomLeft))
    }
}
