/*
 * Gives a watch face engine a screen to draw on without a display. Every lockCanvas call wraps the
 * same bitmap in a new Canvas, so each frame lands in bitmap and stays there, because
 * unlockCanvasAndPost posts nothing. The surface frame takes its size from the bitmap, getSurface
 * returns null, and the callback, format and sizing calls do nothing.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder

/** The watch's screen for a face run under Robolectric: each frame is drawn into [bitmap]. */
class BitmapSurfaceHolder(width: Int, height: Int) : SurfaceHolder {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    override fun lockCanvas() = Canvas(bitmap)
    override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
    override fun unlockCanvasAndPost(canvas: Canvas) {}
    override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
    override fun getSurface(): Surface? = null
    override fun addCallback(callback: SurfaceHolder.Callback?) {}
    override fun removeCallback(callback: SurfaceHolder.Callback?) {}
    override fun isCreating() = false
    @Deprecated("SurfaceHolder's own") override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
}
