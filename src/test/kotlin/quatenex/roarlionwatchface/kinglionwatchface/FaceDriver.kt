package quatenex.roarlionwatchface.kinglionwatchface

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Looper
import android.support.wearable.watchface.CanvasWatchFaceService
import android.support.wearable.watchface.WatchFaceService
import android.view.WindowInsets
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.time.Duration
import kotlin.math.abs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the watch's system for a face under test, in the order that StartWatchFace uses, or with the insets first. */
class FaceDriver(size: Int = 454, insetsFirst: Boolean = false) {
    val service: QuateNex = Robolectric.buildService(QuateNex::class.java).create().get()
    val engine = service.onCreateEngine() as QuateNex.Engine
    val screen = BitmapSurfaceHolder(size, size)

    init {
        engine.onCreate(screen)
        if (insetsFirst) engine.onApplyWindowInsets(WindowInsets.Builder().setRound(true).build())
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, size, size)
        if (!insetsFirst) engine.onApplyWindowInsets(WindowInsets.Builder().setRound(true).build())
        engine.onVisibilityChanged(true)
        frame()
        running.add(this)
    }

    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CanvasWatchFaceService.FRAME_MS))

    fun tap(x: Int, y: Int) {
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, x, y)
        frame()
    }

    fun pixel(x: Int, y: Int) = screen.bitmap.getPixel(x, y)

    /** How many pixels in [area] are [color], give or take a little. */
    fun count(color: String, area: Rect): Int {
        val wanted = Color.parseColor(color)
        var n = 0
        for (y in area.top until area.bottom) for (x in area.left until area.right) {
            if (near(pixel(x, y), wanted)) n++
        }
        return n
    }

    companion object {
        private val running = mutableListOf<FaceDriver>()

        /** LocalBroadcastManager outlives a test: faces left running would take later broadcasts. */
        fun destroyAll() {
            running.forEach { it.engine.onDestroy() }
            running.clear()
        }
    }
}

fun near(a: Int, b: Int, tolerance: Int = 10) = abs(Color.red(a) - Color.red(b)) <= tolerance &&
    abs(Color.green(a) - Color.green(b)) <= tolerance && abs(Color.blue(a) - Color.blue(b)) <= tolerance

fun app(): Context = RuntimeEnvironment.getApplication()

fun preferences(): SharedPreferences =
    app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE)

/** Waits for work that the code under test does on a thread of its own. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Runs [block] with a phone connected in the Data Layer stand-in; the phone's one message, sent from another thread. */
fun withPhone(block: (message: () -> MessageEvent) -> Unit) {
    val phone = Node("phone", "Phone")
    Wearable.NodeApi.connect(phone)
    try {
        block {
            waitFor { phone.messages.isNotEmpty() }
            phone.messages.single()
        }
    } finally {
        Wearable.NodeApi.disconnect(phone)
    }
}
