/*
 * Feeds LionBGWearableListenerService the Data Layer items and messages a phone sends, then checks
 * the files and shared preferences it writes, the local broadcasts it sends and how a running face
 * redraws. receiver collects each broadcast with the package's BG_CHANGE action between listen and
 * stop. stop also destroys the faces FaceDriver started, so they cannot take a later test's
 * broadcasts. faceRunning makes the activity manager list QuateNex; tests that skip it get the
 * no-watch reply.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import quatenex.roarlionwatchface.kinglionwatchface.service.LionBGWearableListenerService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListenerServiceTest {
    private val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts.add(intent)
        }
    }
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(LionBGWearableListenerService::class.java).create().get()

    @Before
    fun listen() {
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, IntentFilter(app().packageName + ".BG_CHANGE"))
    }

    @After
    fun stop() {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver)
        FaceDriver.destroyAll()
    }

    private fun png(color: String, width: Int, height: Int): Asset {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.parseColor(color))
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        return Asset.createFromBytes(bytes.toByteArray())
    }

    /**
     * Builds an item the way the phone sends one. "size" and the keys "0", "1" and so on name the
     * assets in order, and each asset is stored under its own name. The default shortcut string
     * turns shortcuts on and sets positions 2, 1, 0, 4 for tl, tr, bl, br; the complication string
     * turns complications on with l 3 and r 0.
     */
    private fun item(digital: Boolean, assets: Map<String, Asset>, shortcut: String = "toggleShort_true_2_1_0_4") = DataMap().apply {
        putBoolean("type", digital)
        putString("shortcutString", shortcut)
        putString("complicationString", "toggleCom_true_3_0")
        putInt("size", assets.size)
        // mapOf keeps insertion order, so key "0" names the first asset given.
        assets.keys.forEachIndexed { i, key ->
            putString(i.toString(), key)
            putAsset(key, assets.getValue(key))
        }
        // Stored by the service as time_stamp.
        putLong("time", 42L)
    }

    /** The Data Layer hands the item over on a worker thread of its own. */
    private fun deliver(map: DataMap, path: String = "/butterfly", type: Int = DataEvent.TYPE_CHANGED): Throwable? {
        var error: Throwable? = null
        val event = DataEvent(type, DataItem(Uri.parse("wear://phone$path"), map))
        // The exception is caught inside the worker, because otherwise it would go to the thread's
        // uncaught handler and never reach the test; join makes the write to error visible before
        // it is read.
        val worker = Thread {
            try {
                service.onDataChanged(DataEventBuffer(listOf(event)))
            } catch (e: Throwable) {
                error = e
            }
        }
        worker.start()
        worker.join()
        // Runs whatever the service posted to the main looper, such as broadcasts or toasts,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return error
    }

    private fun faceRunning() {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(app(), QuateNex::class.java)
        // The shadow returns this list from getRunningServices, so the service sees the face as
        // running.
        shadowOf(app().getSystemService(ActivityManager::class.java)).setServices(listOf(info))
    }

    @Test
    fun digitalItemIsSavedStoredAndShownByTheFace() {
        faceRunning()
        val face = FaceDriver()
        // Kept to compare byte for byte with the file the service saves.
        val font = app().assets.open("shortcut_font.ttf").use { it.readBytes() }
        val json = """{"time":"220","date":"50","x1":"91","y1":"284","x2":"91","y2":"476","x3":"90","y3":"722","com_y1":"305","color":"#00ff00","is_bottom":"false"}"""
        val map = item(true, mapOf("lion_bg.png" to png("#203060", 1024, 1024), "lion_myttf.ttf" to Asset.createFromBytes(font)))
        map.putString("jsonString", json)
        // null means onDataChanged threw nothing.
        assertEquals(null, deliver(map))
        // Assets go under filesDir in "digital data"; key "1" names the second asset, the font,
        // and its preference holds the saved path.
        val saved = File(app().filesDir, "digital data/lion_myttf.ttf")
        assertArrayEquals(font, saved.readBytes())
        val prefs = preferences()
        assertEquals(saved.path, prefs.getString("1", null))
        assertTrue(prefs.getBoolean("watch_type_digital", false))
        assertEquals(2, prefs.getInt("size", 0))
        assertEquals(json, prefs.getString("jsonString", null))
        // The shortcut string's four numbers land in tl, tr, bl and br, in that order.
        assertEquals(listOf(2, 1, 0, 4), listOf("tl", "tr", "bl", "br").map { prefs.getInt(it + "_position", -1) })
        assertTrue(prefs.getBoolean("toggle_button_status", false))
        assertEquals(3, prefs.getInt("l_position", -1))
        assertEquals(0, prefs.getInt("r_position", -1))
        assertEquals(42L, prefs.getLong("time_stamp", 0))
        // A data item sets only_shortcut false; the settings messages below set it true.
        assertFalse(prefs.getBoolean("only_shortcut", true))
        // Exactly one BG_CHANGE broadcast per delivered item.
        assertEquals(1, broadcasts.size)
        face.frame()
        // The next frame must show the delivered background colour at (440, 20) and the green text
        // from the JSON in the time area.
        assertTrue(near(face.pixel(440, 20), Color.parseColor("#203060")))
        assertTrue(face.count("#00ff00", android.graphics.Rect(30, 126, 250, 211)) > 500)
    }

    @Test
    fun analogItemSavesTheHandsAndTheirOffsets() {
        faceRunning()
        val face = FaceDriver()
        val map = item(false, mapOf("bg.png" to png("#102010", 1024, 1024), "hour.png" to png("#FF8000", 40, 300),
            "minute.png" to png("#8000FF", 30, 400), "second.png" to png("#00FFFF", 10, 450)))
        map.putInt("hour_offset", 60)
        map.putInt("minute_offset", 70)
        map.putInt("second_offset", 80)
        assertEquals(null, deliver(map))
        assertTrue(File(app().filesDir, "analog data/second.png").exists())
        val prefs = preferences()
        // Each offset from the item is stored under share_<hand>_offset.
        assertEquals(listOf(60, 70, 80), listOf("hour", "minute", "second").map { prefs.getInt("share_${it}_offset", 0) })
        assertFalse(prefs.getBoolean("watch_type_digital", true))
        face.frame()
        // The centre of the 454 px face must show the second hand's #00FFFF.
        assertTrue(near(face.pixel(227, 227), Color.parseColor("#00FFFF")))
    }

    @Test
    fun aNameOutsideTheFolderIsRefused() {
        faceRunning()
        // "../escape.png" would resolve outside the folder; the service must throw
        // IllegalArgumentException before writing the file or storing key "0".
        val error = deliver(item(true, mapOf("../escape.png" to png("#000000", 4, 4))))
        assertTrue(error is IllegalArgumentException)
        assertFalse(File(app().filesDir, "escape.png").exists())
        assertFalse(preferences().contains("0"))
    }

    @Test
    fun otherPathsAndDeletionsAreIgnoredAndAMalformedShortcutFails() {
        faceRunning()
        // Neither another path nor a deletion may store positions.
        deliver(item(true, emptyMap()), path = "/other")
        deliver(item(true, emptyMap()), type = DataEvent.TYPE_DELETED)
        assertFalse(preferences().contains("tl_position"))
        // A shortcut string with too few parts must throw IndexOutOfBoundsException.
        assertTrue(deliver(item(true, emptyMap(), shortcut = "toggleShort_true_1")) is IndexOutOfBoundsException)
    }

    @Test
    fun withoutTheFaceRunningThePhoneIsToldOrAToastSaysNoWatch() {
        // The face is not listed as running and no phone is connected.
        deliver(item(true, emptyMap()))
        // The toast may be posted from another thread, so the loop idles the main looper until one
        // shows, up to waitFor's 5 s.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() > 0 }
        assertEquals("Wear OS Watch not connected", ShadowToast.getTextOfLatestToast())
        withPhone { message ->
            deliver(item(true, emptyMap()))
            assertEquals("/myPath", message().path)
            assertEquals("info dialog", String(message().data))
        }
    }

    @Test
    fun messagesStoreSettingsAndStartOrStopLoading() {
        // Each settings message carries its toggle and positions as underscore-separated text.
        service.onMessageReceived(MessageEvent("/message_path", "toggleShort_false_4_3_2_1".toByteArray(), "phone"))
        service.onMessageReceived(MessageEvent("/message_path", "toggleCom_true_5_6".toByteArray(), "phone"))
        service.onMessageReceived(MessageEvent("/lion_wear_start_loading", ByteArray(0), "phone"))
        service.onMessageReceived(MessageEvent("/lion_wear_stop_loading", ByteArray(0), "phone"))
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = preferences()
        assertFalse(prefs.getBoolean("toggle_button_status", true))
        assertEquals(listOf(4, 3, 2, 1), listOf("tl", "tr", "bl", "br").map { prefs.getInt(it + "_position", -1) })
        assertTrue(prefs.getBoolean("toggle_button_complication_status", false))
        assertEquals(listOf(5, 6), listOf("l", "r").map { prefs.getInt(it + "_position", -1) })
        assertTrue(prefs.getBoolean("only_shortcut", false))
        // Both settings messages broadcast with from=complication. The loading messages broadcast
        // without it: start sets LOADING, and stop sets both LOADING and STOPLOADING.
        assertEquals(listOf("complication", "complication", null, null), broadcasts.map { it.getStringExtra("from") })
        assertEquals(listOf(false, false, true, true), broadcasts.map { it.getBooleanExtra("LOADING", false) })
        assertEquals(listOf(false, false, false, true), broadcasts.map { it.getBooleanExtra("STOPLOADING", false) })
    }
}
