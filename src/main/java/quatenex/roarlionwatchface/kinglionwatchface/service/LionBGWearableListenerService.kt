/*
 * This service receives watch-face settings and image assets over the Wearable Data Layer, saves
 * the assets as app-private files, stores the settings in SharedPreferences and tells the rest of
 * the app with a local "BG_CHANGE" broadcast. onCreate must run first, because it sets the shared
 * editor that every other method dereferences with !!. onDataChanged reads each changed
 * "/butterfly" item, stores shortcut and complication positions, and downloads each numbered asset
 * through loadByteArrayFromAsset. After the loop it writes the watch type, size, offsets and
 * newest timestamp. onMessageReceived handles lighter updates: toggle strings and loading-state
 * messages, each answered with the same broadcast action but different extras.
 */
package quatenex.roarlionwatchface.kinglionwatchface.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlin.text.Charsets

import quatenex.roarlionwatchface.kinglionwatchface.QuateNex
import quatenex.roarlionwatchface.kinglionwatchface.R
import quatenex.roarlionwatchface.kinglionwatchface.log
import quatenex.roarlionwatchface.kinglionwatchface.toast

import org.apache.commons.io.FileUtils

/**
 * Listener service whose callbacks run outside the main thread, which lets them block on Data
 * Layer tasks.
 */
class LionBGWearableListenerService : WearableListenerService() {

    /**
     * Only ever raised, never lowered, and saved as "time_stamp". As an instance field it starts
     * again at 0 whenever the service is recreated.
     */
    var latestTimestamp : Long = 0
    /**
     * Stays null until onCreate runs. All writes go through this one editor, each followed by its
     * own apply.
     */
    var editor : SharedPreferences.Editor? = null

    /**
     * Matched against the message path in onMessageReceived. Any other path except "/message_path"
     * is ignored.
     */
    val START_LOADING_PATH = "/lion_wear_start_loading"
    val STOP_LOADING_PATH = "/lion_wear_stop_loading"



