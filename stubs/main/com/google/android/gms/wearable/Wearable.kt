/*
 * Stand-in for Google Play services' Wearable Data Layer (play-services-wearable), a host program
 * on the watch that links it to the phone and can't run here. In process, it carries what it is
 * given: the nodes that a caller connects (none unless one does), the messages sent to them, the
 * data items and the assets' bytes. Called members only.
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

object Wearable {
    @JvmField val API = Api("Wearable.API")
    @JvmField val NodeApi = NodeApi()
    @JvmField val MessageApi = MessageApi()

    @JvmStatic
    fun getDataClient(context: Context) = DataClient()
}

/** A device paired with this one; the messages sent to it land in [messages]. */
class Node(val id: String, val displayName: String) {
    val messages: MutableList<MessageEvent> = CopyOnWriteArrayList()
}

class NodeApi internal constructor() {
    private val connected = CopyOnWriteArrayList<Node>()

    /** Pairs [node] with this device, as the phone's app does on a watch. */
    fun connect(node: Node) {
        connected.addIfAbsent(node)
    }

    fun disconnect(node: Node) {
        connected.remove(node)
    }

    fun getConnectedNodes(client: GoogleApiClient) =
        PendingResult(GetConnectedNodesResult(Status(CommonStatusCodes.SUCCESS), connected.toList()))

    class GetConnectedNodesResult(private val status: Status, val nodes: List<Node>) : Result {
        override fun getStatus() = status
    }

    internal fun find(nodeId: String) = connected.firstOrNull { it.id == nodeId }
}

class MessageApi internal constructor() {
    private var requestId = 0

    /** Delivers the message to the connected node [nodeId]; fails when no such node is connected. */
    @Synchronized
    fun sendMessage(client: GoogleApiClient, nodeId: String, path: String, data: ByteArray?): PendingResult<SendMessageResult> {
        val node = Wearable.NodeApi.find(nodeId)
        node?.messages?.add(MessageEvent(path, data ?: ByteArray(0), "local"))
        val code = if (node != null) CommonStatusCodes.SUCCESS else CommonStatusCodes.ERROR
        return PendingResult(SendMessageResult(Status(code), ++requestId))
    }

    class SendMessageResult(private val status: Status, val requestId: Int) : Result {
        override fun getStatus() = status
    }
}

class DataClient internal constructor() {
    class GetFdForAssetResponse(val inputStream: InputStream)

    fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> =
        Tasks.forResult(GetFdForAssetResponse(ByteArrayInputStream(asset.data)))
}

class Asset private constructor(val data: ByteArray) {
    companion object {
        @JvmStatic
        fun createFromBytes(assetData: ByteArray) = Asset(assetData.copyOf())
    }
}

class DataItem(val uri: Uri, val dataMap: DataMap)

class DataMapItem private constructor(val uri: Uri, val dataMap: DataMap) {
    companion object {
        @JvmStatic
        fun fromDataItem(dataItem: DataItem) = DataMapItem(dataItem.uri, dataItem.dataMap)
    }
}

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
        const val TYPE_DELETED = 2
    }
}

class DataEventBuffer(private val events: List<DataEvent>) : Iterable<DataEvent> by events

class MessageEvent(val path: String, val data: ByteArray, val sourceNodeId: String)

/** The Data Layer calls these on a worker thread of its own. */
abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onDataChanged(dataEvents: DataEventBuffer) {}
    open fun onMessageReceived(messageEvent: MessageEvent) {}
}
