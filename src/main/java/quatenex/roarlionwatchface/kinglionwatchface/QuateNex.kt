/*
 * Draws a Wear OS watch face on a canvas in one of two styles, bitmap hands (analog) or text
 * digits (digital), chosen by the "watch_type_digital" preference. Engine.onCreate reads
 * preferences and loads images, fonts and complication drawables; onSurfaceChanged scales them to
 * the screen and works out text boxes and complication rectangles; onDraw paints the background,
 * complications, time and shortcut overlay in that order. Layout positions and sizes are kept in a
 * 1024-unit design space and multiplied by screen size over 1024 when used. A local ".BG_CHANGE"
 * broadcast either toggles a looping GIF shown during loading or reruns the whole load-and-layout
 * sequence and then messages connected Wearable nodes.
 */
package quatenex.roarlionwatchface.kinglionwatchface

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.support.wearable.complications.ComplicationData
import android.support.wearable.complications.ComplicationHelperActivity
import android.support.wearable.complications.ComplicationProviderInfo
import android.support.wearable.complications.ProviderInfoRetriever
import android.support.wearable.complications.rendering.ComplicationDrawable
import android.support.wearable.watchface.CanvasWatchFaceService
import android.support.wearable.watchface.WatchFaceService
import android.support.wearable.watchface.WatchFaceStyle
import android.text.DynamicLayout
import android.text.Layout
import android.text.TextPaint
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.WindowInsets

import androidx.core.content.res.ResourcesCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Wearable

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

import quatenex.roarlionwatchface.kinglionwatchface.shortcut.LionAppShortCut

import org.json.JSONObject

/**
 * Service that creates the engines; the layout fields and loading animation declared on it are
 * reached from the engine through this@QuateNex.
 */
class QuateNex : CanvasWatchFaceService() {
    /**
     * True while the loading GIF replaces the face; only MessageReceiver sets it, and onDraw reads
     * it on every frame.
     */
    var isInProcess = false
    /**
     * Decodes the loading GIF once per service, before any engine draws, so onDraw can play it
     * whenever isInProcess is set.
     */
    override fun onCreate() {
        super.onCreate()

        // Open InputStream using AssetManager
        var inputStream: InputStream? = null
        try {
            inputStream = assets.open("progress_update.gif")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        movie = Movie.decodeStream(inputStream)
        inputStream?.close()
    }

    /**
     * Each call builds a new engine, and all engines share the service-level fields below.
     */
    override fun onCreateEngine(): CanvasWatchFaceService.Engine {
        return Engine()
    }

    /**
     * Digital text anchors in 1024-unit design coordinates: (x1, y1) for the hours or the hh:mm
     * line, (x2, y2) for the minutes, (x3, y3) for the date. digitalWatchFaceData overwrites them
     * from the layout JSON.
     */
    var x1 = 0f
    var x2 = 0f
    var x3 = 0f
    var y1 = 0f
    var y2 = 0f
    var y3 = 0f
    /**
     * Design-space y of the bottom edge of the single complication frame in the digital two-line
     * layout; see placeComplications.
     */
    var com_y1 = 200f
    /**
     * Uptime of the first loading-animation frame, with 0 meaning not started. It is never reset,
     * so a later load resumes the loop at the current phase.
     */
    var movieStart: Long = 0
    /**
     * Default provider table indexed by a stored slot position minus one: position 1 reads entry 0
     * and position 10 the last entry. Positions above 10 fall outside the array.
     */
    val COMPLICATION_VALUES = intArrayOf(2, 13, 16, 9, 3, 4, 12, 1, 5, 7)

    var mRightComplicationId = 1
    /**
     * True selects the digital layout with one hh:mm line and two side complications. False gives
     * separate hour and minute lines with one complication above them.
     */
    var isBottom = false
    var movie: Movie? = null
    var mWatchFaceComponentName: ComponentName? = null
    var mProviderInfoRetriever: ProviderInfoRetriever? = null

    /**
     * Drives the interactive redraw loop. The weak reference lets a destroyed engine be collected,
     * after which messages do nothing. The handler binds to the looper of the thread that builds
     * the engine, and !! fails if that thread has none.
     */
    class EngineHandler(reference: QuateNex.Engine) : Handler(Looper.myLooper()!!) {
        private val mWeakReference: WeakReference<QuateNex.Engine> = WeakReference(reference)
        override fun handleMessage(msg: Message) {
            val engine = mWeakReference.get()
            if (engine != null) {
                if (msg.what == INT_ENGINE_MSG_ID) {
                    engine.invalidate()
                    // The loop stops once the face is hidden or ambient; updateTimer starts it
                    // again.
                    if (engine.isVisible && !engine.mAmbient) {
                        val timeMs = System.currentTimeMillis()
                        // Aligns the next tick to a multiple of the rate. With
                        // INT_ENGINE_UPDATE_RATE_MS at 1 the remainder is always 0, so delayMs is
                        // always 1 and the face is invalidated about every millisecond.
                        val delayMs = INT_ENGINE_UPDATE_RATE_MS - timeMs % INT_ENGINE_UPDATE_RATE_MS
                        engine.mUpdateTimeHandler.sendEmptyMessageDelayed(INT_ENGINE_MSG_ID, delayMs)
                    }
                }
            }
        }
    }

    inner class Engine : CanvasWatchFaceService.Engine() {
        var mTimeTextPaint: TextPaint = TextPaint()
        var mDateTextPaint: TextPaint = TextPaint()
        /**
         * These layouts are rebuilt in onDraw with the current text. The size fields below keep
         * the template boxes from initializeDynamicLayouts as fixed anchors.
         */
        lateinit var dynamicLayout_hour: DynamicLayout
        lateinit var dynamicLayout_min: DynamicLayout
        lateinit var dynamicLayout_bottom: DynamicLayout
        /**
         * Sizes of the layouts built from "00" and "00:00"; onDraw centres each frame's actual
         * text inside these boxes.
         */
        var dynamic_hour_width = 0
        var dynamic_hour_height = 0
        var dynamic_min_width = 0
        var dynamic_min_height = 0
        var dynamic_bottom_width = 0
        var dynamic_bottom_height = 0
        /**
         * Surface size in pixels, 0 until onSurfaceChanged. placeComplications reads them as
         * this.width and this.height because its own locals shadow them.
         */
        var width = 0
        var height = 0
        /**
         * Hex colour string for the digital text and complication styling, parsed with
         * Color.parseColor wherever it is used.
         */
        var mtimecolor = "#FFFFFF"
        /**
         * Text sizes in design units. textSize is the screen width times the value over 1024, for
         * example 454 × 220 / 1024 = 97 in integer math.
         */
        var timeFontSize = 250
        var dateFontSize = 50
        /**
         * Complication frame rectangles kept for onDraw, which draws the frame bitmap at their
         * top-left corner in the analog style.
         */
        var rectLeft: Rect? = null
        var rectRight: Rect? = null
        /**
         * Custom background and font file paths from preferences. Custom assets are used only when
         * both are non-null.
         */
        var path: String? = null
        var fontTimePath: String? = null
        lateinit var mCalendar: Calendar
        var mMuteMode = false
        var mCenterX = 0f
        var mCenterY = 0f
        /**
         * Screen width over background bitmap width, set by scaleAnalogData or scaleDigitalData
         * and passed to the shortcut helper.
         */
        var scale = 0f
        var mRegisteredTimeZoneReceiver = false
        var mRegisteredAnimationReceiver = false
        lateinit var mBackgroundPaint: Paint
        /**
         * Desaturated bitmap built in onSurfaceChanged only when neither burn-in protection nor
         * low-bit ambient is reported.
         */
        lateinit var mGrayBackgroundBitmap: Bitmap
        lateinit var mBackgroundBitmap: Bitmap
        var mGrayBitmap: Bitmap? = null
        lateinit var mOverlayBitmap: Bitmap
        /**
         * Frame image drawn behind analog complications; placeComplications decodes it again and
         * resizes it.
         */
        var mComplicationBitmap: Bitmap? = null
        var mAnimationReceiver = MessageReceiver()
        lateinit var mHourBitmap: Bitmap
        lateinit var mMinuteBitmap: Bitmap
        lateinit var mSecondBitmap: Bitmap
        lateinit var mHourPaint: Paint
        lateinit var mMinutePaint: Paint
        lateinit var mSecondPaint: Paint
        var mAmbient = false
        var mLowBitAmbient = false
        var mBurnInProtection = false
        var mWatchHandColor = 0
        var mWatchTextColor = 0
        var hourPath: String? = null
        var minutePath: String? = null
        var secondPath: String? = null
        /**
         * Pivot offsets per hand, in source-bitmap pixels, read from preferences. The OffSet
         * fields below hold the same distances after scaling.
         */
        var offSetHourHeight = 0
        var offSetMinuteHeight = 0
        var offSetSecondHeight = 0
        /**
         * Scaled distance from a hand bitmap's bottom edge up to its rotation point. onDraw puts
         * the bitmap top at centre minus (height minus offset).
         */
        var hourOffSet = 0
        var minuteOffSet = 0
        var secondOffSet = 0
        /**
         * Read only when a reload broadcast arrives and sent to connected nodes; drawing does not
         * use it.
         */
        var isOnlyShortcut = false
        var shortcutPaint = TextPaint()
        /**
         * Style switch read from "watch_type_digital" (default true) in onCreate and again on each
         * reload broadcast.
         */
        var isDigital = true
        var sharedPreferences: SharedPreferences? = null
        lateinit var lionAppShortCut: LionAppShortCut

        /* Maps active complication ids to the data for that complication. */
        var mActiveComplicationDataSparseArray: SparseArray<ComplicationData>? = null

        /* Maps complication ids to corresponding ComplicationDrawable that renders the
     * the complication data on the watch face.
     */
        var mComplicationDrawableSparseArray: SparseArray<ComplicationDrawable>? = null

        val mUpdateTimeHandler = EngineHandler(this)
        /**
         * Registered only while the face is visible (see onVisibilityChanged). It moves the
         * calendar to the new default zone so the next draw shows local time.
         */
        val mTimeZoneReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mCalendar.timeZone = TimeZone.getDefault()
                invalidate()
            }
        }
        /**
         * Sets the time typeface and size, then measures template layouts: one "00:00" box for the
         * single-line style and "00" boxes for separate hours and minutes. It must run after width
         * is set, because textSize is width × timeFontSize / 1024 and is 0 while width is 0. The
         * custom-font branch colours mDateTextPaint; the bundled-font branch sets mTimeTextPaint
         * to a fixed colour.
         */
        fun initializeDynamicLayouts() {
            if (path != null && fontTimePath != null) {
                val font = Typeface.createFromFile(fontTimePath)
                mTimeTextPaint.typeface = font
                mDateTextPaint.color = Color.parseColor(mtimecolor)
            } else {
                val font = ResourcesCompat.getFont(this@QuateNex, R.font.lion_myttf)
                mTimeTextPaint.typeface = font
                mTimeTextPaint.color = Color.parseColor("#ffeecb")
            }
            mTimeTextPaint.textSize = (width * timeFontSize / 1024).toFloat()
            var w = mTimeTextPaint.measureText("00:00").toInt()
            dynamicLayout_bottom = DynamicLayout(
                    "00:00",
                    mTimeTextPaint,
                    w,
                    Layout.Alignment.ALIGN_NORMAL,
                    0f, 0f, false
            )
            dynamic_bottom_width = dynamicLayout_bottom.width
            dynamic_bottom_height = dynamicLayout_bottom.height
            w = mTimeTextPaint.measureText("00").toInt()
            dynamicLayout_hour = DynamicLayout(
                    "00",
                    mTimeTextPaint,
                    w,
                    Layout.Alignment.ALIGN_NORMAL,
                    0f, 0f, false
            )
            dynamic_hour_width = dynamicLayout_hour.width
            dynamic_hour_height = dynamicLayout_hour.height
            w = mTimeTextPaint.measureText("00").toInt()
            dynamicLayout_min = DynamicLayout(
                    "00",
                    mTimeTextPaint,
                    w,
                    Layout.Alignment.ALIGN_NORMAL,
                    0f, 0f, false
            )
            dynamic_min_width = dynamicLayout_min.width
            dynamic_min_height = dynamicLayout_min.height
        }

