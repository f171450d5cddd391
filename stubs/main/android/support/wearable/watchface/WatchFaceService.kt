/*
 * Stand-in for Wear OS's watch-face library (com.google.android.support:wearable), which no
 * registry serves: WatchFaceService, CanvasWatchFaceService and WatchFaceStyle, with the members
 * that this project calls. On a watch the system drives the Engine's callbacks; here the caller
 * plays the system. invalidate() asks for a frame, which is drawn on the main looper onto the
 * SurfaceHolder's canvas.
 */
package android.support.wearable.watchface

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.wearable.complications.ComplicationData
import android.util.SparseIntArray
import android.view.SurfaceHolder
import android.view.WindowInsets

abstract class WatchFaceService : Service() {
    /**
     * Returns no binder, unlike the library's WatchFaceService, which as a wallpaper service binds
     * to the system.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open inner class Engine {
        var isVisible = false
            private set
        var watchFaceStyle: WatchFaceStyle? = null
            private set
        /** Complication id to the system provider that the face asked for by default. */
        val defaultSystemProviders = SparseIntArray()
        var activeComplications = IntArray(0)
            private set

        open fun onCreate(holder: SurfaceHolder) {}
        open fun onDestroy() {}
        open fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        open fun onApplyWindowInsets(insets: WindowInsets?) {}
        open fun onVisibilityChanged(visible: Boolean) {
            isVisible = visible
        }
        open fun onAmbientModeChanged(inAmbientMode: Boolean) {}
        open fun onPropertiesChanged(properties: Bundle) {}
        open fun onInterruptionFilterChanged(interruptionFilter: Int) {}
        open fun onTimeTick() {}
        open fun onTapCommand(tapType: Int, x: Int, y: Int) {}
        open fun onComplicationDataUpdate(complicationId: Int, complicationData: ComplicationData?) {}

        fun setWatchFaceStyle(style: WatchFaceStyle) {
            watchFaceStyle = style
        }

        fun setDefaultSystemComplicationProvider(complicationId: Int, systemProvider: Int) {
            defaultSystemProviders.put(complicationId, systemProvider)
        }

        /**
         * Only records the ids; no data follows unless the caller calls onComplicationDataUpdate,
         * whereas on a watch the system then starts sending data for those ids.
         */
        fun setActiveComplications(vararg complicationIds: Int) {
            activeComplications = complicationIds.copyOf()
        }
    }

    companion object {
        const val INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE
        const val PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient"
        const val PROPERTY_BURN_IN_PROTECTION = "burn_in_protection"
        const val TAP_TYPE_TAP = 2
    }
}

abstract class CanvasWatchFaceService : WatchFaceService() {
    abstract fun onCreateEngine(): Engine

    open inner class Engine : WatchFaceService.Engine() {
        private val mainHandler = Handler(Looper.getMainLooper())
        private var holder: SurfaceHolder? = null
        private var framePending = false
        private val frame = Runnable {
            framePending = false
            val surface = holder ?: return@Runnable
            val canvas = surface.lockCanvas() ?: return@Runnable
            try {
                onDraw(canvas, surface.surfaceFrame)
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
        }

        override fun onCreate(holder: SurfaceHolder) {
            this.holder = holder
        }

        override fun onDestroy() {
            mainHandler.removeCallbacks(frame)
            holder = null
        }

        open fun onDraw(canvas: Canvas, bounds: Rect) {}

        /** Asks for one frame at the next display refresh; requests before it are merged. */
        fun invalidate() {
            if (!framePending) {
                framePending = true
                mainHandler.postDelayed(frame, FRAME_MS)
            }
        }
    }

    companion object {
        const val FRAME_MS = 16L
    }
}

class WatchFaceStyle private constructor(val acceptsTapEvents: Boolean) {
    class Builder(service: Service) {
        private var acceptsTapEvents = false

        fun setAcceptsTapEvents(acceptsTapEvents: Boolean): Builder {
            this.acceptsTapEvents = acceptsTapEvents
            return this
        }

        fun build() = WatchFaceStyle(acceptsTapEvents)
    }
}
