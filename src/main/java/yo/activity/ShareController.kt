/*
 * Runs the share flow for the main screen. share() opens a dialog of share modes. The picked mode
 * either hands a landscape file or link to other apps, or starts a LandscapeTask. That task
 * gathers a forecast text, a screenshot and, for some landscapes, a short link, and then sends the
 * image with text through the system chooser. Screen capture and text building run on the GL
 * thread, and their results are posted back to the main thread, where the tasks finish. The
 * sharing flag is raised when the progress dialog opens and cleared in showError, and while it is
 * raised share() skips new requests. Every launched intent registers a listener on the activity
 * controller that calls fragment.onShareFinished when the result event's first value is true.
 */
package yo.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import java.io.File
import java.io.FileOutputStream
import app.Constants
import rs.lib.mp.Log2
import app.util.Strings
import yo.lib.gl.stage.landscape.LandscapeServer
import yo.lib.gl.stage.landscape.LandscapeIdCodec
import yo.lib.mp.model.weather.WeatherText
import rs.lib.android.bitmap.BitmapUtil
import rs.lib.mp.Config
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.CalendarNames
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task as RsTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Clock
import rs.lib.mp.unit.UnitFormatter
import yo.app.ActivityController
import yo.host.HostApp
import yo.host.model.HostModel
import yo.host.model.PlatformInfo
import yo.host.model.AppStore
import yo.host.ui.landscape.share.LandscapeFileShare
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.LocationInfos
import rs.lib.mp.thread.ThreadController

class ShareController(private val fragment: HostFragment) {
    /**
     * The LandscapeTask most recently started by startLandscapeShare, so that cancelling the
     * progress dialog can cancel it.
     */
    private var currentTask: RsTask? = null
    /**
     * True from showProgressDialog until showError runs; share() returns early while it is set.
     */
    private var sharing = false
    /**
     * Set when the progress dialog is cancelled and reset when a new one opens; captureLandscape
     * checks it after drawing and after reading pixels, and returns null if it is set.
     */
    private var cancelled = false
    private var progressDialog: AlertDialog? = null
    private var pending = false

