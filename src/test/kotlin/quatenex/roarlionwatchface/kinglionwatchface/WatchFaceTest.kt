/*
 * Robolectric tests that run the watch face's engine through FaceDriver with native graphics, so
 * frames really render and the tests can check pixel colours and pixel counts in regions of a
 * 454-pixel square face, along with engine fields. Each test first writes its setup (preferences
 * and, where used, image or font files in filesDir) with commit(), and only then builds a
 * FaceDriver, because the face reads that setup when it is built. The only mid-test changes go
 * through an engine callback or a BG_CHANGE broadcast followed by frame(). The @After hook
 * destroys every driver so that no engine, receiver or pending tick carries into the next test.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.watchface.WatchFaceService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchFaceTest {
    /**
     * Colour of the bundled layout's time and date text; the complication tests also count it
     * inside a complication's frame.
     */
    private val text = "#ffeecb"
    /**
     * The hour, minute and date rows are the places where the bundled stacked layout draws, in
     * face pixels; the tests check for text by counting matching pixels with loose lower bounds
     * rather than matching exact glyphs.
     */
    private val hourRow = Rect(30, 126, 250, 211)
    private val minuteRow = Rect(30, 211, 250, 315)
    private val dateRow = Rect(30, 320, 300, 360)

    @After
    fun destroyFaces() = FaceDriver.destroyAll()

    /**
     * Writes a single-colour PNG into filesDir and returns its path for received(); PNG is
     * lossless, so the quality argument of 100 has no effect and the colour reads back exactly.
     */
    private fun image(name: String, color: String, width: Int, height: Int): String {
        val file = File(app().filesDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.parseColor(color))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /**
     * Stores the paths as the face expects received files: the count under "size" and each path
     * under its index ("0", "1", ...), in the order passed, so callers must pass the background
     * first.
     */
    private fun received(vararg paths: String) {
        val editor = preferences().edit().putInt("size", paths.size)
        paths.forEachIndexed { i, path -> editor.putString(i.toString(), path) }
        // commit() writes synchronously, so the FaceDriver built next already sees the entries.
        editor.commit()
    }

    @Test
    fun startDrawsTheBundledDigitalFace() {
        val face = FaceDriver()
        // (440, 20) lies near the top-right corner, away from the text rows, so it samples the
        // background.
        assertTrue(near(face.pixel(440, 20), Color.parseColor("#5A3A12")))
        assertTrue(face.count(text, hourRow) > 500)
        assertTrue(face.count(text, minuteRow) > 500)
        assertTrue(face.count(text, dateRow) > 100)
    }

    @Test
    fun insetsBeforeTheFirstSurfaceChangeStillStartTheFaceAndPlaceTheShortcuts() {
        // With this flag on, the shortcuts are expected in white in the top-right region checked
        // below.
        preferences().edit().putBoolean("toggle_button_status", true).commit()
        val face = FaceDriver(insetsFirst = true)
        assertTrue(face.count(text, hourRow) > 500)
        assertTrue(face.count("#ffffff", Rect(300, 20, 440, 160)) > 20)
    }

    @Test
    fun digitalFaceUsesReceivedFilesAndTheBottomLayout() {
        val font = File(app().filesDir, "lion_myttf.ttf")
        app().assets.open("shortcut_font.ttf").use { input -> font.outputStream().use { input.copyTo(it) } }
        // The background and the font are passed as the received files in that order, so index 0
        // is the image and index 1 is the font.
        received(image("lion_bg.png", "#203060", 1024, 1024), font.path)
        preferences().edit().putString("jsonString", """{"time":"200","date":"60","x1":"200","y1":"400",
            "x2":"0","y2":"0","x3":"300","y3":"700","com_y1":"300","color":"#00ff00","is_bottom":"true"}""").commit()
        val face = FaceDriver()
        assertTrue(near(face.pixel(440, 20), Color.parseColor("#203060")))
        // "hh:mm" on one line at y1 = 400/1024 of the face; nothing at the stacked minutes' place.
        assertTrue(face.count("#00ff00", Rect(60, 177, 454, 260)) > 1000)
        assertEquals(0, face.count("#00ff00", Rect(0, 0, 454, 170)))
        // Date at x3 = 300 and y3 = 700 scales to about 133 and 310 on the face, which this region
        // covers.
        assertTrue(face.count("#00ff00", Rect(120, 310, 454, 350)) > 100)
    }

    @Test
    fun analogFaceTurnsTheHandsAboutTheirPivots() {
        preferences().edit().putBoolean("watch_type_digital", false).commit()
        val face = FaceDriver()
        assertTrue(near(face.pixel(440, 20), Color.parseColor("#5A3A12")))
        // Each hand's pivot row lies on the centre, so the top hand, the second hand, covers it.
        assertTrue(near(face.pixel(227, 227), Color.parseColor("#E84A4A")))
        // Entering ambient mode and ticking redraws without the second hand, so the centre shows
        // another hand's colour and no red remains anywhere.
        face.engine.onAmbientModeChanged(true)
        face.engine.onTimeTick()
        face.frame()
        assertTrue(near(face.pixel(227, 227), Color.parseColor("#4AC0E8")))
        assertEquals(0, face.count("#E84A4A", Rect(0, 0, 454, 454)))
    }

    @Test
    fun analogFaceUsesFourReceivedFilesAndOffsets() {
        // The files go in the order background, hour, minute, second; each hand is a different
        // solid colour so that the top hand at the centre can be identified.
        received(image("bg.png", "#102010", 1024, 1024), image("hour.png", "#FF8000", 40, 300),
            image("minute.png", "#8000FF", 30, 400), image("second.png", "#00FFFF", 10, 450))
        preferences().edit().putBoolean("watch_type_digital", false).putInt("share_hour_offset", 60)
            .putInt("share_minute_offset", 60).putInt("share_second_offset", 60).commit()
        val face = FaceDriver()
        assertTrue(near(face.pixel(440, 20), Color.parseColor("#102010")))
        assertTrue(near(face.pixel(227, 227), Color.parseColor("#00FFFF")))
        // Worked example with integer division: 454 * 450 / 1024 = 199, 60 * 199 = 11940, and
        // 11940 / 450 = 26. The offset of 60 is therefore scaled by the drawn hand's height over
        // the file's height of 450.
        assertEquals(60 * (454 * 450 / 1024) / 450, face.engine.secondOffSet)
    }

    @Test
    fun ambientAndLowBitDimTheBackgroundWhitenTheTextAndStopTheTicks() {
        val face = FaceDriver()
        // While interactive, a tick message is pending on the update handler.
        assertTrue(face.engine.mUpdateTimeHandler.hasMessages(QuateNex.INT_ENGINE_MSG_ID))
        face.engine.onPropertiesChanged(Bundle().apply { putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true) })
        face.engine.onAmbientModeChanged(true)
        face.engine.onTimeTick()
        face.frame()
        assertTrue(face.engine.mLowBitAmbient)
        assertFalse(face.engine.mUpdateTimeHandler.hasMessages(QuateNex.INT_ENGINE_MSG_ID))
        // The bundled background's red channel is 0x5A (90), so a value under 20 shows that
        // ambient mode dimmed it.
        assertTrue(Color.red(face.pixel(440, 20)) < 20)
        assertTrue(face.count("#ffffff", hourRow) > 500)
        assertEquals(0, face.count(text, hourRow))
        face.engine.onAmbientModeChanged(false)
        face.frame()
        assertTrue(face.count(text, hourRow) > 500)
    }

    @Test
    fun timeZoneReceiverAndTicksOnlyWhileVisible() {
        val face = FaceDriver()
        // Counts the receivers that are registered for time-zone changes: one while the face is
        // visible and none once it is hidden.
        fun zoneReceivers() = shadowOf(app() as android.app.Application).registeredReceivers
            .count { it.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED) }
        assertEquals(1, zoneReceivers())
        face.engine.onVisibilityChanged(false)
        assertEquals(0, zoneReceivers())
        assertFalse(face.engine.mUpdateTimeHandler.hasMessages(QuateNex.INT_ENGINE_MSG_ID))
    }

    @Test
    fun muteLowersTheAlpha() {
        val digital = FaceDriver()
        // The "none" filter (mute) drops the digital face's paints to alpha 100. A filter of 1,
        // which is NotificationManager's "all", restores 255. The analog second hand goes to 80
        // instead.
        digital.engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE)
        assertEquals(100, digital.engine.mTimeTextPaint.alpha)
        assertEquals(100, digital.engine.shortcutPaint.alpha)
        digital.engine.onInterruptionFilterChanged(1)
        assertEquals(255, digital.engine.mTimeTextPaint.alpha)
        preferences().edit().putBoolean("watch_type_digital", false).commit()
        val analog = FaceDriver()
        analog.engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE)
        assertEquals(100, analog.engine.mHourPaint.alpha)
        assertEquals(80, analog.engine.mSecondPaint.alpha)
    }

    @Test
    fun complicationsGetDefaultProvidersAreDrawnAndTapped() {
        // Slot 0 means no slot: the right complication gets no default provider and empty bounds.
        // Slots 2 and 3 give the left and centre complications providers 13 and 16.
        preferences().edit().putInt("l_position", 2).putInt("r_position", 0).putInt("c_position", 3)
            .putBoolean("toggle_button_complication_status", true).commit()
        val face = FaceDriver()
        val engine = face.engine
        assertEquals(13, engine.defaultSystemProviders.get(QuateNex.LEFT_COMPLICATION_ID))
        assertEquals(-1, engine.defaultSystemProviders.get(QuateNex.RIGHT_COMPLICATION_ID, -1))
        assertEquals(16, engine.defaultSystemProviders.get(QuateNex.CENTER_COMPLICATION_ID))
        val left = engine.mComplicationDrawableSparseArray!![QuateNex.LEFT_COMPLICATION_ID].bounds
        assertEquals(Rect(0, 0, 0, 0), engine.mComplicationDrawableSparseArray!![QuateNex.RIGHT_COMPLICATION_ID].bounds)
        // A strip 8 pixels deep along the top of the left frame, where the complication's ring is
        // drawn. It stays free of text colour until data arrives, because nothing is drawn without
        // data.
        val ring = Rect(left.left, left.top, left.right, left.top + 8)
        assertEquals(0, face.count(text, ring))
        val open = Intent("open.steps")
        val action = PendingIntent.getActivity(app(), 0, open, PendingIntent.FLAG_IMMUTABLE)
        engine.onComplicationDataUpdate(QuateNex.LEFT_COMPLICATION_ID, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "42", action))
        face.frame()
        assertTrue(face.count(text, ring) > 20)
        face.tap(left.centerX(), left.centerY())
        // A tap on short-text data fires its PendingIntent, so the started activity carries the
        // intent's action.
        assertEquals("open.steps", shadowOf(face.service).nextStartedActivity.action)

        // Without permission, a tap must instead start the permission helper; NEW_TASK is required
        // because the activity is started from a service context.
        engine.onComplicationDataUpdate(QuateNex.LEFT_COMPLICATION_ID, ComplicationData(ComplicationData.TYPE_NO_PERMISSION))
        face.tap(left.centerX(), left.centerY())
        val request = shadowOf(face.service).nextStartedActivity
        assertEquals(ComplicationHelperActivity.ACTION_PERMISSION_REQUEST, request.action)
        assertTrue(request.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The right slot is hidden in the stacked layout: a tap there reaches nothing.
        engine.onComplicationDataUpdate(QuateNex.RIGHT_COMPLICATION_ID, ComplicationData(ComplicationData.TYPE_SHORT_TEXT, "7", action))
        face.tap(400, 100)
        assertNull(shadowOf(face.service).nextStartedActivity)
    }

    @Test
    fun complicationFramesFollowTheLayout() {
        fun bounds(face: FaceDriver, id: Int) = face.engine.mComplicationDrawableSparseArray!![id].bounds
        preferences().edit().putString("jsonString", """{"time":"220","date":"50","x1":"91","y1":"284","x2":"91",
            "y2":"476","x3":"90","y3":"722","com_y1":"305","color":"#ffeecb","is_bottom":"true"}""").commit()
        val bottom = FaceDriver()
        // In the bottom layout the two frames sit 45 pixels in from each side, symmetric about the
        // face.
        assertEquals(45, bounds(bottom, QuateNex.LEFT_COMPLICATION_ID).left)
        assertEquals(454 - 45, bounds(bottom, QuateNex.RIGHT_COMPLICATION_ID).right)
        // Analog with no stored positions: slots 1 and 2, as the default providers use.
        preferences().edit().putBoolean("watch_type_digital", false).commit()
        val analog = FaceDriver()
        // The two 85-pixel squares sit 20 pixels apart, mirrored about x = 227 (217 and 237).
        assertEquals(Rect(132, 284, 217, 369), bounds(analog, QuateNex.LEFT_COMPLICATION_ID))
        assertEquals(Rect(237, 284, 322, 369), bounds(analog, QuateNex.RIGHT_COMPLICATION_ID))
        preferences().edit().putInt("l_position", 0).commit()
        // Setting the left slot to 0 then hides the left frame, giving empty bounds.
        assertTrue(bounds(FaceDriver(), QuateNex.LEFT_COMPLICATION_ID).isEmpty)
    }

    @Test
    fun reloadSwitchesTheFaceAndAcknowledgesToThePhone() {
        withPhone { message ->
            val face = FaceDriver()
            preferences().edit().putBoolean("watch_type_digital", false).putBoolean("only_shortcut", true).commit()
            // The BG_CHANGE broadcast makes the face reload the preferences just changed,
            // switching it to analog, and makes it acknowledge to the phone.
            LocalBroadcastManager.getInstance(app()).sendBroadcast(Intent(app().packageName + ".BG_CHANGE"))
            face.frame()
            assertFalse(face.engine.isDigital)
            assertTrue(near(face.pixel(227, 227), Color.parseColor("#E84A4A")))
            // The acknowledgement goes out on path "/myPath" with the body "donetrue".
            assertEquals("/myPath", message().path)
            assertEquals("donetrue", String(message().data))
        }
    }

    @Test
    fun loadingShowsTheGifUntilStopLoading() {
        val face = FaceDriver()
        val broadcasts = LocalBroadcastManager.getInstance(app())
        // With LOADING set, the face shows the loading animation over a dark background; adding
        // STOPLOADING returns it to the bundled background.
        broadcasts.sendBroadcast(Intent(app().packageName + ".BG_CHANGE").putExtra("LOADING", true))
        face.frame()
        assertTrue(near(face.pixel(10, 10), Color.parseColor("#202020")))
        assertTrue(near(face.pixel(227, 227), Color.parseColor("#E8B04A")))
        broadcasts.sendBroadcast(Intent(app().packageName + ".BG_CHANGE").putExtra("LOADING", true).putExtra("STOPLOADING", true))
        face.frame()
        assertTrue(near(face.pixel(10, 10), Color.parseColor("#5A3A12")))
    }
}
