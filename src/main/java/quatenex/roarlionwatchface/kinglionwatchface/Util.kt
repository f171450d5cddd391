package quatenex.roarlionwatchface.kinglionwatchface

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

fun log(context: Context, tag: String, msg: String) {
    Log.d(tag, "${context.javaClass.simpleName}: $msg")
}

/** Shows [msg] on the main thread, so it may be called from any thread. */
fun toast(context: Context, msg: String) {
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