        /**
         * Loads analog assets. Preference keys "0" up to "size" minus 1 hold file paths, and each
         * path is sorted by substring in the order bg, hour, minute, second. So a path containing
         * both "bg" and "hour" counts as the background, and a later path of the same kind
         * replaces an earlier one. Custom files are used only when all four kinds were found;
         * otherwise all four bundled images load, so the two sources are never mixed. The path
         * fields are not cleared first, so paths from an earlier call still count.
         */
        fun analogWatchFaceData() {
            val fileSize: Int = sharedPreferences!!.getInt("size", 0)
            offSetHourHeight = sharedPreferences!!.getInt("share_hour_offset", 80)
            offSetMinuteHeight = sharedPreferences!!.getInt("share_minute_offset", 107)
            offSetSecondHeight = sharedPreferences!!.getInt("share_second_offset", 69)
            for (i in 0 until fileSize) {
                // !! throws if a numbered key below size holds no string.
                val filePath = sharedPreferences!!.getString(i.toString(), null)!!
                if (filePath.contains("bg")) {
                    path = filePath
                } else if (filePath.contains("hour")) {
                    hourPath = filePath
                } else if (filePath.contains("minute")) {
                    minutePath = filePath
                } else if (filePath.contains("second")) {
                    secondPath = filePath
                }
            }
            if (path != null && hourPath != null && minutePath != null && secondPath != null) {
                mBackgroundBitmap = BitmapFactory.decodeFile(path)
                mHourBitmap = BitmapFactory.decodeFile(hourPath)
                mMinuteBitmap = BitmapFactory.decodeFile(minutePath)
                mSecondBitmap = BitmapFactory.decodeFile(secondPath)
            } else {
                mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_bg)
                mHourBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_hour)
                mMinuteBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_minute)
                mSecondBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_second)
            }
            // The analog style styles complication text white, replacing any colour an earlier
            // digital load set.
            mtimecolor = "#ffffff"
        }

        /**
         * Loads the digital background, font and layout. Paths containing "lion_bg" or
         * "lion_myttf" become the background and the font, and custom assets are used only when
         * both exist. Otherwise the bundled background and font load with a fixed text colour. The
         * layout JSON stores every value as a string and is converted field by field, so a missing
         * key throws JSONException and a non-numeric value throws NumberFormatException.
         */
        fun digitalWatchFaceData() {
            val fileSize: Int = sharedPreferences!!.getInt("size", 0)
            for (i in 0 until fileSize) {
                val filePath = sharedPreferences!!.getString(i.toString(), null)!!
                if (filePath.contains("lion_bg")) {
                    path = filePath
                }
                if (filePath.contains("lion_myttf")) {
                    fontTimePath = filePath
                }
            }
            // Default layout used when no "jsonString" was stored; positions and sizes are in
            // 1024-unit design space.
            val jsonString = sharedPreferences!!.getString("jsonString", "{\n" +
                    "    \"time\": \"220\",\n" +
                    "\t\"date\": \"50\",\n" +
                    "\t\"x1\": \"91\",\n" +
                    "\t\"y1\": \"284\",\n" +
                    "\t\"x2\": \"91\",\n" +
                    "\t\"y2\": \"476\",\n" +
                    "\t\"x3\": \"90\",\n" +
                    "\t\"y3\": \"722\",\n" +
                    "\t\"com_y1\": \"305\",\n" +
                    "\t\"color\": \"#ffeecb\",\n" +
                    "\t\"is_bottom\": \"false\"\n" +
                    "}")
            val obj = JSONObject(jsonString)
            this@QuateNex.x1 = obj["x1"].toString().toFloat()
            this@QuateNex.y1 = obj["y1"].toString().toFloat()
            this@QuateNex.x2 = obj["x2"].toString().toFloat()
            this@QuateNex.y2 = obj["y2"].toString().toFloat()
            this@QuateNex.x3 = obj["x3"].toString().toFloat()
            this@QuateNex.y3 = obj["y3"].toString().toFloat()
            timeFontSize = obj["time"].toString().toInt()
            dateFontSize = obj["date"].toString().toInt()
            mtimecolor = obj["color"].toString()
            // toBoolean returns true only for "true" in any letter case, so any other text selects
            // the two-line layout.
            this@QuateNex.isBottom = obj["is_bottom"].toString().toBoolean()
            this@QuateNex.com_y1 = obj["com_y1"].toString().toFloat()
            // mWatchTextColor keeps the JSON colour so that onAmbientModeChanged can restore it
            // when ambient mode ends. This holds even when the bundled branch below paints a fixed
            // colour for now.
            mWatchTextColor = Color.parseColor(mtimecolor)

            if (path != null && fontTimePath != null) {
                mBackgroundBitmap = BitmapFactory.decodeFile(path)
                val font = Typeface.createFromFile(fontTimePath)
                mTimeTextPaint.typeface = font
                mDateTextPaint.typeface = font
                mTimeTextPaint.color = Color.parseColor(mtimecolor)
                mDateTextPaint.color = Color.parseColor(mtimecolor)
            } else {
                mBackgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_bg)
                val font = ResourcesCompat.getFont(this@QuateNex, R.font.lion_myttf)
                mTimeTextPaint.typeface = font
                mDateTextPaint.typeface = font
                mTimeTextPaint.color = Color.parseColor("#ffeecb")

                mDateTextPaint.color = Color.parseColor("#ffeecb")
            }
        }

        /**
         * Sizes the frame bitmap and sets drawable bounds for the current style: digital two-line
         * (one frame above the hours), digital bottom (two frames beside the hh:mm line) or analog
         * (two frames near the bottom). A slot whose stored position is 0 or less gets an empty
         * rectangle, which hides it and makes onTapCommand skip it. CENTER_COMPLICATION_ID gets no
         * bounds here. Needs width, height and the layouts from initializeDynamicLayouts.
         */
        fun placeComplications() {
            mComplicationBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_complication)
            // Frame size in pixels, not scaled to the screen. Digital two-line gives 90×90 and
            // every other style 85×85. These locals shadow the surface size, which is therefore
            // read as this.width and this.height.
            var width = 90
            var height = 85
            if (isDigital && !this@QuateNex.isBottom) {
                height = 90
            } else {
                width = 85
            }
            mComplicationBitmap = Bitmap.createScaledBitmap(mComplicationBitmap!!, width, height, false)

            if (isDigital) {
                if (!this@QuateNex.isBottom) {
                    // Example on a 454-pixel screen with the default JSON: x = 91 × 454 / 1024 ≈
                    // 40.3 and y = 305 × 454 / 1024 − 90 ≈ 45.2, so the frame's bottom edge sits
                    // at com_y1.
                    val x = (this@QuateNex.x1 * this.width) / 1024
                    val y: Float = this@QuateNex.com_y1 * this.height / 1024 - height

                    // calculate x to center image
                    val centerX =  x-width / 2 + dynamicLayout_hour.width / 2

                    // With an hour box 110 pixels wide, for example, centerX = 40.3 − 45 + 55 =
                    // 50.3, which centres the 90-pixel frame over the hours. Both halvings are
                    // integer division.
                    rectLeft = Rect(centerX.toInt(), y.toInt(), (centerX + width).toInt(), (y + height).toInt())
                    val rectLeftPos = Rect(centerX.toInt(), y.toInt(), (centerX + width).toInt(), (y + height).toInt())
                    var left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
                    var c = mComplicationDrawableSparseArray!![LEFT_COMPLICATION_ID]
                    if (left_complication > 0) {
                        c.bounds = rectLeftPos
                    } else {
                        c.bounds = Rect(0, 0, 0, 0)
                    }
                    c = mComplicationDrawableSparseArray!![RIGHT_COMPLICATION_ID]
                    // The two-line layout has room for one frame, so the right slot is always
                    // hidden here.
                    c.bounds = Rect(0, 0, 0, 0)
                } else {
                    // The left frame sits 45 pixels from the left edge, and the right frame
                    // mirrors it 45 pixels from the right edge.
                    val left = 45
                    // Centres the frame vertically on the hh:mm row: the row top plus half the row
                    // height, minus half the frame height.
                    val y = this@QuateNex.y1 * this.height / 1024 +
                            dynamicLayout_bottom.height / 2 - height / 2
                    rectLeft = Rect(left, y.toInt(), (left + width), (y + height).toInt())
                    val rectLeftPos = Rect(left, y.toInt(), (left + width), (y + height).toInt())
                    var left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
                    var c = mComplicationDrawableSparseArray!![LEFT_COMPLICATION_ID]
                    if (left_complication > 0) {
                        c.bounds = rectLeftPos
                    } else {
                        c.bounds = Rect(0, 0, 0, 0)
                    }
                    rectRight = Rect(this.width - width - left, y.toInt(), this.width - left, (y + height).toInt())
                    val rectRightPos = Rect(this.width - width - left, y.toInt(), this.width - left, (y + height).toInt())
                    var right_complication: Int = sharedPreferences!!.getInt("r_position", 2)

                    c = mComplicationDrawableSparseArray!![RIGHT_COMPLICATION_ID]
                    if (right_complication > 0) {
                        c.bounds = rectRightPos
                    } else {
                        c.bounds = Rect(0, 0, 0, 0)
                    }
                }
            } else {
                // The frame bottom sits one frame height above the screen bottom; on a 454 screen
                // y = 454 − 85 − 85 = 284.
                val bottomPad = height
                val y = this.height - height - bottomPad


                // The left frame ends 10 pixels left of the centre and the right frame starts 10
                // pixels right of it. On 454 pixels, x = 227 − 85 − 10 = 132 and rightX = 132 + 85
                // + 20 = 237.
                val x = this.width / 2 - width - 10
                rectLeft = Rect(x, y.toInt(), (x + width), (y + height).toInt())
                val rectLeftPos = Rect(x, y.toInt(), (x + width), (y + height).toInt())

                // As in the other layouts, slots default to positions 1 and 2, the positions that
                // the default providers and onDraw's frame bitmaps use.
                val left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
                var c = mComplicationDrawableSparseArray!![LEFT_COMPLICATION_ID]
                if (left_complication > 0) {
                    c.bounds = rectLeftPos
                } else {
                    c.bounds = Rect(0, 0, 0, 0)
                }
                val rightX: Int = x+width+20
                rectRight = Rect(rightX, y.toInt(), (rightX+width), (y+height).toInt())
                val rectRightPos = Rect(rightX, y.toInt(), (rightX+width), (y+height).toInt())
                val right_complication: Int = sharedPreferences!!.getInt("r_position", 2)

                c = mComplicationDrawableSparseArray!![RIGHT_COMPLICATION_ID]
                if (right_complication > 0) {
                    c.bounds = rectRightPos
                } else {
                    c.bounds = Rect(0, 0, 0, 0)
                }
            }
        }

        /* Called when there is updated data for a complication id. */
        override fun onComplicationDataUpdate(complicationId: Int, complicationData: ComplicationData?) {
            log(this@QuateNex, "wearcom", " onComplicationDataUpdate ")
            // Keeps the data for onTapCommand and onComplicationTap, then hands it to the drawable
            // that paints it.
            mActiveComplicationDataSparseArray!!.put(complicationId, complicationData)
            val complicationDrawable = mComplicationDrawableSparseArray!!.get(complicationId)
            complicationDrawable.setComplicationData(complicationData)
            invalidate()
        }

        /**
         * Switches the paints of the active style between ambient white and interactive colours.
         * updateTimer then stops or restarts the per-tick redraw loop.
         */
        override fun onAmbientModeChanged(inAmbientMode: Boolean) {
            mAmbient = inAmbientMode
            if (!isDigital) {
                if (inAmbientMode) {
                    mHourPaint.color = Color.WHITE
                    mMinutePaint.color = Color.WHITE
                    mSecondPaint.color = Color.WHITE
                } else {
                    // Only the hour and minute colours are restored. The second hand is hidden in
                    // ambient, and its paint stays white, the same as mWatchHandColor set in
                    // onCreate.
                    mHourPaint.color = mWatchHandColor
                    mMinutePaint.color = mWatchHandColor
                }
            } else {
                if (inAmbientMode) {
                    mTimeTextPaint.color = Color.WHITE
                    mDateTextPaint.color = Color.WHITE
                } else {
                    mTimeTextPaint.color = mWatchTextColor
                    mDateTextPaint.color = mWatchTextColor
                }
            }
            updateTimer()
        }



        override fun onApplyWindowInsets(insets: WindowInsets?) {
            super.onApplyWindowInsets(insets)
            // insets!! throws if the system passes null insets.
            lionAppShortCut.updateShortCut(insets!!.isRound, scale, width, height)
            // Insets may come before the first onSurfaceChanged, which lays the face out and
            // places the frames and the shortcuts itself.
            if (width > 0) placeComplications()
        }

        /**
         * The setup order matters. Preferences load before the style data because
         * analogWatchFaceData and digitalWatchFaceData read them. The style data loads before the
         * complication drawables are styled because the styling reads fontTimePath and mtimecolor.
         * Bitmaps decoded here keep their resource size until onSurfaceChanged scales them.
         */
        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            setWatchFaceStyle(WatchFaceStyle.Builder(this@QuateNex)
                    .setAcceptsTapEvents(true)
                    .build())
            mCalendar = Calendar.getInstance()
            // The flag keeps one registration per engine, and onDestroy removes it.
            if (!mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = true
                // Only local broadcasts in this app with the action package name + ".BG_CHANGE"
                // reach MessageReceiver.
                val filter = IntentFilter(packageName + ".BG_CHANGE")
                LocalBroadcastManager.getInstance(this@QuateNex).registerReceiver(mAnimationReceiver, filter)
            }
            //shortcut
            lionAppShortCut = LionAppShortCut(this@QuateNex)
            //shortcut

            sharedPreferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
            mOverlayBitmap = BitmapFactory.decodeResource(resources, R.drawable.shortcut_overlay)
            mGrayBitmap = BitmapFactory.decodeResource(resources, R.drawable.gray_bit_bg)
            mComplicationBitmap = BitmapFactory.decodeResource(resources, R.drawable.lion_complication)

            shortcutPaint.color = Color.WHITE
            shortcutPaint.typeface = ResourcesCompat.getFont(this@QuateNex, R.font.shortcut)
            shortcutPaint.textSize = 18f
            isDigital = sharedPreferences!!.getBoolean("watch_type_digital", true)
            // initialize background Paint
            mBackgroundPaint = Paint()
            mBackgroundPaint.color = Color.BLACK
            mWatchHandColor = Color.WHITE
            mHourPaint = Paint()
            mHourPaint.color = Color.WHITE
            mHourPaint.strokeWidth = 5f
            mHourPaint.isAntiAlias = true
            mHourPaint.strokeCap = Paint.Cap.ROUND
            mHourPaint.isFilterBitmap = true
            mMinutePaint = Paint()
            mMinutePaint.color = Color.WHITE
            mMinutePaint.strokeWidth = 3f
            mMinutePaint.isAntiAlias = true
            mMinutePaint.strokeCap = Paint.Cap.ROUND
            mMinutePaint.isFilterBitmap = true
            mSecondPaint = Paint()
            mSecondPaint.color = Color.WHITE
            mSecondPaint.strokeWidth = 2f
            mSecondPaint.isAntiAlias = true
            mSecondPaint.strokeCap = Paint.Cap.ROUND
            mSecondPaint.isFilterBitmap = true
            // Set defaults for colors
            mWatchTextColor = Color.WHITE
            setTimeAndDate()

            if (!isDigital) {
                analogWatchFaceData()
            } else {
                digitalWatchFaceData()
            }

            log(
                this@QuateNex,
                "wear",
                "initializeComplications()"
            )

            // Provider lookups run on a cached thread pool; onDestroy releases the retriever.
            mProviderInfoRetriever = ProviderInfoRetriever(
                this@QuateNex.applicationContext,
                Executors.newCachedThreadPool()
            )
            mProviderInfoRetriever!!.init()

            mWatchFaceComponentName = ComponentName(
                this@QuateNex,
                QuateNex::class.java
            )

            /* Initialize the map of active complication ids to the data associated with that id to an
         * empty SparseArray. It is filled in onComplicationDataUpdate().
         */
            mActiveComplicationDataSparseArray = SparseArray(COMPLICATION_IDS.size)

            /* Creates a ComplicationDrawable for each complication id and adds it to a map so it
         * can be drawn when the watch face draws.
         */
            val leftComplicationDrawable = getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            leftComplicationDrawable.setContext(applicationContext)
            val rightComplicationDrawable = getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            rightComplicationDrawable.setContext(applicationContext)
            val centerComplicationDrawable = getDrawable(R.drawable.custom_complication_styles) as ComplicationDrawable
            centerComplicationDrawable.setContext(applicationContext)
            mComplicationDrawableSparseArray = SparseArray(COMPLICATION_IDS.size)
            mComplicationDrawableSparseArray!!.put(LEFT_COMPLICATION_ID, leftComplicationDrawable)
            mComplicationDrawableSparseArray!!.put(RIGHT_COMPLICATION_ID, rightComplicationDrawable)
            mComplicationDrawableSparseArray!!.put(CENTER_COMPLICATION_ID, centerComplicationDrawable)
            for (complicationId in COMPLICATION_IDS) {
                val complicationDrawable = mComplicationDrawableSparseArray!!.get(complicationId)

                // Only the digital loader sets fontTimePath, and only when a custom font file
                // exists; otherwise the bundled asset font is used.
                if (fontTimePath != null) {
                complicationDrawable.setTextTypefaceActive(Typeface.createFromFile(fontTimePath))
                complicationDrawable.setTitleTypefaceActive(Typeface.createFromFile(fontTimePath))
                complicationDrawable.setTextTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromFile(fontTimePath))
            } else {
                complicationDrawable.setTextTypefaceActive(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                complicationDrawable.setTitleTypefaceActive(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                complicationDrawable.setTextTypefaceAmbient(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
            }
                complicationDrawable.setTextColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setTitleColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setIconColorActive(Color.parseColor(mtimecolor))
                complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(mtimecolor))

                complicationDrawable.setTextColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setTitleColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setIconColorAmbient(Color.parseColor(mtimecolor))
                complicationDrawable.setRangedValuePrimaryColorAmbient(Color.parseColor(mtimecolor))
            }
            // Stored positions start at 1. A value of 0 or less leaves the slot without a default
            // provider, and l_position 1, for example, gives COMPLICATION_VALUES[0].
            val left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
            val right_complication: Int = sharedPreferences!!.getInt("r_position", 2)
            val center_complication: Int = sharedPreferences!!.getInt("c_position", 3)
            if (left_complication > 0) {
                setDefaultSystemComplicationProvider(
                        LEFT_COMPLICATION_ID,
                        COMPLICATION_VALUES[left_complication - 1])
            }
            if (right_complication > 0) {
                setDefaultSystemComplicationProvider(
                        RIGHT_COMPLICATION_ID,
                        COMPLICATION_VALUES[right_complication - 1])
            }
            if (center_complication > 0) {
                setDefaultSystemComplicationProvider(
                        CENTER_COMPLICATION_ID,
                        COMPLICATION_VALUES[center_complication - 1])
            }

            // All three ids are activated, including CENTER_COMPLICATION_ID.
            setActiveComplications(*COMPLICATION_IDS)

            // Provider info is requested only when at least one slot has a default.
            if (left_complication > 0 || right_complication > 0 || center_complication > 0) retrieveInitialComplicationsData()
        }

        /**
         * Stops the redraw loop, frees the provider retriever and drops the local broadcast
         * receiver before the base class tears down.
         */
        override fun onDestroy() {
            mUpdateTimeHandler.removeMessages(INT_ENGINE_MSG_ID)
            mProviderInfoRetriever?.release()
            if (mRegisteredAnimationReceiver) {
                mRegisteredAnimationReceiver = false
                LocalBroadcastManager.getInstance(this@QuateNex).unregisterReceiver(mAnimationReceiver)
            }
            super.onDestroy()
        }

        /**
         * Dims the paints to alpha 100 of 255 (80 for the second hand) when interruptions are set
         * to none, and returns them to 255 otherwise. It redraws only when the mute state actually
         * changes.
         */
        override fun onInterruptionFilterChanged(interruptionFilter: Int) {
            val inMuteMode = interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE
            if (!isDigital) {
                if (mMuteMode != inMuteMode) {
                    mMuteMode = inMuteMode
                    mHourPaint.alpha = if (inMuteMode) 100 else 255
                    mMinutePaint.alpha = if (inMuteMode) 100 else 255
                    mSecondPaint.alpha = if (inMuteMode) 80 else 255
                    invalidate()
                }
            } else {
                if (mMuteMode != inMuteMode) {
                    mMuteMode = inMuteMode
                    mTimeTextPaint.alpha = if (inMuteMode) 100 else 255
                    mDateTextPaint.alpha = if (inMuteMode) 100 else 255
                    shortcutPaint.alpha = if (inMuteMode) 100 else 255
                    invalidate()
                }
            }
        }

        /**
         * These flags are read by onSurfaceChanged for the gray background and by onDraw when
         * ambient.
         */
        override fun onPropertiesChanged(properties: Bundle) {
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false)
            mBurnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false)
        }

        /**
         * Recomputes everything that depends on the screen size. The gray and overlay bitmaps are
         * scaled to the screen width with aspect kept; a 1024-wide image on a 454 screen uses
         * scale 0.443 on both axes. The local scale shadows the engine's scale, which
         * scaleAnalogData or scaleDigitalData sets before updateShortCut reads it.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Store the size first: scaleAnalogData, scaleDigitalData, initializeDynamicLayouts
            // and placeComplications all read width and height.
            this.width = width
            this.height = height
            var scale = width.toFloat() / mGrayBitmap!!.width
            mGrayBitmap = Bitmap.createScaledBitmap(
                    mGrayBitmap!!,
                    (mGrayBitmap!!.width * scale).toInt(),
                    (mGrayBitmap!!.height * scale).toInt(),
                    true)

            //shortcut
            scale = width.toFloat() / mOverlayBitmap.width
            mOverlayBitmap = Bitmap.createScaledBitmap(
                    mOverlayBitmap,
                    (mOverlayBitmap.width * scale).toInt(),
                    (mOverlayBitmap.height * scale).toInt(),
                    true)

            // The hands are reloaded first: scaling the ones already scaled for an earlier surface
            // would shrink them again.
            if (!isDigital) {
                analogWatchFaceData()
                scaleAnalogData()
            } else {
                // The digital style reuses the background already loaded; scaling it again to the
                // same width uses scale 1.
                scaleDigitalData()
            }
            if (!mBurnInProtection && !mLowBitAmbient) {
                val grayWidth = mBackgroundBitmap.width
                val grayHeight = mBackgroundBitmap.height
                mGrayBackgroundBitmap = Bitmap.createBitmap(grayWidth, grayHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(mGrayBackgroundBitmap)
                val grayPaint = Paint()
                val colorMatrix = ColorMatrix()
                // Saturation 0 turns each pixel gray. The new bitmap takes the background's size
                // but is filled from mGrayBitmap drawn at the origin.
                colorMatrix.setSaturation(0f)
                val filter = ColorMatrixColorFilter(colorMatrix)
                grayPaint.colorFilter = filter
                canvas.drawBitmap(mGrayBitmap!!, 0f, 0f, grayPaint)
            }
            // Layouts must exist before placeComplications, whose rectangles use the
            // dynamicLayout_hour and dynamicLayout_bottom sizes.
            initializeDynamicLayouts()
            placeComplications()
            lionAppShortCut.updateShortCut(lionAppShortCut.isRound, this.scale, width, height)
        }

        /**
         * Handles only full taps. With shortcuts enabled and the face interactive, the shortcut
         * helper checks the point first. With complications enabled, the tap then goes to the
         * first id in COMPLICATION_IDS order whose data is active and configured and whose bounds
         * contain the point. Every tap type ends in a redraw.
         */
        override fun onTapCommand(tapType: Int, x: Int, y: Int) {
            when (tapType) {
                WatchFaceService.TAP_TYPE_TAP -> {
                    if (sharedPreferences!!.getBoolean("toggle_button_status", false) && !mAmbient) {
                        lionAppShortCut.checkForTappedArea(isDigital, isBottom, x, y)
                    }
                    if (sharedPreferences!!.getBoolean("toggle_button_complication_status", false)) {
                        var tappedComplicationId = -1
                        val currentTimeMillis = System.currentTimeMillis()

                        for (complicationId in COMPLICATION_IDS) {
                            val complicationData: ComplicationData? = mActiveComplicationDataSparseArray!![complicationId]
                            if (complicationData != null && complicationData.isActive(currentTimeMillis) &&
                                complicationData.type != ComplicationData.TYPE_NOT_CONFIGURED && complicationData.type != ComplicationData.TYPE_EMPTY) {
                                val complicationDrawable: ComplicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                                val complicationBoundingRect: Rect = complicationDrawable.bounds
                                // Empty bounds mark a hidden or never-placed slot, so it cannot
                                // receive the tap.
                                if (complicationBoundingRect.width() > 0) {
                                    if (complicationBoundingRect.contains(x, y)) {
                                        tappedComplicationId = complicationId
                                        break
                                    }
                                } else {
                                    log(
                                        this@QuateNex,
                                        "wear",
                                        "Not a recognized complication id."
                                    )
                                }
                            }
                        }
                        if (tappedComplicationId != -1) {
                            onComplicationTap(tappedComplicationId)
                        }
                    }
                }
            }
            invalidate()
        }

        /* Fires PendingIntent associated with complication (if it has one). */
        private fun onComplicationTap(complicationId: Int) {
            log(
                this@QuateNex,
                "wear",
                "onComplicationTap()"
            )
            val complicationData: ComplicationData? = mActiveComplicationDataSparseArray!!.get(complicationId)
            if (complicationData != null) {
                if (complicationData.tapAction != null) {
                    try {
                        complicationData.tapAction!!.send()
                    } catch (e: PendingIntent.CanceledException) {
                        log(
                            this@QuateNex,
                            "wear",
                            "onComplicationTap() tap action error: $e"
                        )
                    }
                } else if (complicationData.type == ComplicationData.TYPE_NO_PERMISSION) {
                    // Watch face does not have permission to receive complication data, so launch
                    // permission request since user likely tapped on complication.
                    val componentName = ComponentName(
                        applicationContext,
                        QuateNex::class.java
                    )
                    val permissionRequestIntent =
                        ComplicationHelperActivity.createPermissionRequestHelperIntent(
                            applicationContext, componentName
                        )
                    // Needed because startActivity is called from a service context rather than an
                    // activity.
                    permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(permissionRequestIntent)
                    } catch (e: ActivityNotFoundException) {
                        toast(this@QuateNex, "Complication not found")
                    }
                }
            } else {
                log(
                    this@QuateNex,
                    "wear",
                    "No PendingIntent for complication $complicationId."
                )
            }
        }

        /**
         * The system calls this about once a minute, ambient mode included, so the face updates
         * while the per-tick loop is stopped.
         */
        override fun onTimeTick() {
            setTimeAndDate()
            invalidate()
        }

        /**
         * The time-zone receiver is registered only while the face is visible, so the zone is read
         * again on becoming visible to catch changes made while hidden. updateTimer then starts or
         * stops the redraw loop to match.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                if (!mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = true
                    val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
                    registerReceiver(mTimeZoneReceiver, filter)
                }
                mCalendar.timeZone = TimeZone.getDefault()
                invalidate()
            } else {
                if (mRegisteredTimeZoneReceiver) {
                    mRegisteredTimeZoneReceiver = false
                    unregisterReceiver(mTimeZoneReceiver)
                }
            }
            updateTimer()

        }

        /*
     * Requests the provider info of the watch face complications.
     */
        fun retrieveInitialComplicationsData() {
            mProviderInfoRetriever!!.retrieveProviderInfo(
                object : ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                    override fun onProviderInfoReceived(watchFaceComplicationId: Int, info: ComplicationProviderInfo?) {
                        log(this@QuateNex, "wear", "onProviderInfoReceived: $info")
                    }
                },
                mWatchFaceComponentName,
                *COMPLICATION_IDS
            )
        }

        /**
         * Scales the background to the screen width, and each hand from 1024-unit design size to
         * pixels. Each offset is rescaled by the same ratio before its bitmap is replaced, because
         * the division needs the unscaled height. Example on 454 pixels, hour bitmap 40×300,
         * offset 80: width 454×40/1024 = 17, height 454×300/1024 = 133, hourOffSet 80×133/300 =
         * 35, all in integer division.
         */
        fun scaleAnalogData() {
            scale = width.toFloat() / mBackgroundBitmap.width
            mBackgroundBitmap = Bitmap.createScaledBitmap(
                    mBackgroundBitmap,
                    (mBackgroundBitmap.width * scale).toInt(),
                    (mBackgroundBitmap.height * scale).toInt(),
                    true)
            mCenterX = width / 2f
            mCenterY = height / 2f
            //For Hour
            var scaledWidth = width * mHourBitmap.width / 1024
            var scaledHeight = height * mHourBitmap.height / 1024
            var scaleOffSet = offSetHourHeight * scaledHeight
            hourOffSet = scaleOffSet / mHourBitmap.height
            mHourBitmap = Bitmap.createScaledBitmap(
                    mHourBitmap,
                    scaledWidth,
                    scaledHeight,
                    true)
            //For Minute
            scaledWidth = width * mMinuteBitmap.width / 1024
            scaledHeight = height * mMinuteBitmap.height / 1024
            scaleOffSet = offSetMinuteHeight * scaledHeight
            minuteOffSet = scaleOffSet / mMinuteBitmap.height
            mMinuteBitmap = Bitmap.createScaledBitmap(
                    mMinuteBitmap,
                    scaledWidth,
                    scaledHeight,
                    true)
            //For Second
            scaledWidth = width * mSecondBitmap.width / 1024
            scaledHeight = height * mSecondBitmap.height / 1024
            scaleOffSet = offSetSecondHeight * scaledHeight
            secondOffSet = scaleOffSet / mSecondBitmap.height
            mSecondBitmap = Bitmap.createScaledBitmap(
                    mSecondBitmap,
                    scaledWidth,
                    scaledHeight,
                    true)
        }

        /**
         * Scales only the background to the screen width; the text is sized from the design values
         * at draw time.
         */
        fun scaleDigitalData() {
            mCenterX = width / 2f
            mCenterY = height / 2f
            this.scale = width.toFloat() / mBackgroundBitmap.width
            mBackgroundBitmap = Bitmap.createScaledBitmap(
                    mBackgroundBitmap,
                    (mBackgroundBitmap.width * scale).toInt(),
                    (mBackgroundBitmap.height * scale).toInt(),
                    true)
        }

        /**
         * While isInProcess is set, the loading GIF replaces everything else. Otherwise the face
         * draws the background, complications and time, and draws the shortcut overlay last so it
         * lies on top.
         */
        override fun onDraw(canvas: Canvas, bounds: Rect) {
            val now = System.currentTimeMillis()
            mCalendar.timeInMillis = now
            if (isInProcess) {
                canvas.drawColor(Color.BLACK)
                val uptime: Long = SystemClock.uptimeMillis()
                if (movieStart == 0L) { // first time
                    movieStart = uptime
                }
                // Position within the GIF loop is elapsed uptime modulo the GIF duration; for
                // example, 2500 ms elapsed with a 1000 ms GIF gives 500.
                val relTime: Int = ((uptime - movieStart) % movie!!.duration()).toInt()
                movie?.setTime(relTime)
                canvas.save()
                // The GIF is scaled separately on each axis to fill the canvas, so its aspect
                // follows the screen.
                canvas.scale(canvas.width.toFloat() / movie!!.width(), canvas.height.toFloat() / movie!!.height())
                movie!!.draw(canvas, 0f, 0f)
                canvas.restore()
                // Requests the next frame at once, which keeps the animation running until
                // isInProcess clears.
                invalidate()
            } else {
            // In ambient the background is drawn through a LightingColorFilter that multiplies
            // each channel by the given colour, which darkens it.
            if (mAmbient && (mLowBitAmbient || mBurnInProtection)) {
                val colorFilter = LightingColorFilter(Color.parseColor("#222222"), 1)
                val grayPaint = Paint()
                grayPaint.colorFilter = colorFilter

                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, grayPaint)
            } else if (mAmbient) {
                val colorFilter = LightingColorFilter(Color.parseColor("#222222"), 1)
                val grayPaint = Paint()
                grayPaint.colorFilter = colorFilter
                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, grayPaint)
            } else {
                canvas.drawBitmap(mBackgroundBitmap, 0f, 0f, mBackgroundPaint)
            }
            // Draw each complication onto the watch face (onto the canvas).
            if (!mAmbient) {
                if (sharedPreferences!!.getBoolean("toggle_button_complication_status", false)) {
                    for (complicationId in COMPLICATION_IDS) {
                        val complicationDrawable: ComplicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                        if (complicationId == LEFT_COMPLICATION_ID) {
                            val left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
                            // Frame bitmaps appear only in the analog style, beneath the drawable
                            // that paints right after.
                            if (left_complication > 0 && !isDigital) {
                                val top = rectLeft!!.top.toFloat()
                                val left = rectLeft!!.left.toFloat()
                                canvas.drawBitmap(mComplicationBitmap!!, left, top, null)
                            }
                        } else if (complicationId == RIGHT_COMPLICATION_ID) {
                            val right_complication: Int = sharedPreferences!!.getInt("r_position", 2)
                            if (right_complication > 0 && !isDigital) {
                                val top = rectRight!!.top.toFloat()
                                val left = rectRight!!.left.toFloat()
                                canvas.drawBitmap(mComplicationBitmap!!, left, top, null)
                            }
                        }
                        complicationDrawable.draw(canvas, now)
                    }
                }
            }
            if (!isDigital) {
                // Fractional seconds make the second hand sweep instead of jumping once a second.
                val seconds = mCalendar[Calendar.SECOND] + mCalendar[Calendar.MILLISECOND] / 1000f
                val secRot = seconds / 60f * 360f
                val minRot = mCalendar[Calendar.MINUTE] * 6f
                // HOUR runs from 0 to 11. At 10:30 the hour hand is at 300 + 15 = 315 degrees and
                // the minute hand at 180.
                val hrRot = mCalendar[Calendar.MINUTE] / 2f + mCalendar[Calendar.HOUR] * 30
                canvas.save()
                canvas.rotate(hrRot, mCenterX, mCenterY)
                canvas.drawBitmap(
                        mHourBitmap,
                        (width / 2).toFloat() - mHourBitmap.width / 2,
                        (height / 2).toFloat() - (mHourBitmap.height - hourOffSet),
                        mHourPaint)
                // Rotations accumulate, so each hand turns by its difference from the previous
                // hand to reach its own absolute angle.
                canvas.rotate(minRot - hrRot, mCenterX, mCenterY)
                canvas.drawBitmap(
                        mMinuteBitmap,
                        (width / 2).toFloat() - mMinuteBitmap.width / 2,
                        (height / 2).toFloat() - (mMinuteBitmap.height - minuteOffSet),
                        mMinutePaint)
                if (!mAmbient) {
                    canvas.rotate(secRot - minRot, mCenterX, mCenterY)
                    canvas.drawBitmap(
                            mSecondBitmap,
                            (width / 2).toFloat() - mSecondBitmap.width / 2,
                            (height / 2).toFloat() - (mSecondBitmap.height - secondOffSet),
                            mSecondPaint)
                }
                canvas.restore()
            } else {
                // Design positions are scaled to the canvas; on a 454 canvas, x1 = 91 becomes
                // about 40.3.
                val x1 = canvas.width * this@QuateNex.x1  / 1024
                val y1 = canvas.height * this@QuateNex.y1  / 1024
                val x3 =  canvas.width * this@QuateNex.x3  / 1024
                val y3 = canvas.height * this@QuateNex.y3  / 1024


                val x2 =  canvas.width * this@QuateNex.x2  / 1024
                val y2 =  canvas.height * this@QuateNex.y2  / 1024

                mTimeTextPaint.textSize = (canvas.width * timeFontSize / 1024).toFloat()
                mDateTextPaint.textSize = (canvas.width * dateFontSize / 1024).toFloat()
                var date: String
                if (this@QuateNex.isBottom) {
                    // hh is a 12-hour clock with a leading zero, giving 09:05 in the bottom style
                    // and 09 alone in the split style.
                    val hourFormat: DateFormat = SimpleDateFormat("hh:mm", Locale.getDefault())
                    date = hourFormat.format(mCalendar.time)
                } else {
                    val hourFormat: DateFormat = SimpleDateFormat("hh", Locale.getDefault())
                    date = hourFormat.format(mCalendar.time)
                }

                if (this@QuateNex.isBottom) {
                    val bgcolor = Paint()
                    bgcolor.color = Color.TRANSPARENT
                    val hour = Rect(
                            x1.toInt(),
                            y1.toInt(),
                            (x1 + dynamic_bottom_width).toInt(),
                            (y1 + dynamic_bottom_height).toInt()
                    )
                    // The paint is transparent, so the rect draws nothing and only defines the
                    // anchor box.
                    canvas.drawRect(hour, bgcolor)
                    // Rebuilt every frame because the text changes; its width is the measured
                    // width of the current text.
                    dynamicLayout_bottom = DynamicLayout(
                            date,
                            mTimeTextPaint,
                            mTimeTextPaint.measureText(date).toInt(),
                            Layout.Alignment.ALIGN_NORMAL,
                            0f, 0f, false
                    )

                    // The fixed box from initializeDynamicLayouts is the anchor. The actual text,
                    // which may be narrower than "00:00", is centred in it horizontally, with its
                    // top at y1.
                    val centerX = hour.centerX() - dynamicLayout_bottom.width / 2
                    canvas.save()
                    canvas.translate(centerX.toFloat(), y1)
                    dynamicLayout_bottom.draw(canvas)
                    canvas.restore()
                } else {
                    val bgcolor = Paint()
                    bgcolor.color = Color.TRANSPARENT
                    val hour = Rect(
                            x1.toInt(),
                            y1.toInt(),
                            (x1 + dynamic_hour_width).toInt(),
                            (y1 + dynamic_hour_height).toInt()
                    )
                    canvas.drawRect(hour, bgcolor)
                    dynamicLayout_hour = DynamicLayout(
                            date,
                            mTimeTextPaint,
                            mTimeTextPaint.measureText(date).toInt(),
                            Layout.Alignment.ALIGN_NORMAL,
                            0f, 0f, false
                    )

                    val centerX = hour.centerX() - dynamicLayout_hour.width / 2
                    canvas.save()
                    canvas.translate(centerX.toFloat(), y1)
                    dynamicLayout_hour.draw(canvas)
                    canvas.restore()
                }

                // Minutes get their own line only in the split layout, anchored at (x2, y2) in the
                // same way as the hours.
                if (!this@QuateNex.isBottom) {
                    val minuteFormat: DateFormat = SimpleDateFormat("mm", Locale.getDefault())
                    val dateMin = minuteFormat.format(mCalendar.time)
                    val bgcolor = Paint()
                    bgcolor.color = Color.TRANSPARENT
                    var minute =
                            Rect((x2).toInt(), (y2).toInt(), (x2 + dynamic_min_width).toInt(), (y2 + dynamic_min_height).toInt())
                    canvas.drawRect(minute, bgcolor)
                    dynamicLayout_min = DynamicLayout(
                            dateMin,
                            mTimeTextPaint,
                            mTimeTextPaint.measureText(dateMin).toInt(),
                            Layout.Alignment.ALIGN_NORMAL,
                            0f, 0f, false
                    )

                    val centerX = minute.centerX() - dynamicLayout_min.width / 2
                    canvas.save()
                    canvas.translate(centerX.toFloat(), y2)
                    dynamicLayout_min.draw(canvas)
                    canvas.restore()
                }
                // Month abbreviation, weekday abbreviation and day of month in the default locale.
                // The date's top-left corner sits at (x3, y3); it is not centred.
                val dateFormat: DateFormat = SimpleDateFormat("MMM,EE dd", Locale.getDefault())
                date = dateFormat.format(mCalendar.time)
                val dateLayout: DynamicLayout = DynamicLayout(
                        date,
                        mDateTextPaint,
                        mDateTextPaint.measureText(date).toInt(),
                        Layout.Alignment.ALIGN_NORMAL,
                        0f, 0f, false
                )

                canvas.save()
                canvas.translate(x3, y3)
                dateLayout.draw(canvas)
                canvas.restore()
            }
            // The shortcut overlay and labels are drawn only when enabled and interactive, the
            // same condition under which onTapCommand checks shortcut taps.
            if (sharedPreferences!!.getBoolean("toggle_button_status", false)&& !mAmbient) {
                canvas.drawBitmap(mOverlayBitmap, 0f, 0f, null)
                lionAppShortCut.drawShortcut(canvas, shortcutPaint,isDigital,isBottom)
            }
        } }

        fun setTimeAndDate() {
            val timePattern = "hh:mm"
            val datePattern = "dd MMM yyyy"
            val c = System.currentTimeMillis()
            val date = Date(c)
            SimpleDateFormat(timePattern).format(date)
            SimpleDateFormat(datePattern).format(date)
            val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            level.toString()
        }

        /**
         * Clears any pending tick first so that at most one loop runs, then starts the loop at
         * once when the face is visible and interactive.
         */
        fun updateTimer() {
            mUpdateTimeHandler.removeMessages(INT_ENGINE_MSG_ID)
            if (isVisible && !mAmbient) {
                mUpdateTimeHandler.sendEmptyMessage(INT_ENGINE_MSG_ID)
            }
        }

        /**
         * Handles the ".BG_CHANGE" broadcast. With LOADING true it only switches the loading
         * animation, turning it on unless STOPLOADING is also true. Any other broadcast ends the
         * animation, then reruns loading, scaling, layout, placement, styling and default
         * providers much as onCreate and onSurfaceChanged do, and reports to connected nodes. It
         * rebuilds neither the gray background nor the overlay.
         */
        inner class MessageReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val isStopLoading = intent.getBooleanExtra("STOPLOADING", false)
                if (intent.getBooleanExtra("LOADING", false)) {
                    isInProcess = !isStopLoading
                    invalidate()
                } else {
                    isInProcess = false
                    isDigital = sharedPreferences!!.getBoolean("watch_type_digital", true)
                    isOnlyShortcut = sharedPreferences!!.getBoolean("only_shortcut", false)
                    if (!isDigital) {
                        analogWatchFaceData()
                        scaleAnalogData()
                    } else {
                        digitalWatchFaceData()
                        scaleDigitalData()
                    }
                    initializeDynamicLayouts()
                    placeComplications()
                    for (complicationId in COMPLICATION_IDS) {
                        val complicationDrawable = mComplicationDrawableSparseArray!![complicationId]
                        if (fontTimePath != null) {
                            complicationDrawable.setTextTypefaceActive(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTitleTypefaceActive(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTextTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                            complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromFile(fontTimePath))
                        } else {
                            complicationDrawable.setTextTypefaceActive(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                            complicationDrawable.setTitleTypefaceActive(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                            complicationDrawable.setTextTypefaceAmbient(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                            complicationDrawable.setTitleTypefaceAmbient(Typeface.createFromAsset(assets, "shortcut_font.ttf"))
                        }
                        complicationDrawable.setTextColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setTitleColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setIconColorActive(Color.parseColor(mtimecolor))
                        complicationDrawable.setRangedValuePrimaryColorActive(Color.parseColor(mtimecolor))

                        complicationDrawable.setTextColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setTitleColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setIconColorAmbient(Color.parseColor(mtimecolor))
                        complicationDrawable.setRangedValuePrimaryColorAmbient(Color.parseColor(mtimecolor))
                    }
                    val left_complication: Int = sharedPreferences!!.getInt("l_position", 1)
                    val right_complication: Int = sharedPreferences!!.getInt("r_position", 2)
                    val center_complication: Int = sharedPreferences!!.getInt("c_position", 3)
                    if (left_complication > 0) {
                        setDefaultSystemComplicationProvider(
                                LEFT_COMPLICATION_ID,
                                COMPLICATION_VALUES[left_complication - 1])
                    }
                    if (right_complication > 0) {
                        setDefaultSystemComplicationProvider(
                                RIGHT_COMPLICATION_ID,
                                COMPLICATION_VALUES[right_complication - 1])
                    }
                    if (center_complication > 0) {
                        setDefaultSystemComplicationProvider(
                                CENTER_COMPLICATION_ID,
                                COMPLICATION_VALUES[center_complication - 1])
                    }
                    if (left_complication > 0 || right_complication > 0 || center_complication > 0) retrieveInitialComplicationsData()
                    log(
                        this@QuateNex,
                        "wear",
                        "mAnimationReceiver updateComplications"
                    )

                    invalidate()
                    // The message body is "done" followed by the flag, for example "donetrue" or
                    // "donefalse".
                    var s = "done"
                    s += isOnlyShortcut
                    val googleApiClient = GoogleApiClient.Builder(this@QuateNex)
                            .addApi(Wearable.API)
                            .build()
                    // blockingConnect and await both block, so the send runs on a new thread
                    // instead of the thread delivering the broadcast.
                    Thread(Runnable {
                        googleApiClient.blockingConnect()
                        val nodeListResult = Wearable.NodeApi.getConnectedNodes(googleApiClient)
                        val nodes = nodeListResult.await().nodes
                        // Sends the same body on path "/myPath" to every connected node and logs
                        // each result; the client disconnects after the loop.
                        for (node in nodes) {
                            val sendMessageResult = Wearable.MessageApi.sendMessage(googleApiClient, node.id, "/myPath", s.toByteArray()).await()
                            if (sendMessageResult.status.isSuccess) {
                                Log.v("myTag", "Message: $s sended successfully: " + node.id)
                            } else {
                                // Log an error
                                Log.v("myTag", "ERROR: failed to send Message")
                            }
                        }
                        googleApiClient.disconnect()
                    }).start()
                    log(
                            this@QuateNex,
                            "wear",
                            "mAnimationReceiver received message"
                    )

                }
            }
        }
    }

    /**
     * Complication ids are 0, 1 and 2. COMPLICATION_IDS fixes their order for activation, drawing
     * and the tap search.
     */
    companion object {
        // Unique IDs for each complication.
        const val LEFT_COMPLICATION_ID = 0
        const val RIGHT_COMPLICATION_ID = 1
        const val CENTER_COMPLICATION_ID = 2

        @JvmField
        val COMPLICATION_IDS = intArrayOf(
            LEFT_COMPLICATION_ID, RIGHT_COMPLICATION_ID, CENTER_COMPLICATION_ID
        )

        const val INT_ENGINE_MSG_ID = 0
        /**
         * Redraw interval in milliseconds used by EngineHandler.
         */
        const val INT_ENGINE_UPDATE_RATE_MS = 1L
    }
}
