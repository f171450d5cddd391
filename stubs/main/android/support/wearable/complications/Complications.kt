/*
 * Stand-in for the complications part of Wear OS's watch-face library
 * (com.google.android.support:wearable), which no registry serves: the data a provider sends,
 * the permission helper and the provider lookup, with the members that this project calls. On a
 * watch the system's providers fill these; here the caller does.
 */
package android.support.wearable.complications

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class ComplicationData(
    val type: Int,
    val shortText: String? = null,
    val tapAction: PendingIntent? = null,
    private val startTimeMillis: Long = 0,
    private val endTimeMillis: Long = Long.MAX_VALUE
) {
    fun isActive(currentTimeMillis: Long) = currentTimeMillis in startTimeMillis..endTimeMillis

    companion object {
        const val TYPE_NOT_CONFIGURED = 1
        const val TYPE_EMPTY = 2
        const val TYPE_SHORT_TEXT = 3
        const val TYPE_NO_PERMISSION = 9
    }
}

/** The watch's screen that asks the user to let the face read complication data. */
class ComplicationHelperActivity : Activity() {
    companion object {
        const val ACTION_PERMISSION_REQUEST = "android.support.wearable.complications.PERMISSION_REQUEST"
        const val EXTRA_WATCH_FACE = "watch_face"

        @JvmStatic
        fun createPermissionRequestHelperIntent(context: Context, watchFace: ComponentName): Intent =
            Intent(context, ComplicationHelperActivity::class.java)
                .setAction(ACTION_PERMISSION_REQUEST)
                .putExtra(EXTRA_WATCH_FACE, watchFace)
    }
}

class ComplicationProviderInfo

/**
 * Looks up on the executor which provider fills each complication and answers each id on the
 * main thread. No provider chooser runs here, so every answer is null: none chosen.
 */
class ProviderInfoRetriever(context: Context, private val executor: Executor) {
    abstract class OnProviderInfoReceivedCallback {
        abstract fun onProviderInfoReceived(watchFaceComplicationId: Int, info: ComplicationProviderInfo?)
    }

    fun init() {}

    /** Ends the lookups; nothing is bound here, so there is nothing to unbind. */
    fun release() {}

    fun retrieveProviderInfo(
        callback: OnProviderInfoReceivedCallback,
        watchFaceComponent: ComponentName?,
        vararg watchFaceComplicationIds: Int
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        executor.execute {
            for (id in watchFaceComplicationIds) {
                mainHandler.post { callback.onProviderInfoReceived(id, null) }
            }
        }
    }
}
