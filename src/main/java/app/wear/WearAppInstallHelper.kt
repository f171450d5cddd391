/*
 * Checks which connected Wear nodes have this app and opens the app's Play Store listing on the
 * nodes that lack it. verifyInstallation clears the two node collections and starts two concurrent
 * lookups on the main thread. updateInstallationUi compares the collections once both are non-null
 * and reports one of three outcomes to the listener. openPlayStoreOnWearDevices uses the same
 * collections to pick target nodes, asks each node for its companion package and broadcasts a
 * remote-intent request whose outcome returns through resultReceiver. connect sets up the Wearable
 * clients and runs ConnectTask on a new thread.
 */
package app.wear

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.ResultReceiver
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Logger

class WearAppInstallHelper(private val context: Context) {

    private lateinit var nodeClient: NodeClient

    private lateinit var apiClient: GoogleApiClient

    private lateinit var capabilityClient: CapabilityClient

    /**
     * Null means no result has arrived since the last verifyInstallation, while an empty set means
     * none was found; updateInstallationUi and openPlayStoreOnWearDevices both depend on this
     * difference.
     */
    private var nodesWithApp: Set<Node>? = null

    /**
     * Follows the same null-versus-empty rule as nodesWithApp.
     */
    private var allNodes: List<Node>? = null

    /**
     * Set only in verifyInstallation, so if updateInstallationUi reaches a listener call before
     * that has run, reading this throws.
     */
    private lateinit var listener: WearInstallListener

    /**
     * Built from the phone app's own package name, so the listing opened on each watch is for the
     * same package id.
     */
    private val playStoreUrl = "market://details?id=${context.packageName}"

    interface InstallCallback {

        fun onNoWearDevicesFound()

        fun onInstallComplete()
    }