    /**
     * Blocks on Tasks.await until the asset's file descriptor arrives, then writes the bytes to
     * the digital or analog folder and records the full path in preferences under the given index.
     * Any exception escapes to onDataChanged and stops the remaining assets.
     */
    fun loadByteArrayFromAsset(
        asset: Asset?,
        fileName: String?,
        index: Int,
        digital: Boolean
    ) {
        // A missing asset aborts the whole data event, not just this file.
        if (asset == null) {
            log(this,"common", "loadByteArrayFromAsset - asset null");
            throw IllegalArgumentException("Asset must be non-null")
        }

        // Tasks.await throws if the task fails and refuses to run on the main thread.
        val task = Wearable.getDataClient(this).getFdForAsset(asset)
        val downloadResult: DataClient.GetFdForAssetResponse =
            Tasks.await(task)
        val inputStream: InputStream = downloadResult.inputStream
        val resultBuffer = ByteArrayOutputStream()
        val buffer = ByteArray(4096)

        var bytesRead: Int
        // The whole asset is read into memory before the target file is opened, so a failed
        // download never truncates the previously saved file. Closing the stream also closes the
        // asset's file descriptor, on success or on error.
        inputStream.use {
            // Copies in chunks of up to 4096 bytes until read returns -1. For example, a
            // 10000-byte asset arrives as 4096, 4096 and 1808 bytes.
            while (inputStream.read(buffer).also {
                    bytesRead = it // Read from input stream
                } != -1) resultBuffer.write(buffer, 0, bytesRead)
        }

        // Separate folders keep a digital and an analog asset with the same key from overwriting
        // each other.
        val dirPath =
            if (digital) filesDir.absolutePath + "/digital data/" else filesDir.absolutePath + "/analog data/"
        var fOut: FileOutputStream? = null
        val targetFile: File = File(dirPath + fileName)
        // Both paths are canonicalised, so a name such as "../x" resolves outside the base folder
        // and is rejected. The trailing separator also rejects a sibling such as "../digital
        // data2/x", whose canonical path still begins with the base folder's text.
        val baseDir = File(dirPath).canonicalFile
        if (!targetFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
            log(this,"common", "loadByteArrayFromAsset - file name outside data directory")
            throw IllegalArgumentException("File name must stay inside the data directory")
        }

        val data = resultBuffer.toByteArray()
        try {
            // Commons IO creates the missing parent folders and replaces any existing file.
            fOut = FileUtils.openOutputStream(targetFile);
            fOut.write(data, 0, data.size);
            fOut.close()
        } finally {
            // Runs after a failed write too; a close error is ignored so the write's own exception
            // is the one that propagates.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (e: IOException) {

                }
            }

        }

        log(this,"common", "LionBGWearableListenerService - loadByteArrayFromAsset - saved :: " + fileName)
        // Index 0 stores its path under the key "0", index 1 under "1", and so on.
        editor!!.putString(index.toString(), dirPath + fileName).apply()
    }


    override fun onCreate() {
        super.onCreate()

        // Whatever reads these settings must open the preferences file under this same name.
        val prefName = resources.getString(R.string.app_name)
        val prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = prefs.edit();

        log(this,"common", "LionBGWearableListenerService - onCreate");

    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // Deleted items and items on any other path are dropped.
        val events = dataEvents.filter { event -> event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path.equals("/butterfly") }

        // These outlive the loop. With several events, the last one's values are saved; with no
        // matching event, analog, size 0 and zero offsets are still written and the broadcast is
        // still sent.
        var digitalWatch = false
        var size : Int  = 0
        var  jsonString : String? = ""
        var hourOffset = 0
        var minuteOffset = 0
        var secondOffset= 0

        events.forEach { event ->
            val dataItem = event.dataItem
            if (dataItem == null) {
                throw IllegalArgumentException("dataItem must not be null")
            }

            // Converts the DataItem into a DataMapItem
            val dataMapItem = DataMapItem.fromDataItem(dataItem)

            val dataMap = dataMapItem.dataMap

            digitalWatch = dataMap.getBoolean("type")

            jsonString   = dataMap.getString("jsonString")

            // For example, "toggleShort_true_1_2_3_4" splits into six parts. Fewer parts throw an
            // index error, and a non-numeric position throws NumberFormatException.
            val shortcut = dataMap.getString("shortcutString").split("_")
            val complication = dataMap.getString("complicationString").split("_")

            if(shortcut[0] == "toggleShort"){
                // toBoolean yields true only for "true", ignoring case.
                editor!!.putBoolean("toggle_button_status", shortcut[1].toBoolean()).apply()
                editor!!.putInt("tl_position", shortcut[2].toInt()).apply()
                editor!!.putInt("tr_position", shortcut[3].toInt()).apply()
                editor!!.putInt("bl_position", shortcut[4].toInt()).apply()
                editor!!.putInt("br_position", shortcut[5].toInt()).apply()
            }

            // The complication form has four parts, for example "toggleCom_false_2_5".
            if(complication[0] == "toggleCom"){
                editor!!.putBoolean("toggle_button_complication_status", complication[1].toBoolean()).apply()
                editor!!.putInt("l_position", complication[2].toInt()).apply()
                editor!!.putInt("r_position", complication[3].toInt()).apply()

            }

            log(this,"common", "jsonString  :: $jsonString")

            // Both branches download the same way; only the analog branch also reads the hand
            // offsets.
            if(digitalWatch) {
                size   = dataMap.getInt("size")
                log(this,"common", "size  :: $size")


                // For size 3, keys "0", "1" and "2" each hold an asset name; that name is both the
                // map key of the asset and its file name.
                for (i in 0 until size) {
                    log(this,"common", "i  :: $i")
                    val dataItemAssetKey: String? = dataMap.getString(i.toString())
                    log(this,"common", "assetKey  :: $dataItemAssetKey")
                    val dataItemAsset = dataMap.getAsset(dataItemAssetKey!!)
                    loadByteArrayFromAsset(
                        dataItemAsset,
                        dataItemAssetKey,
                        i,
                        digitalWatch
                    )
                }
            }else {
                size   = dataMap.getInt("size")
                log(this,"common", "size  :: $size")

                hourOffset = dataMap.getInt("hour_offset")
                minuteOffset = dataMap.getInt("minute_offset")
                secondOffset= dataMap.getInt("second_offset")

                for (i in 0 until size) {
                    log(this,"common", "i  :: $i")
                    val dataItemAssetKey: String? = dataMap.getString(i.toString())
                    log(this,"common", "assetKey  :: $dataItemAssetKey")
                    val dataItemAsset = dataMap.getAsset(dataItemAssetKey!!)
                    loadByteArrayFromAsset(
                        dataItemAsset,
                        dataItemAssetKey,
                        i,
                        digitalWatch
                    )
                }
            }

            // An older timestamp leaves latestTimestamp unchanged, though that item's assets and
            // settings have already been saved.
            val  timestamp : Long = dataMap.getLong("time")

            if(timestamp >= latestTimestamp){
                latestTimestamp = timestamp
                log(this,"common", "LionBGWearableListenerService - onDataChanged - timestamp :: $latestTimestamp");
            }
        }

        editor!!.putBoolean("watch_type_digital", digitalWatch).apply()


        if(digitalWatch){
            editor!!.putInt("size", size).apply()
            editor!!.putString("jsonString", jsonString).apply()

        }else{
            editor!!.putInt("size", size).apply()

            editor!!.putInt("share_hour_offset", hourOffset).apply()
            editor!!.putInt("share_minute_offset", minuteOffset).apply()
            editor!!.putInt("share_second_offset", secondOffset).apply()
        }

        editor!!.putLong("time_stamp", latestTimestamp).apply()

        // False marks a full background update, whereas onMessageReceived sets true for
        // toggle-only changes.
        editor!!.putBoolean("only_shortcut", false).apply()

        // Sent with no extras, unlike the broadcasts in onMessageReceived.
        val intent = Intent("${packageName}.BG_CHANGE")

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        log(this,"common", "LionBGWearableListenerService - onDataChanged");
        val watchFaceComponentName = ComponentName(this, QuateNex::class.java)
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Since Android O, getRunningServices reports only the caller's own services. That is
        // enough here because QuateNex belongs to this app.
        val isRunning = manager.getRunningServices(Integer.MAX_VALUE).any { serviceInfo ->
            serviceInfo.service == watchFaceComponentName
        }

        log(this,"common", "LionBGWearableListenerService - active service $isRunning")
        if(!isRunning){
            val googleApiClient: GoogleApiClient = GoogleApiClient.Builder(this).addApi(Wearable.API).build()
            // blockingConnect and await both block, so they run on a separate thread.
            Thread {
                googleApiClient.blockingConnect()
                val nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await().nodes
                // Only the first connected node receives the "info dialog" message on "/myPath".
                if (nodes.isNotEmpty()) {
                    val node = nodes[0].id
                    val message = "info dialog"
                    val result =
                        Wearable.MessageApi.sendMessage(googleApiClient, node, "/myPath", message.toByteArray()).await()
                    if (result.status.isSuccess) {
                        log(this,
                            "common",
                            "getRunningServices received Message: {$message} sent to: " + nodes[0].displayName
                        )
                    } else {
                        // Log an error
                        log(this,
                            "common",
                            "getRunningServices received ERROR: failed to send Message:"
                        )
                    }
                } else {
                    toast(
                        this,
                        "Wear OS Watch not connected"
                    )
                }
                // Disconnects whether or not a node was found.
                googleApiClient.disconnect()
            }.start()
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        log(this,"common", "LionBGWearableListenerService - onMessageReceived - Message path received on watch is ${messageEvent.path}")

        if (messageEvent.path == "/message_path") {

            val message =  String(messageEvent.data, Charsets.UTF_8)

            log(this,"common", "LionBGWearableListenerService - onMessageReceived - message ${message}")

            // Same underscore format as the toggle strings inside data items.
            val parts = message.split("_")

            if(parts[0] == "toggleShort"){
                // Unlike onDataChanged, this path marks the update as a toggle-only change.
                editor!!.putBoolean("only_shortcut", true).apply()
                editor!!.putBoolean("toggle_button_status", parts[1].toBoolean()).apply()
                editor!!.putInt("tl_position", parts[2].toInt()).apply()
                editor!!.putInt("tr_position", parts[3].toInt()).apply()
                editor!!.putInt("bl_position", parts[4].toInt()).apply()
                editor!!.putInt("br_position", parts[5].toInt()).apply()
            }


            if(parts[0] == "toggleCom") {

                editor!!.putBoolean("only_shortcut", true).apply()
                editor!!.putBoolean("toggle_button_complication_status", parts[1].toBoolean())
                    .apply()
                editor!!.putInt("l_position", parts[2].toInt()).apply()
                editor!!.putInt("r_position", parts[3].toInt()).apply()
            }



            // Both toggle forms send "from" set to "complication", so the receiver must read
            // preferences to see which one changed.
            val intent = Intent("${packageName}.BG_CHANGE")
            intent.putExtra("from", "complication")

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        }else if (messageEvent.path == START_LOADING_PATH){
                // Start sends LOADING true and STOPLOADING false.
                val intent = Intent("${packageName}.BG_CHANGE")
                intent.putExtra("STOPLOADING", false)
                intent.putExtra("LOADING", true)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
        else if (messageEvent.path == STOP_LOADING_PATH){
            val intent = Intent("${packageName}.BG_CHANGE")
            // Stop also sends LOADING true, so a receiver must check STOPLOADING to tell stop from
            // start.
            intent.putExtra("LOADING", true)
            intent.putExtra("STOPLOADING", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

}
