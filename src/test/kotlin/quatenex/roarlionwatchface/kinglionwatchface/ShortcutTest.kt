/*
 * Drives a running QuateNex face with FaceDriver. It checks the shortcut labels drawn in each
 * corner and what a tap there does: open an activity, toggle the torch or message the phone. Each
 * test starts with labels switched on in shared preferences and ends by destroying every face it
 * started. The four rectangles are corner areas of the 454 px face, where labels are counted and
 * whose centres are tapped. opened removes the next started activity from the queue, so each call
 * consumes one.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.provider.AlarmClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutTest {
    private val topLeft = Rect(14, 20, 154, 160)
    private val topRight = Rect(300, 20, 440, 160)
    private val bottomLeft = Rect(14, 300, 154, 440)
    private val bottomRight = Rect(300, 300, 440, 440)

    @Before
    fun showShortcuts() {
        // commit writes at once, so the face reads the setting when FaceDriver creates it.
        preferences().edit().putBoolean("toggle_button_status", true).commit()
    }

    @After
    fun destroyFaces() = FaceDriver.destroyAll()

    private fun analog() = preferences().edit().putBoolean("watch_type_digital", false).commit()

    /**
     * Returns null when no further activity was started.
     */
    private fun opened(face: FaceDriver): Intent? = shadowOf(face.service).nextStartedActivity

    private fun tapCorner(face: FaceDriver, corner: Rect) = face.tap(corner.centerX(), corner.centerY())

    @Test
    fun stackedDigitalFaceDrawsItsLabelsAndOpensTheTappedShortcut() {
        // With no saved JSON the face uses the stacked digital layout, which shows only the
        // right-hand corners.
        val face = FaceDriver()
        assertTrue(face.count("#ffffff", topRight) > 20)
        assertTrue(face.count("#ffffff", bottomRight) > 20)
        assertEquals(0, face.count("#ffffff", topLeft))
        assertEquals(0, face.count("#ffffff", bottomLeft))
        tapCorner(face, topRight)
        // Top-right has no saved position, so it defaults to corner index 1 + 1 = 2, CALENDER, a
        // main selector intent with the calendar category.
        assertTrue(opened(face)!!.selector!!.hasCategory(Intent.CATEGORY_APP_CALENDAR))
        // A hidden corner and ambient mode open nothing.
        tapCorner(face, topLeft)
        face.engine.onAmbientModeChanged(true)
        tapCorner(face, topRight)
        assertNull(opened(face))
        // Labels switched off in preferences disappear on the next frame once ambient mode ends.
        preferences().edit().putBoolean("toggle_button_status", false).commit()
        face.engine.onAmbientModeChanged(false)
        face.frame()
        assertEquals(0, face.count("#ffffff", topRight))
    }

    @Test
    fun eachLayoutShowsItsCorners() {
        // is_bottom true picks the bottom layout, which shows the top corners only.
        preferences().edit().putString("jsonString", """{"time":"220","date":"50","x1":"91","y1":"284","x2":"91",
            "y2":"476","x3":"90","y3":"722","com_y1":"305","color":"#ffeecb","is_bottom":"true"}""").commit()
        val bottom = FaceDriver()
        assertTrue(bottom.count("#ffffff", topLeft) > 20)
        assertEquals(0, bottom.count("#ffffff", bottomRight))
        // Bottom-right is hidden in this layout, so the tap opens nothing; top-left defaults to
        // position 1, ALARM.
        tapCorner(bottom, bottomRight)
        assertNull(opened(bottom))
        tapCorner(bottom, topLeft)
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, opened(bottom)!!.action)
        analog()
        // Created after the preference change; the bottom face stays running until destroyAll.
        val analog = FaceDriver()
        for (corner in listOf(topLeft, topRight, bottomLeft, bottomRight)) {
            assertTrue(analog.count("#ffffff", corner) > 20)
        }
    }

    @Test
    fun positionsPickTheShortcutAndZeroLeavesTheCornerEmpty() {
        analog()
        // tl 0 leaves top-left empty. tr 7 is past the four shortcuts, so getOrNull gives null and
        // that corner is empty too. bl 2 is CALENDER.
        preferences().edit().putInt("tl_position", 0).putInt("bl_position", 2).putInt("tr_position", 7).commit()
        val face = FaceDriver()
        assertEquals(0, face.count("#ffffff", topLeft))
        tapCorner(face, topLeft)
        tapCorner(face, topRight)
        assertNull(opened(face))
        tapCorner(face, bottomLeft)
        assertTrue(opened(face)!!.selector!!.hasCategory(Intent.CATEGORY_APP_CALENDAR))
    }

    @Test
    fun aMissingAppShowsAToast() {
        // Robolectric then throws ActivityNotFoundException for intents that no activity resolves,
        // which the shortcut turns into a toast.
        shadowOf(app() as Application).checkActivities(true)
        val face = FaceDriver()
        // Set after the face starts; the position is read from preferences on each tap.
        preferences().edit().putInt("tr_position", 1).commit()
        tapCorner(face, topRight)
        // The toast is posted through a main-looper Handler, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Alarm app not found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flashTurnsTheTorchOnAndOffOrSaysThereIsNone() {
        analog()
        val face = FaceDriver()
        // Bottom-left defaults to position 3, FLASH. With no camera offering a flash, it shows a
        // toast.
        tapCorner(face, bottomLeft)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("No flashlight on this watch", ShadowToast.getTextOfLatestToast())
        val cameras = app().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // A camera reporting FLASH_INFO_AVAILABLE lets the next taps switch its torch on and then
        // off.
        shadowOf(cameras).addCamera("0", characteristics)
        tapCorner(face, bottomLeft)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        tapCorner(face, bottomLeft)
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    @Test
    fun findPhoneMessagesEachConnectedPhone() {
        withPhone { message ->
            tapCorner(FaceDriver(), bottomRight)
            assertEquals("/myPath", message().path)
            assertEquals("find phone", String(message().data))
        }
    }
}
