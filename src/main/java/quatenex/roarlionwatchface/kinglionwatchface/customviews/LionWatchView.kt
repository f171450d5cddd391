/*
 * Draws a square watch-face preview inside an image view, centred in the view, either as an analog
 * face with three rotating hand images or as a digital face with time and date text. Two
 * complication frames with tinted icons go on top, and optionally an overlay with four shortcut
 * labels bent along arcs. setupWatchFace (digital) and applyAnalogPreview (analog) load assets and
 * scale positions given on a 1024-unit grid to the background's pixel size. Both then call
 * setComplicationBounds, and onDraw reads the resulting fields on every frame. onSizeChanged sizes
 * the face to 90% of the view's shorter edge and replays the last setup call through preview.
 * onDraw needs backgroundBitmap to exist, so one of those calls must come first.
 */
package quatenex.roarlionwatchface.kinglionwatchface.customviews

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import quatenex.roarlionwatchface.kinglionwatchface.R

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * Because this is an image view, super.onDraw first draws any image set on the view itself,
 * untranslated and under the face.
 */
class LionWatchView(context: Context, attributeSet: AttributeSet?) :
    AppCompatImageView(context, attributeSet) {
    /**
     * Set to 43 by init. onSizeChanged reads it as a dip size: fontSize / 6.1 for the shortcut
     * labels and the full value for paint.
     */
    var fontSize = 0
    /**
     * The four shortcut labels are drawn in onDraw only while shortCutVisible is true, and each is
     * shown only in the modes listed there.
     */
    var topShortcutLeft: String
    var topShortcutRight: String
    var bottomShortcutLeft: String
    var bottomShortcutRight: String
    /**
     * Chooses the onDraw branch and the complication layout. setupWatchFace sets it false and
     * applyAnalogPreview sets it true, each before computing bounds.
     */
    var analog: Boolean = true
    private val paint: Paint = Paint()
    var complicationVisible = true
    var leftComplicationDrawable: Drawable? = null
    var leftValueDrawable: Drawable? = null
    var rightComplicationDrawable: Drawable? = null
    var rightValueDrawable: Drawable? = null
    /**
     * Both rectangles are in background-bitmap pixels, because onDraw translates the canvas by
     * offsetX and offsetY before drawing the complications.
     */
    private var leftBounds: Rect? = null
    private var rightBounds: Rect? = null
    /**
     * setTextData assigns these three sizes from text of the form battery_time_date.
     */
    var timeTextSize = 240
    var dateTextSize = 70
    var batteryTextSize = 60
    /**
     * Colour, size and typeface come from setupWatchFace. Both paints are shared by every layout
     * built in onDraw.
     */
    var timePaint: TextPaint = TextPaint()
    var datePaint: TextPaint = TextPaint()
    /**
     * Vertical pixel position of the complication's bottom edge in the split hour/minute layout,
     * scaled from the com_y argument.
     */
    var com_y1: Float = 200f
    /**
     * Built from the placeholder "00:00" in setupWatchFace. Its width and height are copied into
     * the next two fields and stay fixed as the box the live text is centred in. onDraw rebuilds
     * the layout with the real time on each frame.
     */
    lateinit var dynamicLayout_bottom: DynamicLayout
    var dynamic_bottom_width: Int = 0
    var dynamic_bottom_height: Int = 0
    /**
     * The same scheme as the bottom layout, measured from "00" for the separate hour and minute
     * digits.
     */
    lateinit var dynamicLayout_hour: DynamicLayout
    var dynamic_hour_width: Int = 0
    var dynamic_hour_height: Int = 0
    lateinit var dynamicLayout_min: DynamicLayout
    var dynamic_min_width: Int = 0
    var dynamic_min_height: Int = 0
    /**
     * Assigned only in onSizeChanged, so shortcuts must not be shown before the view has been laid
     * out.
     */
    lateinit var overlay: Bitmap
    /**
     * Hand images scaled in applyAnalogPreview. They are read only when analog is true.
     */
    var mHourBitmap: Bitmap? = null
    var mMinuteBitmap: Bitmap? = null
    var mSecondBitmap: Bitmap? = null
    /**
     * onDraw replaces this with a fresh instance on each frame, so all hands and text show the
     * time of that draw.
     */
    lateinit var mCalendar: Calendar
    /**
     * Pixel positions after scaling from the 1024 grid: (x1, y1) is the time or hour box, (x2, y2)
     * the minute box and (x3, y3) the top-left of the date.
     */
    var x1 = 0f
    var x2 = 0f
    var y1 = 0f
    var y2 = 0f
    var x3 = 0f
    var y3 = 0f
    /**
     * backgroundBitmap is the face as drawn, faceSize on a side once laid out. rawBitmap is the
     * unscaled source it was made from.
     */
    private var backgroundBitmap: Bitmap? = null
    private var rawBitmap: Bitmap? = null
    /**
     * Top-left corner that centres the face in the view. For example, a 400 x 360 view with a 324
     * px face gives (38, 18).
     */
    private var offsetX: Int = 0
    private var offsetY: Int = 0
    /**
     * For each hand, how many scaled pixels above the bitmap's bottom edge the pivot lies. onDraw
     * places that point on the face centre.
     */
    private var hourOffset: Int = 0
    private var minuteOffset: Int = 0
    private var secondOffset: Int = 0
    var shortCutPaint: TextPaint = TextPaint()
    /**
     * True shows a single "hh:mm" row at (x1, y1). False shows the hour at (x1, y1) and the
     * minutes at (x2, y2) as separate texts.
     */
    private var bottom = false
    var typeface: Typeface? = ResourcesCompat.getFont(context, R.font.almarai_regular)
    private var shortCutVisible: Boolean = false
    /**
     * faceSize / 600, used for the shortcut arcs' insets. It stays 0 until onSizeChanged runs.
     */
    private var scale: Float = 0.0f
    /**
     * Side in pixels of the square face. It is 0 until onSizeChanged runs, and then both setup
     * methods scale the background to it.
     */
    var faceSize = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private val ratio = 0.9f
    var color: Int = Color.parseColor("#892d39")
    /** The last setupWatchFace or applyAnalogPreview call, made again in onSizeChanged for the new size. */
    private var preview: (() -> Unit)? = null


    /**
     * Gives the non-null label properties and the font size their starting values, which the
     * setters below can replace later.
     */
    init {
        fontSize = 43
        topShortcutLeft = "ALARM"
        topShortcutRight = "CALENDER"
        bottomShortcutLeft = "FLASH"
        bottomShortcutRight = "FIND.PHONE"
    }

    /**
     * Sets up a digital face. Every position argument and both text sizes are on a 1024-unit grid
     * and are scaled by the background's width or height. The asset image falls back to
     * R.drawable.bg when it cannot be read as a bitmap.
     */
    fun setupWatchFace(
        resource: String,
        font: String,
        com_y: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
        time_text_size: Int,
        date_text_size: Int,
        leftIcon: Int,
        rightIcon: Int,
        textColor: String,
        bottom: Boolean
    ) {
        // The lambda reads this.bottom when it runs, not the argument. A replay from onSizeChanged
        // therefore uses whatever setBottom set last.
        preview = { setupWatchFace(resource, font, com_y, x1, y1, x2, y2, x3, y3, time_text_size, date_text_size,
            leftIcon, rightIcon, textColor, this.bottom) }
        // Must be set before setComplicationBounds at the end, which reads analog to choose the
        // digital layout.
        analog = false
        rightComplicationDrawable =
            resources.getDrawable(R.drawable.digital_comp)
        leftComplicationDrawable =
            resources.getDrawable(R.drawable.digital_comp)
        // Also read by setComplicationBounds, so it has to be set before that call.
        this.bottom = bottom

        var bitmap: Bitmap? = null
        try {
            // Read errors give null after logging. Any other exception, such as a
            // ClassCastException when the asset is not a bitmap drawable, is swallowed by the
            // outer catch and leaves bitmap null.
            var d: Drawable? = try {
                context.assets.open(resource).use { `is`: InputStream -> Drawable.createFromStream(`is`, null) }
            } catch (e: IOException) {
                Log.d("DigitalClockView", "Error reading the image")
                null
            }
            bitmap = (d as BitmapDrawable?)?.getBitmap()
        } catch (e: Exception) {
        }

        // A null bitmap from either failure falls back to the bundled background image.
        if (bitmap == null) {
            var d =
                resources.getDrawable(R.drawable.bg)
            bitmap = (d as BitmapDrawable).getBitmap()
        }

        rawBitmap = bitmap
        // faceSize stays 0 until onSizeChanged runs, so before layout the image is used at
        // its own size.
        if (faceSize != 0) {
            bitmap = Bitmap.createScaledBitmap(
                rawBitmap!!,
                faceSize, faceSize, false
            )
        }

        backgroundBitmap = bitmap

        // Before layout viewWidth and viewHeight are 0, so these offsets are negative until
        // onSizeChanged computes them again.
        offsetX = (viewWidth - bitmap!!.getWidth()) / 2
        offsetY = (viewHeight - backgroundBitmap!!.getHeight()) / 2
        val width = backgroundBitmap!!.getWidth()
        val height = backgroundBitmap!!.getHeight()

        Log.e("app", " width1::" + width)
        Log.e("app", "  view y1::" + y1)
        // Grid units become pixels as value × size / 1024. For example, y1 = 512 on a 324 px face
        // gives 162.
        this.com_y1 = (height * com_y) / 1024f
        this.x1 = (width * x1) / 1024f
        this.y1 = (height * y1) / 1024f
        this.x3 = (width * x3) / 1024f
        this.y3 = (height * y3) / 1024f
        this.x2 = (width * x2) / 1024f
        this.y2 = (height * y2) / 1024f

        Log.e("app", "  after scale y1::" + y1)

        // If the font asset fails to load, the paints keep their earlier typeface.
        setTypeFace(font)

        // parseColor throws IllegalArgumentException for text it cannot read as a colour, which
        // ends this call before the layouts are built.
        timePaint.setColor(Color.parseColor(textColor))
        datePaint.setColor(Color.parseColor(textColor))

        // The arithmetic is integer, so the size is truncated. For example, 324 × 240 / 1024 =
        // 75.9 becomes 75 px.
        timePaint.setTextSize((width * time_text_size / 1024).toFloat())
        datePaint.setTextSize((width * date_text_size / 1024).toFloat())
        // These placeholder layouts exist only to measure the text boxes. They have to be built
        // before setComplicationBounds, which reads the lateinit layouts in digital mode.
        val timeText: CharSequence = "00:00"
        dynamicLayout_bottom = DynamicLayout(
            timeText,
            timePaint,
            timePaint.measureText(timeText, 0, timeText.length).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_bottom_width = dynamicLayout_bottom.width
        dynamic_bottom_height = dynamicLayout_bottom.height

        //for hour
        dynamicLayout_hour = DynamicLayout(
            "00",
            timePaint,
            timePaint.measureText("00", 0, 2).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_hour_width = dynamicLayout_hour.width
        dynamic_hour_height = dynamicLayout_hour.height

        //for min
        dynamicLayout_min = DynamicLayout(
            "00",
            timePaint,
            timePaint.measureText("00", 0, 2).toInt(),
            Layout.Alignment.ALIGN_NORMAL,
            0f,
            0f,
            false
        )
        dynamic_min_width = dynamicLayout_min.width
        dynamic_min_height = dynamicLayout_min.height

        // Runs last because it needs the scaled positions, the layouts and the analog and bottom
        // flags set above.
        setComplicationBounds(leftIcon, rightIcon, textColor)
        invalidate()
    }

    /**
     * Places both complication frames and their icons in background pixels, using the current
     * analog and bottom flags. It does nothing except log while the background or the left frame
     * is still null.
     */
    fun setComplicationBounds(leftIcon: Int, rightIcon: Int, color: String) {
        Log.e("setComplicationBound", "00000----: $leftIcon")
        Log.e("setComplicationBound", "11111----: $rightIcon")

        if (backgroundBitmap != null && leftComplicationDrawable != null) {
            Log.d(
                "DigitalClockView",
                " height::" + leftComplicationDrawable!!.intrinsicHeight
            )
            Log.d(
                "DigitalClockView",
                " width::" + leftComplicationDrawable!!.intrinsicWidth
            )
            // The complication's size is the margin left around the drawable's intrinsic size,
            // divided by 1.5. For example, a 360 px bitmap with a 100 px drawable gives (360 -
            // 100) / 1.5 = 173.
            val compWidth =
                (((backgroundBitmap!!.width - leftComplicationDrawable!!.intrinsicWidth) / 1.5f)).toInt()

            val compHeight =
                (((backgroundBitmap!!.height - leftComplicationDrawable!!.intrinsicHeight) / 1.5)).toInt()

            // In digital mode the layouts must already exist, which setupWatchFace ensures before
            // it calls this method.
            if (!analog) {
                if (bottom) {
                    // This centres the complication vertically on the time row. The layout height
                    // and compHeight are each halved with integer division before being added to
                    // y1.
                    val compTop = (y1 + (dynamicLayout_bottom.height / 2 - compHeight / 2)).toInt()
                    val compBottom = (compHeight + (y1 + dynamicLayout_bottom.height / 2 - compHeight / 2)).toInt()
                    // The frames keep a 45 px margin from the left and right edges of the face and
                    // mirror each other.
                    leftBounds = Rect(45, compTop, compWidth + 45, compBottom)
                    rightBounds = Rect(backgroundBitmap!!.width - compWidth - 45, compTop, backgroundBitmap!!.width - 45, compBottom)

                } else {
                    // The left frame is centred horizontally over the hour text box and ends at
                    // com_y1. The empty right rectangle makes the right frame and icon draw
                    // nothing.
                    val compTop = com_y1 - compHeight
                    leftBounds = Rect((x1 + (dynamicLayout_hour.width / 2 - compWidth / 2)).toInt(), compTop.toInt(), ((x1 + (dynamicLayout_hour.width / 2  - compWidth / 2)) + compWidth).toInt(), (compTop + compHeight).toInt())
                    rightBounds = Rect(0, 0,0,0)
                }
            }else{
                // In analog mode the left square, compWidth on a side, ends at the horizontal centre,
                // and its top sits 2 * compWidth above the bottom. The right square starts 20 px past
                // the centre.
                leftBounds = Rect(
                    backgroundBitmap!!.width / 2 - compWidth,
                    (backgroundBitmap!!.height.toFloat() - compWidth.toFloat() - compWidth.toFloat()).toInt(),
                    (backgroundBitmap!!.width / 2 - compWidth) + compWidth,
                    ((backgroundBitmap!!.height.toFloat() - compWidth.toFloat() - compWidth.toFloat()) + compWidth.toFloat()).toInt()
                )
                rightBounds = Rect(
                    ((backgroundBitmap!!.width / 2 - compWidth) + compWidth) + 20,
                    (backgroundBitmap!!.height.toFloat() - compWidth.toFloat() - compWidth.toFloat()).toInt(),
                    ((backgroundBitmap!!.width / 2 - compWidth) + compWidth) + 20 + compWidth,
                    ((backgroundBitmap!!.height.toFloat() - compWidth.toFloat() - compWidth.toFloat()) + compWidth.toFloat()).toInt()
                )

            }

            // Each icon is tinted to the given colour with SRC_IN, so its own colours are replaced
            // while its shape is kept. It shares its frame's bounds, so it is stretched to the
            // frame.
            leftValueDrawable = resources.getDrawable(leftIcon)
            leftValueDrawable!!.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            leftComplicationDrawable!!.setBounds(leftBounds!!)
            leftValueDrawable!!.setBounds(leftBounds!!)
            rightValueDrawable = resources.getDrawable(rightIcon)
            rightValueDrawable!!.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            rightComplicationDrawable!!.setBounds(rightBounds!!)
            rightValueDrawable!!.setBounds(rightBounds!!)
        } else {
            Log.d("DigitalClockView", " drawble is null")
        }
    }

    /**
     * Draws in this order: background, then hands or text, then the shortcut overlay, then
     * complications, so each later layer covers the earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        Log.d("DigitalClock", " onDraw")
        canvas.drawColor(Color.TRANSPARENT)
        super.onDraw(canvas)
        // The translation is never undone, so every coordinate below is relative to the face's
        // top-left corner.
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())
        mCalendar = Calendar.getInstance()
        // This throws if neither a setup method nor onSizeChanged has set the background yet.
        canvas.drawBitmap(backgroundBitmap!!, 0f, 0f, null)

        if (analog) {
            // Any exception in the hands block, such as a hand bitmap that is still null, is
            // swallowed so the overlay and complications still draw.
            try {
                // The second hand sweeps smoothly: 15.5 s gives 93°. The minute hand steps once
                // per minute. HOUR runs 0 to 11, so 3:30 gives 3 × 30 + 15 = 105°.
                val seconds: Float =
                    (mCalendar[Calendar.SECOND] + mCalendar[Calendar.MILLISECOND] / 1000f) * 6f
                val minutes: Float = mCalendar[Calendar.MINUTE] * 6f
                val hours: Float =
                    mCalendar[Calendar.HOUR] * 30 + (mCalendar[Calendar.MINUTE] / 2f)

                // hour hand
                canvas.save()
                // Each hand is centred horizontally on the face centre, with its top at centre −
                // (height − offset). The point offset pixels above its bottom edge therefore sits
                // on the pivot.
                canvas.rotate(
                    hours,
                    (backgroundBitmap!!.width / 2).toFloat(),
                    (backgroundBitmap!!.height / 2).toFloat()
                )
                //rotate canvas to current time for each hand;
                canvas.drawBitmap(
                    mHourBitmap!!,
                    (backgroundBitmap!!.width / 2).toFloat() - mHourBitmap!!.width / 2,
                    (backgroundBitmap!!.height / 2).toFloat() - (mHourBitmap!!.height - hourOffset),
                    Paint()
                )


                // min hand
                canvas.rotate(
                    minutes - hours,
                    (backgroundBitmap!!.width / 2).toFloat(),
                    (backgroundBitmap!!.height / 2).toFloat()
                )
                // The canvas still carries the hour rotation, so the rotate above adds only
                // minutes − hours to reach the minute angle. The second hand likewise adds seconds
                // − minutes.
                canvas.drawBitmap(
                    mMinuteBitmap!!,
                    (backgroundBitmap!!.width / 2).toFloat() - mMinuteBitmap!!.width / 2,
                    (backgroundBitmap!!.height / 2).toFloat() - (mMinuteBitmap!!.height - minuteOffset),
                    Paint()
                )


                // second hand
                canvas.rotate(
                    seconds - minutes,
                    (backgroundBitmap!!.width / 2).toFloat(),
                    (backgroundBitmap!!.height / 2).toFloat()
                )
                canvas.drawBitmap(
                    mSecondBitmap!!,
                    (backgroundBitmap!!.width / 2).toFloat() - mSecondBitmap!!.width / 2,
                    (backgroundBitmap!!.height / 2).toFloat() - (mSecondBitmap!!.height - secondOffset),
                    Paint()
                )
            } catch (e: Exception) {

            } finally {
                // One restore undoes all three hand rotations together, also when a hand is missing.
                canvas.restore()
            }
        } else {
            // "hh" is the 12-hour clock with a leading zero, so 13:05 shows as "01:05" or "01". In
            // the split layout the minutes are drawn below as a separate text.
            val hourFormat = if (bottom) {
                SimpleDateFormat("hh:mm", Locale.getDefault())
            } else {
                SimpleDateFormat("hh", Locale.getDefault())
            }

            val hour = hourFormat.format(mCalendar.getTime())

            val layout: DynamicLayout
            if (bottom) {

                // rec is the box measured from the placeholder text at (x1, y1). Drawing it with a
                // transparent paint leaves no visible mark, and its centre is what the real text
                // is aligned to.
                val rectPaint = Paint()
                rectPaint.color = Color.TRANSPARENT
                var rec = Rect(
                    x1.toInt(),
                    y1.toInt(),
                    (x1 + dynamic_bottom_width).toInt(),
                    (y1 + dynamic_bottom_height).toInt()
                )
                Log.e(
                    "drawDigitalWatchFace",
                    "drawDigitalWatchFace: ${dynamic_bottom_width}____$dynamic_bottom_height"
                )

                canvas.drawRect(rec, rectPaint)
                // The layout is rebuilt on each frame, exactly as wide as the current text,
                // because the digits' widths can change with the time.
                dynamicLayout_bottom = DynamicLayout(
                    hour,
                    timePaint,
                    timePaint.measureText(hour, 0, hour.length).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )
                // Centres the text in the box. For example, x1 = 40 and a box 200 wide give centre
                // 140, and text 180 wide then starts at 50. This local value shadows the offsetX
                // field.
                var offsetX = rec.centerX() - (dynamicLayout_bottom.width / 2)
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): " + rec.centerX() + "____" + dynamicLayout_bottom.width
                )
                canvas.save()
                canvas.translate(
                    (offsetX).toFloat(),
                    y1
                )

                layout = dynamicLayout_bottom
            } else {
                val rectPaint = Paint()
                rectPaint.color = Color.TRANSPARENT
                var rec = Rect(
                    x1.toInt(),
                    y1.toInt(),
                    (x1 + dynamic_hour_width).toInt(),
                    (y1 + dynamic_hour_height).toInt()
                )
                canvas.drawRect(rec, rectPaint)


                dynamicLayout_hour = DynamicLayout(
                    hour,
                    timePaint,
                    timePaint.measureText(hour, 0, hour.length).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )

                var offsetX = rec.centerX() - (dynamicLayout_hour.width / 2)
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): " + rec.centerX() + "____" + dynamicLayout_hour.width
                )
                canvas.save()
                canvas.translate(
                    (offsetX).toFloat(),
                    y1
                )

                layout = dynamicLayout_hour
            }

            // The layout draws at the origin of the translated canvas. The restore pairs with the
            // save made in whichever branch ran.
            layout.draw(canvas)
            canvas.restore()
            // Only the split layout draws minutes separately, centred in the box measured from
            // "00" at (x2, y2).
            if (!bottom) {
                val minFormat = SimpleDateFormat("mm", Locale.getDefault())

                val min = minFormat.format(mCalendar.time)

                val rectPaint2 = Paint()
                rectPaint2.color = Color.TRANSPARENT
                var rec2 = Rect(
                    x2.toInt(),
                    y2.toInt(),
                    (x2 + dynamic_min_width).toInt(),
                    (y2 + dynamic_min_height).toInt()
                )

                canvas.drawRect(rec2, rectPaint2)


                dynamicLayout_min = DynamicLayout(
                    min,
                    timePaint,
                    timePaint.measureText(min, 0, min.length).toInt(),
                    Layout.Alignment.ALIGN_NORMAL,
                    0f,
                    0f,
                    false
                )

                var offsetX = rec2.centerX() - (dynamicLayout_min.width / 2)
                Log.e(
                    "drawDigitalWatchFace",
                    "rect.centerX(): " + rec2.centerX() + "____" + dynamicLayout_min.width
                )
                canvas.save()
                canvas.translate(
                    (offsetX).toFloat(),
                    y2
                )

                dynamicLayout_min.draw(canvas)
                canvas.restore()
            }
            // In an English locale this reads like "Jan,Mon 05", from this frame's calendar.
            val dateFormat = SimpleDateFormat("MMM,EE dd", Locale.getDefault())
            val date = dateFormat.format(mCalendar.time)
            // Unlike the time, the date is not centred: its layout's top-left corner sits at (x3,
            // y3).
            val dynamicLayout = DynamicLayout(
                date,
                datePaint,
                datePaint.measureText(date, 0, date.length).toInt(),
                Layout.Alignment.ALIGN_NORMAL,
                0f,
                0f,
                false
            )
            canvas.save()
            canvas.translate((x3), (y3))
            dynamicLayout.draw(canvas)
            canvas.restore()
        }
        // Shortcut labels are drawn on arcs of circles inset from the face edge. The outer arc
        // runs clockwise from −20° to 20°, centred on 3 o'clock. The lower arc runs
        // counter-clockwise from 200° to 160°, centred on 9 o'clock, so text on both reads left to
        // right.
        if (shortCutVisible) {
            canvas.drawBitmap(overlay, 0f, 0f, null)

            val width = backgroundBitmap!!.width.toFloat()

            // Scaled with the face, so a 600 px face has a 32 px inset. The face's width is also
            // used as its height, since the face is square.
            val outerPadding = 32f * scale


            val outerCircle = Path()
            outerCircle.addArc(
                RectF(outerPadding, outerPadding, width - outerPadding, width - outerPadding),
                -20f, 40f
            )
            val bottomCircle = Path()
            bottomCircle.addArc(
                RectF(
                    18f * scale,
                    18f * scale,
                    width - 18f * scale,
                    width - 18f * scale
                ), 200f, -40f
            )


            canvas.save()
            // Turning by −135° moves the outer arc to the upper left and the lower arc to the
            // lower right. The next turn of 90° moves them to the upper right and lower left,
            // matching the label names.
            canvas.rotate(
                -135f,
                backgroundBitmap!!.width / 2f,
                backgroundBitmap!!.height / 2f
            )
            // The top-right label is always drawn and the bottom-left only in analog mode. A
            // digital bottom face shows the two top labels, and a digital split face shows the
            // top-right and bottom-right labels.
            if (analog || bottom) {
                canvas.drawTextOnPath(topShortcutLeft, outerCircle, 0f, 0f, shortCutPaint)
            }
            if (analog || !bottom) {
                canvas.drawTextOnPath(
                    bottomShortcutRight,
                    bottomCircle,
                    0f,
                    0f,
                    shortCutPaint
                )
            }
            canvas.rotate(
                90f,
                backgroundBitmap!!.width / 2f,
                backgroundBitmap!!.height / 2f
            )
            canvas.drawTextOnPath(topShortcutRight, outerCircle, 0f, 0f, shortCutPaint)
            if (analog) {
                canvas.drawTextOnPath(bottomShortcutLeft, bottomCircle, 0f, 0f, shortCutPaint)
            }
            canvas.restore()
        }

        Log.d("isComplicationVisible", "  ::" + complicationVisible)
        // Complications go on top of everything else. An exception from a frame that is still null
        // stops the remaining drawables for this frame and is swallowed.
        if (complicationVisible) {
            try {
                leftComplicationDrawable!!.draw(canvas)
                leftValueDrawable!!.draw(canvas)
                rightComplicationDrawable!!.draw(canvas)
                rightValueDrawable!!.draw(canvas)
            } catch (e: Exception) {
            }
        }

    }

    /**
     * Resizes the face to the new view and replays the last setup call, so all grid-scaled
     * positions follow the new face size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log.d("DigitalClock", " size is change::")

        viewWidth = w
        viewHeight = h
        Log.d("DigitalClock", " width::$viewWidth")
        Log.d("DigitalClock", " height::$viewHeight")
        // Takes the shorter edge, with 320 used when the width is not positive. For example, a 400
        // × 360 view gives 360 × 0.9 = 324 px and scale 0.54.
        val minEdge: Float =
            if (viewWidth <= 0) 320f else if (viewWidth > viewHeight) viewHeight.toFloat() else viewWidth.toFloat()
        val newSize = (minEdge * ratio).toInt()

        faceSize = newSize
        scale = newSize / 600.0f

        val paint = TextPaint()
        Log.d("DigitalClock", " config::")
        // Resets the background to the bundled image. preview, if any, replaces it with the face's
        // own asset below.
        rawBitmap = (ResourcesCompat.getDrawable(
            resources,
            R.drawable.bg, null
        ) as BitmapDrawable).bitmap
        paint.setColor(Color.WHITE)
        // Label size is fontSize / 6.1 dp, truncated to whole pixels. For example, 43 gives 7.05
        // dp, which is 14 px at density 2.
        paint.setTextSize(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (fontSize.toFloat() / 6.1f),
                resources.displayMetrics
            ).toInt().toFloat()
        )
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.yeseva_one_regular))
        shortCutPaint = paint
        mCalendar = Calendar.getInstance()
        this.paint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            setColor(0x75000000)
            strokeWidth = 5f
            setTextSize(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    fontSize.toFloat(),
                    resources.displayMetrics
                ).toInt().toFloat()
            )
            setTypeface(this@LionWatchView.typeface)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Unlike the setup methods, this scaling uses filtering.
        backgroundBitmap = Bitmap.createScaledBitmap(
            rawBitmap!!,
            faceSize,
            faceSize,
            true
        )
        // The overlay is stretched to the face's exact size so it lines up when drawn at the face
        // origin.
        overlay = Bitmap.createScaledBitmap(
            (resources.getDrawable(R.drawable.shortcut_overlay) as BitmapDrawable).bitmap,
            backgroundBitmap!!.width, backgroundBitmap!!.height, true
        )
        offsetX = (w - backgroundBitmap!!.width) / 2
        offsetY = (h - backgroundBitmap!!.height) / 2


        // Resizing resets the complications to the battery and steps icons in white, then makes
        // the last face again, with its own background, positions, hands and complications.
        setComplicationBounds(R.drawable.com_battery, R.drawable.com_steps, "#ffffff")
        // On the first layout no setup call has been stored yet. The view then shows the bundled
        // background and keeps any bounds computed here.
        preview?.invoke()
    }


    /**
     * Splits the text on underscores and stores up to three integer sizes.
     */
    fun setTextData(sizeText: String) {
        val regx = "_"
        val p = Pattern.compile(regx)
        val m = p.matcher(sizeText)
        val arr: MutableList<String>
        // With no underscore the whole text is the only part, even when it is empty.
        if (!m.find()) {
            arr = mutableListOf(sizeText)
        } else {
            arr = mutableListOf<String>()
            var lastIndex: Int = 0
            // Collects the text before each underscore. For example, "30__70" gives "30", "" and
            // then "70" after the loop, and a leading underscore gives an empty first part.
            do {
                arr.add(
                    sizeText.substring(lastIndex, m.start())
                )
                lastIndex = m.end()
            } while (m.find())
            arr.add(
                sizeText.substring(lastIndex)
            )
        }

        // trailing empty parts are dropped, as String.split does
        val sizes = arr.dropLastWhile { it.isEmpty() }.toTypedArray()
        if (sizes.isNotEmpty()) {
            // Parts are read in the order battery, time, date; for example "30_240_70" gives 30,
            // 240 and 70, and "30" sets only the battery size. parseInt throws
            // NumberFormatException on text that is not a whole number.
            batteryTextSize = Integer.parseInt(sizes[0])
            if (sizes.size > 1) timeTextSize = Integer.parseInt(sizes[1])
            if (sizes.size > 2) dateTextSize = Integer.parseInt(sizes[2])
        }
        // Requests a redraw after the sizes change.
        invalidate()
    }

    /**
     * Loads a typeface from the app assets and applies it to the time and date paints.
     */
    fun setTypeFace(font: String) {
        try {
            // A missing or unreadable asset throws here. The typeface field then keeps its
            // previous value and the paints are left untouched.
            typeface = Typeface.createFromAsset(context.assets, font)
        } catch (e: Exception) {
            Log.e("app", " type face exception::" + e.message)
            return
        }
        try {
            timePaint.setTypeface(typeface)
            datePaint.setTypeface(typeface)
        } catch (e: Exception) {

        }
    }

    /**
     * Decodes an asset image, returning null when it cannot be opened. A null name throws
     * NullPointerException, which the IOException catch does not handle.
     */
    fun loadImage(context: Context, image: String?): Bitmap? {
        Log.d("LoadingImage", " image name::" + image)
        try {
            val assetManager: AssetManager = context.getAssets()
            val bitmap: Bitmap = assetManager.open(image!!).use { inputStream -> BitmapFactory.decodeStream(inputStream) }
            return bitmap
        } catch (e: IOException) {
            Log.d("LoadingImage", "Error reading the image")
        }
        return null
    }

    /**
     * Sets up an analog face. The frame type arguments choose digital_comp for 0 and comp1
     * otherwise. Hand images are scaled by the same face / 1024 factor as the background, so hand
     * art is drawn for a 1024 px face.
     */
    fun applyAnalogPreview(
        bg: String,
        hour: String,
        minute: String,
        second: String,
        hOffset: Int,
        mOffset: Int,
        sOffset: Int,
        leftComplicationType: Int,
        rightComplicationType: Int,
        leftIcon: Int,
        rightIcon: Int
    ) {
        // The stored lambda repeats this call with the same arguments when onSizeChanged runs.
        preview = { applyAnalogPreview(bg, hour, minute, second, hOffset, mOffset, sOffset,
            leftComplicationType, rightComplicationType, leftIcon, rightIcon) }
        Log.e(
            "setAnalogPreview",
            "setAnalogPreview: $leftComplicationType" + "____" +
                    rightComplicationType
        )
        if (leftComplicationType == 0) {
            leftComplicationDrawable =
                resources.getDrawable(R.drawable.digital_comp)
        } else {
            leftComplicationDrawable =
                resources.getDrawable(R.drawable.comp1)
        }
        if (rightComplicationType == 0) {
            rightComplicationDrawable =
                resources.getDrawable(R.drawable.digital_comp)
        } else {
            rightComplicationDrawable =
                resources.getDrawable(R.drawable.comp1)
        }
        // Set before setComplicationBounds so the analog square layout is used.
        analog = true
        var bitmap: Bitmap? = null
        // bg must name a decodable asset: this method has no fallback image, and the scaling below
        // needs a non-null bitmap.
        try {
            bitmap = loadImage(context, bg)
        } catch (e: Exception) {
        }

        rawBitmap = bitmap
        if (faceSize != 0) {
            backgroundBitmap = Bitmap.createScaledBitmap(
                bitmap!!,
                faceSize, faceSize, false
            )
        } else {
            backgroundBitmap = bitmap
        }

        offsetX = (viewWidth - backgroundBitmap!!.getWidth()) / 2
        offsetY = (viewHeight - backgroundBitmap!!.getHeight()) / 2

        mHourBitmap = loadImage(context, hour)
        mMinuteBitmap = loadImage(context, minute)
        mSecondBitmap = loadImage(context, second)

        val bigWidth: Int = backgroundBitmap!!.getWidth()
        val bigHeight: Int = backgroundBitmap!!.getHeight()

        // For example, a 324 px face turns a 40 × 400 hand into 12 × 126 with integer division. An
        // hOffset of 50 becomes 50 × 126 / 400 = 15 px.
        val hourWidth: Int = bigWidth * mHourBitmap!!.getWidth() / 1024
        val hourHeight: Int = bigHeight * mHourBitmap!!.getHeight() / 1024
        // The offset is scaled before the bitmap is replaced, because it divides by the hand's
        // original height.
        hourOffset = hOffset * hourHeight / mHourBitmap!!.getHeight()
        mHourBitmap = Bitmap.createScaledBitmap(mHourBitmap!!, hourWidth, hourHeight, true)
        val minuteWidth: Int = bigWidth * mMinuteBitmap!!.getWidth() / 1024
        val minuteHeight: Int = bigHeight * mMinuteBitmap!!.getHeight() / 1024
        minuteOffset = mOffset * minuteHeight / mMinuteBitmap!!.getHeight()
        mMinuteBitmap =
            Bitmap.createScaledBitmap(mMinuteBitmap!!, minuteWidth, minuteHeight, true)
        val secondWidth: Int = bigWidth * mSecondBitmap!!.getWidth() / 1024
        val secondHeight: Int = bigHeight * mSecondBitmap!!.getHeight() / 1024
        secondOffset = sOffset * secondHeight / mSecondBitmap!!.getHeight()
        mSecondBitmap =
            Bitmap.createScaledBitmap(mSecondBitmap!!, secondWidth, secondHeight, true)

        setComplicationBounds(leftIcon, rightIcon, "#ffffff")
        invalidate()
    }


    /**
     * Swaps the complication frames and recomputes both frames' bounds and icons with the given
     * tint. The digital flag selects frame styles only and does not change analog.
     */
    fun updateComplications(
        leftIcon: Int,
        rightIcon: Int,
        color: String,
        left: Boolean,
        complicationType: Int,
        digital: Boolean
    ) {
        when {
            // Unless digital, only one frame changes: the left one if left is true, the right one
            // otherwise. complicationType == 0 selects the digital frame. With digital, both frames
            // take the digital style, as in setupWatchFace.
            !digital -> {
                if (!left) {
                    rightComplicationDrawable = if (complicationType == 0) {
                        resources.getDrawable(R.drawable.digital_comp)
                    } else {
                        resources.getDrawable(R.drawable.comp1)
                    }
                } else {
                    leftComplicationDrawable = if (complicationType == 0) {
                        resources.getDrawable(R.drawable.digital_comp)
                    } else {
                        resources.getDrawable(R.drawable.comp1)
                    }
                }
            }
            else -> {
                rightComplicationDrawable =
                    resources.getDrawable(R.drawable.digital_comp)
                leftComplicationDrawable =
                    resources.getDrawable(R.drawable.digital_comp)
            }
        }
        // New drawables have no bounds yet, so the bounds must be set again, following the current
        // analog and bottom layout.
        setComplicationBounds(leftIcon, rightIcon, color)
        invalidate()
    }

    /**
     * Changes only the flag, with no redraw and no new complication bounds. The change shows on
     * the next draw and is used by a later setupWatchFace replay.
     */
    fun setBottom(bottom: Boolean) {
        this.bottom = bottom
    }

    /**
     * Does not request a redraw itself. Turning it on before layout fails in onDraw, because
     * overlay is set only in onSizeChanged.
     */
    fun setShortCutVisible(visible: Boolean) {
        shortCutVisible = visible
    }

    /**
     * Each label setter redraws at once so the new text appears on its arc.
     */
    fun setBottomLeft(bottomLeft: String) {
        bottomShortcutLeft = bottomLeft
        invalidate()
    }

    fun setBottomRight(bottomRight: String) {
        bottomShortcutRight = bottomRight
        invalidate()
    }

    fun setTopLeft(topLeft: String) {
        topShortcutLeft = topLeft
        invalidate()
    }

    fun setTopRight(topRight: String) {
        topShortcutRight = topRight
        invalidate()
    }
}
