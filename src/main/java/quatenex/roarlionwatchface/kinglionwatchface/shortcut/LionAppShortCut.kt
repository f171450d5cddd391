package quatenex.roarlionwatchface.kinglionwatchface.shortcut

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.AlarmClock

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import quatenex.roarlionwatchface.kinglionwatchface.R
import quatenex.roarlionwatchface.kinglionwatchface.log
import quatenex.roarlionwatchface.kinglionwatchface.toast

/**
 * Draws the shortcut labels in the corners of the face and opens the shortcut of a tapped corner.
 * Each corner holds the shortcut whose position the phone stored under its key; positions count
 * from 1 in SHORTCUTS, and 0 leaves the corner empty.
 */
class LionAppShortCut(private val context: Context) {
    var isRound = true
        private set
    private var scale = 0f
    private var width = 0
    private var height = 0
    private var torchOn = false

    fun updateShortCut(isRound: Boolean, scale: Float, width: Int, height: Int) {
        this.isRound = isRound
        this.scale = scale
        this.width = width
        this.height = height
    }

    /**
     * Labels go on arcs near the rim, as the phone's preview draws them: top corners on the outer
     * arc, bottom corners on the inner arc, which runs the other way so that its text stands up.
     */
    fun drawShortcut(canvas: Canvas, paint: Paint, isDigital: Boolean, isBottom: Boolean) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Paddings in the 1024-unit design space, the preview's 32 and 18 on its 600 px face.
        val outerPadding = 55f * scale
        val innerPadding = 31f * scale
        val outerCircle = Path()
        outerCircle.addArc(RectF(outerPadding, outerPadding, width - outerPadding, height - outerPadding), -20f, 40f)
        val bottomCircle = Path()
        bottomCircle.addArc(RectF(innerPadding, innerPadding, width - innerPadding, height - innerPadding), 200f, -40f)
        canvas.save()
        // -135 degrees carries the arcs to the top-left and bottom-right corners, +90 more to the
        // top-right and bottom-left.
        canvas.rotate(-135f, centerX, centerY)
        drawLabel(canvas, paint, TOP_LEFT, outerCircle, isDigital, isBottom)
        drawLabel(canvas, paint, BOTTOM_RIGHT, bottomCircle, isDigital, isBottom)
        canvas.rotate(90f, centerX, centerY)
        drawLabel(canvas, paint, TOP_RIGHT, outerCircle, isDigital, isBottom)
        drawLabel(canvas, paint, BOTTOM_LEFT, bottomCircle, isDigital, isBottom)
        canvas.restore()
    }

    private fun drawLabel(canvas: Canvas, paint: Paint, corner: Int, arc: Path, isDigital: Boolean, isBottom: Boolean) {
        val shortcut = shortcutAt(corner)
        if (isShown(corner, isDigital, isBottom) && shortcut != null) {
            canvas.drawTextOnPath(shortcut, arc, 0f, 0f, paint)
        }
    }

    /** Opens the shortcut of the tapped corner, a quarter of the face about its centre. */
    fun checkForTappedArea(isDigital: Boolean, isBottom: Boolean, x: Int, y: Int) {
        val left = x < width / 2
        val top = y < height / 2
        val corner = if (top) {
            if (left) TOP_LEFT else TOP_RIGHT
        } else {
            if (left) BOTTOM_LEFT else BOTTOM_RIGHT
        }
        if (!isShown(corner, isDigital, isBottom)) {
            return
        }
        when (shortcutAt(corner)) {
            ALARM -> open(Intent(AlarmClock.ACTION_SHOW_ALARMS), "Alarm app not found")
            CALENDER -> open(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR), "Calendar app not found")
            FLASH -> toggleFlash()
            FIND_PHONE -> findPhone()
        }
    }

    /** Analog shows all four corners; the bottom digital layout the top two; the stacked one the right two. */
    private fun isShown(corner: Int, isDigital: Boolean, isBottom: Boolean) = when (corner) {
        TOP_LEFT -> !isDigital || isBottom
        TOP_RIGHT -> true
        BOTTOM_LEFT -> !isDigital
        else -> !isDigital || !isBottom
    }

    private fun shortcutAt(corner: Int): String? {
        val preferences = context.getSharedPreferences(context.resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        val position = preferences.getInt(POSITION_KEYS[corner], corner + 1)
        return SHORTCUTS.getOrNull(position - 1)
    }

    private fun open(intent: Intent, notFound: String) {
        // Started from the service context, which Android only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(context, notFound)
        }
    }

    private fun toggleFlash() {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (cameraId == null) {
                toast(context, "No flashlight on this watch")
                return
            }
            cameraManager.setTorchMode(cameraId, !torchOn)
            torchOn = !torchOn
        } catch (e: CameraAccessException) {
            toast(context, "Flashlight not available")
        }
    }

    /** Asks each connected phone to ring, on "/myPath" where the watch messages the phone. */
    private fun findPhone() {
        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(Wearable.API)
            .build()
        // blockingConnect() and await() block, so they run on their own thread.
        Thread {
            googleApiClient.blockingConnect()
            val nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await().nodes
            for (node in nodes) {
                val result = Wearable.MessageApi.sendMessage(googleApiClient, node.id, "/myPath", "find phone".toByteArray()).await()
                log(context, "shortcut", "find phone to ${node.id}: ${result.status.isSuccess}")
            }
            googleApiClient.disconnect()
        }.start()
    }

    companion object {
        const val TOP_LEFT = 0
        const val TOP_RIGHT = 1
        const val BOTTOM_LEFT = 2
        const val BOTTOM_RIGHT = 3
        const val ALARM = "ALARM"
        const val CALENDER = "CALENDER"
        const val FLASH = "FLASH"
        const val FIND_PHONE = "FIND.PHONE"

        /** The shortcuts in the order that the phone's preview names them. */
        val SHORTCUTS = arrayOf(ALARM, CALENDER, FLASH, FIND_PHONE)
        val POSITION_KEYS = arrayOf("tl_position", "tr_position", "bl_position", "br_position")
    }
}