    // 1 - regular screenshot, 2 - square picture (height equals width)
    private var shareMode = 1
    /**
     * Runs when the cancelable progress dialog is dismissed by the user. Cancelling the task makes
     * the finish callbacks return early on isCancelled, so no chooser opens for an abandoned
     * share.
     */
    private val cancelListener = DialogInterface.OnCancelListener { dialog ->
        currentTask?.cancel()
        cancelled = true
        // the cancelled share ends here, so the next Share starts
        showError(null)
    }
    /**
     * Turns a finished LandscapeTask into an image share. The text is the forecast text, a line
     * break, the localized download label and a link. The link is the store URL unless a
     * short-link subtask exists and succeeded. For example, forecast text "Paris\n15°" plus a
     * successful short link gives "Paris\n15°\n<Download label> <short link>".
     */
    private val finishListener = object : RsTask.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as LandscapeTask
            if (task.isCancelled) {
                return
            }
            val error: RsError? = task.error
            // Called on success as well, because it is what dismisses the progress dialog and
            // clears sharing; a toast appears only for a non-null error.
            showError(error)
            if (error != null) {
                return
            }
            // The children set these values before calling done(), so with no error they are
            // expected to be present; checkNotNull throws otherwise.
            val forecastTextRequired = checkNotNull(task.forecastTask.forecastText)
            val locationName = checkNotNull(LocationInfos.get(HostApp.getInstance().model.getLocationManager().getSelectedId())).name
            val shareTitle = Localization.get("YoWindow Weather") + ": " + locationName
            var link = HostModel.storeUrl
            // With no short-link subtask, or one that did not succeed, link keeps the store URL.
            task.shortLinkTask?.takeIf { it.isSuccess }?.let {
                link = checkNotNull(it.shortLink)
            }
            val shareTextRequired = forecastTextRequired + "\n" + Localization.get("Download YoWindow Weather") + " " + link
            val imageUri = checkNotNull(task.screenshotTask.imageUri)
            shareImage(imageUri, shareTitle, shareTextRequired)
        }
    }

    /**
     * Ends the visible share state: it drops the progress dialog and clears sharing so that
     * share() accepts the next request. A null error means a normal end with no message.
     */
    private fun showError(er: RsError?) {
        progressDialog?.dismiss()
        progressDialog = null
        sharing = false
        if (er != null) {
            Toast.makeText(fragment.activity, Localization.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private val mainActivity: MainActivity
    get() = fragment.mainActivity

    /**
     * Resets cancelled before the dialog opens, so a cancel from an earlier share cannot stop this
     * capture.
     */
    private fun showProgressDialog() {
        sharing = true
        cancelled = false
        val builder = AlertDialog.Builder(mainActivity)
        builder
            .setMessage(Localization.get("Please wait..."))
            .setCancelable(true)
            .setTitle("YoWindow")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Builds two parallel lists: mode keys, and the localized labels shown in the dialog. Both
     * lists are edited at the same positions, so the dialog's clicked index selects the matching
     * key. For example, in portrait with square sharing enabled on a picture landscape, the keys
     * are ["square", "screenshot", "file"].
     */
    private fun showShareChooser() {
        val modeNames: MutableList<String> = ArrayList()
        modeNames.add("screenshot")

        val items: MutableList<String> = ArrayList()
        items.add(Localization.get("Screenshot"))

        val isPortrait = fragment.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (Constants.isSquareShareEnabled && isPortrait) {
            // Square goes at index 0 in both lists so that the two lists stay aligned.
            modeNames.add(0, "square")
            items.add(0, Localization.get("Square"))
        }
        val landscapeInfo = checkNotNull(fragment.app.engine.screen.landscapeContainer.landscapeView.landscape.info)
        if (Strings.equal(landscapeInfo.manifest.type, "picture")) {
            modeNames.add("file")
            items.add(Localization.get("Landscape file"))

        }
        val id = checkNotNull(landscapeInfo.id)
        // Computed once when the chooser opens; on click it decides whether "file" sends the
        // landscape file itself or a link to it.
        val isLocal = LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)
        val builder = AlertDialog.Builder(fragment.activity)
        builder.setTitle(Localization.get("Share"))


        // The lambda uses the lists, flags and landscape info captured above, not values read
        // again at click time.
        builder.setItems(items.toTypedArray<CharSequence>()) { dialog, which -> onShareItemClick(modeNames, isLocal, landscapeInfo, isPortrait, which) }
        builder.show()
    }

    /**
     * Dispatches on the mode key. Both image modes set shareMode before startLandscapeShare,
     * because captureLandscape reads shareMode later on the GL thread. Mode 2 reads a
     * width-by-width square. An unknown key does nothing.
     */
    private fun onShareItemClick(modeNames: List<String>, isLocal: Boolean, landscapeInfo: LandscapeInfo, isPortrait: Boolean, which: Int) {
        val modeName = modeNames[which]
        if ("file" == modeName) {
            if (isLocal) shareLandscapeFile() else shareLandscapeLink(landscapeInfo)
            return
        }
        if ("square" == modeName) {
            shareMode = 1
            if (Constants.isSquareShareEnabled && isPortrait) {
                shareMode = 2
            }
            startLandscapeShare()
            return
        }
        if ("screenshot" == modeName) {
            shareMode = 1
            startLandscapeShare()
            return
        }
    }

    /**
     * Checks its preconditions, then launches the intent built by LandscapeFileShare for the
     * current landscape. It throws if the landscape is not a picture, or if its id starts with
     * "http".
     */
    private fun shareLandscapeFile() {
        ThreadController.assertMainThread()
        val landscapeInfo = checkNotNull(fragment.app.engine.screen.landscapeContainer.landscapeView.landscape.info)
        if (landscapeInfo.manifest.type != "picture") {
            throw IllegalStateException("Not a picture")
        }
        val id = checkNotNull(landscapeInfo.id)
        if (id.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        }
        val shareIntent = createIntent(mainActivity, landscapeInfo)
        val activityController = fragment.activityController

        // Registered before launch so that the activity controller's result event reaches it;
        // values[0] is read as a Boolean.
        activityController.eventListeners.once(object : EventListener<ActivityController.Event> {
            override fun onEvent(event: ActivityController.Event?) {
                event?.let {
                    val isOpenLandscape = it.values[0] as Boolean
                    if (isOpenLandscape) fragment.onShareFinished()
                }
            }

        })
        activityController.launch(fragment, shareIntent)
    }

    /**
     * Shares a link to a landscape instead of its file. The subject is built from localized parts
     * and, when a name exists, the landscape name; for example, the name "Beach" gives "<app
     * title> | <Landscape> | Beach". The id is encoded with LandscapeIdCodec to form the landscape
     * link.
     */
    private fun shareLandscapeLink(landscapeInfo: LandscapeInfo) {
        ThreadController.assertMainThread()
        var subject = Localization.get("YoWindow Weather")
        subject += " | " + Localization.get("Landscape")
        val name = landscapeInfo.manifest.name
        if (name != null) {
            subject += " | $name"
        }
        val id = checkNotNull(landscapeInfo.id)
        val encoded = LandscapeIdCodec.encode(id)
        val landscapeLink = "http://landscape.host.example/l/$encoded/landscape.yla"
        val shareText: String = Localization.get("YoWindow Weather app required to open the landscape.") + "\n" +
                Localization.get("Download YoWindow Weather") + " https://links.example/app\n" +
                Localization.get("Landscape file") + " " + landscapeLink + "\n        \n"
        // HTML form of the same message, for share targets that read the HTML extra.
        val shareHtmlText: String = """
            ${Localization.get("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/app">${Localization.get("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$landscapeLink">${Localization.get("Landscape file")}</a>
            """.trimIndent()

        val chooserTitle = Localization.get("Share")

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, shareText)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, shareHtmlText)
        // The plain text type lets text share targets match; targets that support HTML can read
        // the HTML extra.
        intent.type = "text/plain"
        // FLAG_ACTIVITY_NEW_TASK is added to whatever flags the intent already has.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        val activityController = fragment.activityController

        activityController.eventListeners.once(object : EventListener<ActivityController.Event> {
            override fun onEvent(event: ActivityController.Event?) {
                event?.let {
                    val isOpenLandscape = it.values[0] as Boolean
                    if (isOpenLandscape) fragment.onShareFinished()
                }
            }

        })
        val chooser = Intent.createChooser(intent, chooserTitle)
        activityController.launch(fragment, chooser)
    }

    /**
     * Sends the screenshot as a JPEG stream, with the subject and body text, through a chooser
     * whose list of initial intents is empty. fragment.onShareStarted is called before launch, and
     * the listener below calls onShareFinished when the result event allows it.
     */
    private fun shareImage(uri: Uri?, title: String?, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val initialIntents = ArrayList<Intent>()
        val chooserIntent = Intent.createChooser(intent, Localization.get("Share"))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toTypedArray<Parcelable>())
        fragment.onShareStarted()
        val activityController = fragment.activityController

        activityController.eventListeners.once(object : EventListener<ActivityController.Event> {
            override fun onEvent(event: ActivityController.Event?) {
                event?.let {
                    val isOpenLandscape = it.values[0] as Boolean
                    if (isOpenLandscape) fragment.onShareFinished()
                }
            }

        })
        activityController.launch(fragment, chooserIntent)
    }

    /**
     * Runs on the GL thread, from ScreenshotTask. It switches the stage's visual state to
     * shareMode, applies it and renders one frame, then sets the visual state back to 0 so the
     * live screen does not stay in share mode. It then reads pixels starting at 0,0. For example,
     * on a 1080x1920 stage, mode 2 reads 1080x1080 and mode 1 reads 1080x1920.
     */
    private fun captureLandscape(): Bitmap? {
        val landscapeInstance = fragment.app.engine
        val stageInstance = landscapeInstance.screen
        val stageRenderer = landscapeInstance.renderer
        stageInstance.visualState = shareMode
        stageInstance.apply()
        stageRenderer.onDrawFrame(null)
        stageInstance.visualState = 0
        if (cancelled) return null
        val stageModelView = landscapeInstance.stage
        val stageWidth = stageModelView.width.toInt()
        val stageHeight = stageModelView.height.toInt()
        val height = if (shareMode == 2) stageWidth else stageHeight
        val bitmap = BitmapUtil.readPixels(0, 0, stageWidth, height)
        if (cancelled) return null
        // The bitmap is marked opaque before it is saved as JPEG.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    /**
     * The landscape info is read first, so a missing landscape throws before any dialog opens.
     * finishListener is attached before start() so that the finish event is caught.
     */
    fun startLandscapeShare() {
        // the landscape shown (the sky's info is in no collection), found before the share starts
        val info = checkNotNull(fragment.app.engine.screen.landscapeContainer.landscapeView.landscape.info)
        showProgressDialog()
        val task = LandscapeTask(info)
        task.onFinishCallback = finishListener
        task.start()
        currentTask = task
    }

    fun markPending() {
        pending = true
    }

    /**
     * Public entry point; it must be called on the main thread. While a share is running, a new
     * request is only logged.
     */
    fun share() {
        ThreadController.main().assertThread()
        if (sharing) {
            Log2.log("Share requested while sharing, skipped")
            return
        }
        this.showShareChooser()
    }

    /**
     * Shares just a screenshot, with the caller's subject and message and no forecast or link. The
     * image shape comes from whatever shareMode was last set, which starts as 1. This path also
     * uses the progress dialog and showError.
     */
    fun shareText(subject: String, message: String) {
        val task = ScreenshotTask()
        task.onFinishCallback = object : RsTask.Callback {
            override fun onFinish(event: TaskEvent) {
                val task = event.task as ScreenshotTask
                if (task.isCancelled) {
                    return
                }
                val error = task.error
                showError(error)
                if (error != null) {
                    return
                }
                val imageUri = checkNotNull(task.imageUri)
                shareImage(imageUri, subject, message)
            }
        }
        showProgressDialog()
        task.start()
    }

    /**
     * Captures and saves the screen. doStart queues the capture on the GL thread. The bitmap is
     * then posted back to the main thread, where saveToFile writes it and finishes the task with
     * done() or errorFinish().
     */
    private inner class ScreenshotTask() : RsTask() {
        var imageUri: Uri? = null
        override fun doStart() {
            val glThread = fragment.app.glThread
            glThread.enqueue(object : Runnable {
                override fun run() {
                    if (isCancelled) {
                        return
                    }
                    val bitmap = captureLandscape()
                    ThreadController.main().post { saveToFile(bitmap) }
                }
            })
        }

        /**
         * Writes the bitmap to a fixed file name in the external cache dir, or in the internal
         * cache dir when there is no external one. Each share therefore replaces the previous
         * screenshot. A compress failure is only logged, and a URI is still built for the file.
         */
        private fun saveToFile(bitmap: Bitmap?) {
            // A capture cancelled mid-way gives no bitmap; the cancelled task has nothing to save.
            if (bitmap == null) return
            val activity = fragment.activity

            val activityRequired = checkNotNull(activity)
            var cacheDir = activityRequired.externalCacheDir
            if (cacheDir == null) {
                cacheDir = activityRequired.cacheDir
            }
            val cacheDirRequired = checkNotNull(cacheDir)
            // In java.io.File, a child path with a leading slash still resolves inside the parent
            // directory.
            val file = File(cacheDirRequired, "/yowindow_screenshot.jpg")
            if (file.exists()) {
                file.delete()
            }
            try {
                compressToFile(bitmap!!, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
            } catch (e: Exception) {
                Log2.error("file save error...\n$e")
            }
            bitmap!!.recycle()
            val path = file.absolutePath
            val photoFile = File(path)

            val myUri: Uri
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    myUri = FileProvider.getUriForFile(activityRequired, "yo.free.fileprovider", photoFile)
                } catch (e: IllegalArgumentException) {
                    val message = String.format("file=%s,exists=%b,isFile=%b", photoFile.absolutePath, photoFile.exists(), photoFile.isFile)
                    Log2.report("Unable to share screenshot", message)
                    val msg = Localization.get("Error")
                    errorFinish(RsError("error", msg))
                    return
                }
            } else {
                myUri = Uri.fromFile(photoFile)
            }
            imageUri = myUri
            done()
        }

        /**
         * Compresses to the given path at the given quality; the saver passes JPEG at 100.
         */
        private fun compressToFile(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, filePath: String) {
            val out = FileOutputStream(filePath)
            bitmap.compress(format, quality, out)
            out.flush()
            out.close()
        }
    }

    /**
     * Requests a Firebase short dynamic link for the landscape. The request is created in init,
     * when the task is built, not in doStart. doStart only adds a completion listener scoped to
     * mainActivity. A failed request or a missing short link ends the task with errorFinish;
     * otherwise the link text is stored and done() is called. A completion that arrives after
     * cancellation is ignored.
     */
    inner class ShortLinkTask(landscapeInfo: LandscapeInfo) : RsTask() {
        private val landscapeInfo: LandscapeInfo
        private val landscapeId: String
        var shortLink: String? = null
        private val linkTask: Task<ShortDynamicLink>
        override fun doStart() {
            linkTask.addOnCompleteListener(mainActivity, object : OnCompleteListener<ShortDynamicLink> {
                override fun onComplete(task: Task<ShortDynamicLink>) {
                    if (isCancelled) {
                        return
                    }
                    if (!task.isSuccessful) {
                        val error = Localization.get("Error")
                        errorFinish(RsError("error", error))
                        return
                    }
                    val shortLink = task.result?.shortLink
                    val previewLink = if (Config.debug) task.result?.previewLink else null
                    if (shortLink == null) {
                        errorFinish(RsError("error", Localization.get("Error")))
                        return
                    }
                    this@ShortLinkTask.shortLink = shortLink.toString()
                    done()
                }
            })
        }

        /**
         * Runs at construction, so the request is issued as soon as LandscapeTask.doInit creates
         * this task.
         */
        init {
            this.landscapeInfo = landscapeInfo
            landscapeId = checkNotNull(landscapeInfo.id)
            linkTask = createShortLink(landscapeId)
        }
    }

    /**
     * Groups the share's child tasks. The forecast text and the screenshot are always added. A
     * short-link task is added only when PlatformInfo.store is not AppStore.HUAWEI and the
     * landscape id is remote or native. Otherwise shortLinkTask stays null, and finishListener
     * falls back to the store URL.
     */
    private inner class LandscapeTask(landscapeInfo: LandscapeInfo) : CompositeTask() {
        val landscapeInfo: LandscapeInfo
        var shortLinkTask: ShortLinkTask? = null
        val forecastTask: ForecastTask = ForecastTask()
        val screenshotTask: ScreenshotTask = ScreenshotTask()
        override fun doInit() {
            add(forecastTask)
            add(screenshotTask)
            if (PlatformInfo.store !== AppStore.HUAWEI) {
                val id = checkNotNull(landscapeInfo.id)
                if (LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)) {
                    shortLinkTask = ShortLinkTask(landscapeInfo)
                    add(shortLinkTask!!, true)
                }
            }
        }

        init {
            this.landscapeInfo = landscapeInfo
        }

        /**
         * Builds the forecast text. The moment model is read on the main thread at start. The text
         * is built on the GL thread, and done() is posted back to the main thread.
         */
        inner class ForecastTask : RsTask() {
            var forecastText: String? = null
            override fun doStart() {
                val momentModel = fragment.momentController.momentModel
                fragment.app.glThread.enqueue(object : Runnable {
                    override fun run() {
                        if (this@ForecastTask.isCancelled) {
                            return
                        }
                        forecastText = this.buildDescription(momentModel)
                        ThreadController.main().post { done() }
                    }

                    // Starts from the location name, which stays as it is for a live moment. A
                    // past or future moment today or tomorrow uses the "(forecast)" templates. Any
                    // other day gets a weekday and day of month: inside the forecast range it
                    // becomes, for example, "Weather forecast for March (Friday 14) in Paris", and
                    // outside it "Paris, Friday 14". Weather data adds a second line, such as
                    // "15°, cloudy".
                    private fun buildDescription(momentModel: MomentModel): String {
                        val moment = momentModel.getMoment()
                        val location = momentModel.location
                        val info = checkNotNull(location.getInfo())
                        var place = info.name
                        if (!moment.isLive) {
                            if (moment.isToday) {
                                place = Localization.format("Today in {0} (forecast)", place)
                            } else if (moment.isTomorrow) {
                                place = Localization.format("Tomorrow in {0} (forecast)", place)
                            } else {
                                val dayMs = moment.localTime
                                val time = moment.time
                                val weekdayNames = CalendarNames.weekdayNames
                                var date: String = (weekdayNames.get(Clock.getDayOfWeek(dayMs)) as String)
                                date += " " + Clock.getDayOfMonth(dayMs)
                                val forecastRange = location.weather.forecast.timeRange
                                if (forecastRange != null && forecastRange.contains(time)) {
                                    // Clock.getMonth is treated as 1-based, so 1 is subtracted to
                                    // index the month names.
                                    val month: String = CalendarNames.monthNames.get(Clock.getMonth(dayMs) - 1) as String
                                    place = Localization.format("Weather forecast for {0} in {1}", "$month ($date)", place)
                                } else {
                                    place += ", $date"
                                }
                            }
                        }
                        val weather = momentModel.getWeather()
                        if (weather.hasData) {
                            var description = ""
                            val temperature = weather.temperature
                            if (temperature.hasValue()) {
                                description += UnitFormatter.format("temperature", temperature.value, true)
                            }
                            val sky = weather.sky
                            if (sky.clouds.hasValue()) {
                                description += ", " + WeatherText.formatSky(weather)
                            }
                            // trimIndent drops the blank first and last lines and the indent, so
                            // the description is appended after a single line break.
                            place += ("\n\n                " + description + "\n                ").trimIndent()
                        }
                        return place
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Prepares the landscape file with LandscapeFileShare and wraps it in a share intent. It
         * is static, so no controller instance is needed.
         */
        fun createIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            return LandscapeFileShare.createIntent(LandscapeFileShare.prepare(context, landscapeInfo))
        }

        /**
         * Native landscape ids are turned into a landscape server URL through
         * LandscapeServer.toShortId; any other id is used as the link URL as it is. The returned
         * Firebase task builds a short-suffix dynamic link with Android and iOS parameters.
         */
        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var landscapeUrl = landscapeId
            if (LandscapeInfo.isNative(landscapeId)) {
                landscapeUrl = "http://landscape.host.example/l/" + LandscapeServer.toShortId(landscapeId)
            }
            return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(landscapeUrl))
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder()
                    .setMinimumVersion(844)
                    .build()
                )
                .setIosParameters(DynamicLink.IosParameters.Builder("com.example.ios.free").build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
        }
    }
}
