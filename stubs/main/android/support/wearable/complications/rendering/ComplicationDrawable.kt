/*
 * Stand-in for ComplicationDrawable of Wear OS's watch-face library
 * (com.google.android.support:wearable), which no registry serves. It keeps the styles it is
 * given and draws active data plainly: a ring in the ranged-value colour and the short text in
 * the text colour and typeface, inside its bounds.
 */
package android.support.wearable.complications.rendering

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.wearable.complications.ComplicationData

class ComplicationDrawable : Drawable() {
    class Style {
        var textTypeface: Typeface? = null
        var titleTypeface: Typeface? = null
        var textColor = 0
        var titleColor = 0
        var iconColor = 0
        var rangedValuePrimaryColor = 0
    }

    var context: Context? = null
        private set
    var complicationData: ComplicationData? = null
        private set
    val activeStyle = Style()
    val ambientStyle = Style()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setContext(context: Context) {
        this.context = context
    }

    fun setComplicationData(complicationData: ComplicationData?) {
        this.complicationData = complicationData
        invalidateSelf()
    }

    fun setTextTypefaceActive(typeface: Typeface) { activeStyle.textTypeface = typeface }
    fun setTitleTypefaceActive(typeface: Typeface) { activeStyle.titleTypeface = typeface }
    fun setTextTypefaceAmbient(typeface: Typeface) { ambientStyle.textTypeface = typeface }
    fun setTitleTypefaceAmbient(typeface: Typeface) { ambientStyle.titleTypeface = typeface }
    fun setTextColorActive(color: Int) { activeStyle.textColor = color }
    fun setTitleColorActive(color: Int) { activeStyle.titleColor = color }
    fun setIconColorActive(color: Int) { activeStyle.iconColor = color }
    fun setRangedValuePrimaryColorActive(color: Int) { activeStyle.rangedValuePrimaryColor = color }
    fun setTextColorAmbient(color: Int) { ambientStyle.textColor = color }
    fun setTitleColorAmbient(color: Int) { ambientStyle.titleColor = color }
    fun setIconColorAmbient(color: Int) { ambientStyle.iconColor = color }
    fun setRangedValuePrimaryColorAmbient(color: Int) { ambientStyle.rangedValuePrimaryColor = color }

    fun draw(canvas: Canvas, currentTimeMillis: Long) {
        val data = complicationData ?: return
        if (bounds.isEmpty || !data.isActive(currentTimeMillis)) return
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = bounds.width() / 10f
        // Unlike the library's ComplicationDrawable, which draws its ambient style in ambient
        // mode, this stub always draws with the active style and never reads ambientStyle. It also
        // draws the ring for every data type, not only ranged values.
        paint.color = activeStyle.rangedValuePrimaryColor
        val radius = (minOf(bounds.width(), bounds.height()) - paint.strokeWidth) / 2
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
        val text = data.shortText ?: return
        paint.style = Paint.Style.FILL
        paint.color = activeStyle.textColor
        paint.typeface = activeStyle.textTypeface
        paint.textSize = bounds.height() / 3f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() + paint.textSize / 3, paint)
    }

    override fun draw(canvas: Canvas) = draw(canvas, System.currentTimeMillis())

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Drawable's own")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