    /**
     * The context parameter shadows the constructor's context, so the clients bind to the caller's
     * context while logging uses the constructor's one. Each call replaces all three clients and
     * starts another thread.
     */
    fun connect(context: Context, callback: InstallCallback) {
        capabilityClient = Wearable.getCapabilityClient(context)
        nodeClient = Wearable.getNodeClient(context)
        // Initialize the API client, after disconnecting the one that an earlier call connected.
        if (::apiClient.isInitialized) apiClient.disconnect()
        apiClient = GoogleApiClient.Builder(context).addApi(Wearable.API).build()
        apiClient.connect()
        Thread(ConnectTask(this, callback)).start()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this helper, so
     * construct it on a thread with a looper. Code 0 is success and 1 is failure; any other code
     * throws on that handler's thread.
     */
    private val resultReceiver: ResultReceiver = object : ResultReceiver(Handler()) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            super.onReceiveResult(resultCode, resultData)

            Logger.log(context, "common", "onReceiveResult: $resultCode")

            when (resultCode) {
                0 -> {
                    //Play Store Request Successful
                }
                1 -> Logger.report(
                    context,
                    "Play Store Request Failed. Wear device(s) may not support Play Store, " +
                        " that is, the Wear device may be version 1.0."
                )
                else -> throw IllegalStateException("Unexpected result $resultCode")
            }
        }
    }

    fun openPlayStoreOnWearDevices() {
        Logger.log(context, "app", "openPlayStoreOnWearDevicesWithoutAppNew")

        // A null allNodes (lookup not yet finished) is treated like no nodes, so nothing is sent.
        // Nodes that already have the app are left out.
        allNodes.orEmpty().filter { node -> nodesWithApp.orEmpty().none { it.id == node.id } }.let {
            if (it.isEmpty()) {
                Logger.log(context, "app", "openPlayStoreOnWearDevicesWithoutApp: node is empty")

                return
            }

            Logger.log(context, "app", "Number of nodes without app:${it.size}")

            // Fetched here rather than taken from the nodeClient field, so this path does not need
            // connect to have run.
            val remoteActivityHelper = Wearable.getNodeClient(context)

            val intentAndroid = Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse(playStoreUrl))

            // For example, with allNodes A, B, C and nodesWithApp {B}, the loop runs for A and C,
            // and each broadcast is sent when that node's task completes, in no fixed order.
            for (node in it) {
                val task = remoteActivityHelper.getCompanionPackageForNode(node.id)

                task.addOnCompleteListener(object : OnCompleteListener<String> {
                    override fun onComplete(task: Task<String>) {
                        if (task.isSuccessful) {
                            var companionPackage = task.result
                            // A null or empty companion package falls back to the default package
                            // named on the next line.
                            if (companionPackage.isNullOrEmpty()) {
                                companionPackage = "com.google.android.wearable.app"
                            }

                            Logger.log(context, "app", "CompanionPackage: $companionPackage")

                            val intent = Intent("com.google.android.wearable.intent.action.REMOTE_INTENT")
                                .setPackage(companionPackage)
                                .putExtra(
                                    "com.google.android.wearable.intent.extra.INTENT",
                                    intentAndroid
                                )
                                .putExtra(
                                    "com.google.android.wearable.intent.extra.NODE_ID",
                                    node.id
                                )

                            var rr: ResultReceiver? = null
                            if (resultReceiver == null) {
                                Logger.log(context, "app", "resultReceiver null")
                            } else {
                                Logger.log(context, "app", "resultReceiver not null")
                                // A round trip through a Parcel turns the anonymous subclass into
                                // a plain ResultReceiver that the receiving process can unmarshal;
                                // its send calls are routed back to this object's onReceiveResult.
                                val parcel = Parcel.obtain()
                                resultReceiver.writeToParcel(parcel, 0)
                                parcel.setDataPosition(0)
                                rr = ResultReceiver.CREATOR.createFromParcel(parcel)
                                parcel.recycle()
                                Logger.log(context, "app", "resultReceiver ::$rr")
                            }
                            // setPackage addresses the broadcast to the companion package alone.
                            context.sendBroadcast(
                                intent.putExtra(
                                    "com.google.android.wearable.intent.extra.RESULT_RECEIVER",
                                    rr
                                )
                            )
                        } else {
                            Logger.log(
                                context, "app",
                                "getCompanionPackageForNode failed to return any results."
                            )
                            // A failed lookup is fed into the same receiver as code 1, so it ends
                            // in the same report as a failed Play Store request.
                            resultReceiver.send(1, null)
                        }
                    }
                })
            }
        }
    }

    fun verifyInstallation(listener: WearInstallListener) {
        // Cleared so that updateInstallationUi keeps waiting until both lookups of this call have
        // delivered, rather than mixing in older results.
        nodesWithApp = null
        allNodes = null
        this.listener = listener

        // Looks up the nodes with the app and all nodes side by side; each lookup stores its result.
        CoroutineScope(Dispatchers.Main).launch {
            launch {
                Logger.log(context, "app", "1 findWearDevicesWithApp")
                withContext(Dispatchers.Main, FindWearDevicesWithAppCoroutine(this@WearAppInstallHelper))
            }
            launch {
                Logger.log(context, "app", "5 findAllWearDevices")
                withContext(Dispatchers.Main, FindAllWearDevicesCoroutine(this@WearAppInstallHelper))
            }
        }
    }

    companion object {

        /**
         * Static for Java callers. It reads private state, so it can be called more than once and
         * acts only after both results are present.
         */
        @JvmStatic
        fun updateInstallationUi(wearAppInstallHelper: WearAppInstallHelper) {
            wearAppInstallHelper.run {
                Logger.log(context, "app", "9 verifyNodeAndUpdateUI")

                val nWithApp = nodesWithApp
                val nAll = allNodes

                // Only the sizes are compared, not node ids. For example, with 3 nodes in all and
                // 1 with the app, the third branch calls onWearAppMissing, and with 3 of 3 the
                // last branch calls onWearAppInstalled.
                if (nWithApp != null && nAll != null) {
                    if (nAll.isEmpty()) {
                        Logger.log(
                            context,
                            "app",
                            """11 Welcome to our Mobile app!\n\nChecking for Wear Devices for app…"""
                        )
                        listener.onNoWearDevices()
                    } else if (nWithApp.isEmpty()) {
                        Logger.log(
                            context,
                            "app",
                            """12 Welcome to our Mobile app!\n\nYou are missing the Wear app on all your Wear Devices, please click on the button below to install it on those device(s)."""
                        )
                        listener.onWearAppMissing()
                    } else if (nWithApp.size < nAll.size) {
                        Logger.log(
                            context,
                            "app",
                            """13 Welcome to our Mobile app!\n\nWear app installed on some your device(s) (${nWithApp})!\n\nYou can now use the MessageClient, DataClient, etc.\n\nTo install the Wear app on the other devices, please click on the button below."""
                        )
                        listener.onWearAppMissing()
                    } else {
                        Logger.log(
                            context,
                            "app",
                            """14 Welcome to our Mobile app!\n\nWear app installed on all your devices (${nWithApp})!\n\nYou can now use the MessageClient, DataClient, etc."""
                        )
                        listener.onWearAppInstalled()
                    }
                } else {
                    // When either result is still null, nothing reaches the listener, so a later
                    // call is needed once the other lookup finishes.
                    Logger.log(
                        context,
                        "app",
                        """10 Waiting on Results for both connected nodes and nodes with app"""
                    )
                }
            }
        }
    }
}
