/*
 * Runs the step where the user picks automatic sky detection, cutting the sky out by hand, or
 * skipping sky editing. onCreateView and onViewCreated build the screen and two selectable variant
 * rows. The rows and their radio buttons go into parallel lists, so index 0 means automatic and
 * index 1 means manual, and selectedVariant keeps the current index. Next and the forward menu
 * item go through proceedWithSelectedVariant, which either starts the server mask task (progress,
 * then onMaskLoaded, then a toast or a retry/manual dialog on failure) or edits the manifest for
 * manual cutting. A looping tutorial video plays in a TextureView once its surface exists; it is
 * sized to the photo's displayed bounds and torn down in onStop.
 */
package app.eraser.choice

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import java.io.IOException
import app.Constants
import rs.lib.mp.Log2
import rs.lib.android.view.ViewUtil as TypefaceUtil
import app.mask.MaskResult
import app.sky.EraserEvents
import app.sky.SkyMaskTask
import app.landscape.naming.EditorTool
import rs.lib.mp.Analytics
import rs.lib.mp.Diagnostics
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.skyeraser.core.PhotoData

class EraserChoiceFragment : BaseFragment("EraserChoiceFragment") {

    /**
     * Holds the error dialog from showErrorDialog so onDestroyView can dismiss it along with the
     * view.
     */
    private var dialog: AlertDialog? = null

    /**
     * Assigned only when createMediaPlayer reaches its end; onStop tears down playback only when
     * this is non-null.
     */
    private var player: MediaPlayer? = null
    private lateinit var imageBefore: ImageView
    private lateinit var surfaceView: TextureView
    /**
     * Set in onStop and cleared when a new surface arrives; onVideoReady, applyVideoLayout and
     * createMediaPlayer check it so late callbacks don't start playback.
     */
    private var stopped = false
    /**
     * Index into variantViews and radioButtons, where 0 is automatic and 1 is manual;
     * populateVariants clicks this index to restore the choice when it rebuilds the rows.
     */
    private var selectedVariant = 0

    private lateinit var toolbar: Toolbar
    /**
     * Filled in the order configureVariantView is called, so its indices match the rows in
     * variantViews.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup

        // The analytics event is logged only when the launch parameters ask for it.
        if (getLaunchParams().reportEvents) {
            Analytics.logEvent("dse_erase_choice", emptyMap<String, String>())
        }

        imageBefore = rootView.findViewById(R.id.image_before)

        surfaceView = rootView.findViewById(R.id.surface_view)

        val images = rootView.findViewById<View>(R.id.images)
        // The before-image and video pair shows only in wide layouts (landscape or tablet);
        // onConfigurationChanged checks this again.
        TypefaceUtil.setVisible(images, isWideLayout())

        surfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // Each new surface clears stopped and builds a fresh player bound to it, so coming
            // back after onStop restarts the video.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                stopped = false

                createMediaPlayer()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

        // The same underlined "Skip" text is used for two links: this one is visible only in
        // landscape and the left link only in portrait, so exactly one shows.
        val claimView = rootView.findViewById<TextView>(R.id.link)
        val skipText = Localization.translate("Skip")
        val string = SpannableString(skipText)
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
        claimView.setText(string)
        claimView.setOnClickListener { view: View -> onSkipClicked(view) }
        TypefaceUtil.setVisible(claimView, isLandscape)

        if (!isLandscape) {
            val leftLink = rootView.findViewById<TextView>(R.id.left_link)
            leftLink.setText(string)
            leftLink.setOnClickListener { view: View -> onLeftSkipClicked(view) }
            TypefaceUtil.setVisible(leftLink, true)
        }

        val promptView =  rootView.findViewById<TextView>(R.id.label_prompt)

        promptView.setText(Localization.translate("Make the sky reflect the weather - cut the sky out"))
        // Portrait gives the prompt one line across the full width; landscape gives it a fixed
        // width and up to five lines.
        promptView.maxLines = if (isLandscape) 5 else 1
        val promptParams = promptView.layoutParams
        promptParams.width = if (isLandscape) resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width) else  ViewGroup.LayoutParams.MATCH_PARENT
        promptView.layoutParams = promptParams

        setHasOptionsMenu(true)

        val nextButton = rootView.findViewById<Button>(R.id.button)
        nextButton.text = Localization.translate("Next")
        nextButton.setOnClickListener { view -> onNextClicked(view) }
        val layoutParams = nextButton.layoutParams
        // The Next button stretches to full width only on landscape phones; elsewhere it wraps its
        // text.
        layoutParams.width = if (!isLandscape || Constants.isTablet) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        nextButton.layoutParams = layoutParams
        toolbar = rootView.findViewById(R.id.toolbar)

        return rootView
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Two translated sentences are joined with a space; setSelectedVariant later toggles this
        // view's visibility by variant.
        val detailsView = getDetailsView()

        detailsView.setText(
                Localization.translate(
                "Your photo will be sent to YoWindow server to detect the sky.") +
                        " " + Localization.translate("The photo will NOT be kept on the server."))

        // This must run after onCreateView has returned, because the click it triggers reaches
        // getDetailsView, which needs a non-null view.
        populateVariants(view)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The forward menu item acts exactly like the Next button.
        if (item.itemId == R.id.forward) {
            proceedWithSelectedVariant()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun getScreenTitle(): String {
        return Localization.translate("Sky") + " - " + Localization.translate("New landscape")
    }

    override fun onShown() {
        super.onShown()

        getController().onEraserChoiceShown()
    }

    override fun onDestroy() {
        // Hides progress and cancels any mask task before switching the controller's tool back to
        // ROTATE.
        this.stopEditing()
        getController().setCurrentTool(EditorTool.ROTATE)

        super.onDestroy()
    }

    override fun onBackPressed(): Boolean {
        // While a mask task runs, back cancels it. If the progress indicator was showing, the
        // press is consumed so the user stays here. Otherwise any photo backup is restored before
        // normal back handling.
        if (getController().isSkyMaskTaskRunning()) {
            val cancelled = isProgressVisible()
            this.stopEditing()

            EraserEvents.log("userPressedBack")
            if (cancelled) return true
        }
        val photo = getController().photoData
        if (photo?.backup != null) {
            getController().restoreBackup()
        }
        return super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        view?.let {
            val images = it.findViewById<View>(R.id.images)
            if (images != null) {
                TypefaceUtil.setVisible(images, isWideLayout())
            }
        }
    }

    override fun onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view it was shown over.
        dialog?.apply {
            dismiss()
            dialog = null
        }

        super.onDestroyView()
    }

    override fun onStop() {
        // Teardown runs only if a player was created: it removes the layout listener, resets the
        // player before releasing it, and sets stopped so pending callbacks won't restart
        // playback.
        val player = this.player
        if (player != null) {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)

            resetPlayer()
            releasePlayer()
            stopped = true
        }

        super.onStop()
    }

    override fun wantsSkyLayer(): Boolean {
        return false
    }

    private fun onVideoReady() {

        // Preparation can finish after onStop; in that case the video is neither sized nor
        // started.
        if (stopped) {
            return
        }

        fitVideoToImage()
    }

    // Sizes the video surface to the area the photo occupies inside the image view
    private fun fitVideoToImage() {
        val drawable  = imageBefore.drawable
        val photoWidth = drawable.intrinsicWidth
        val photoHeight = drawable.intrinsicHeight

        val imagePixRect = RectF()
        val displayRect = RectF()

        imagePixRect.set(0f, 0f, photoWidth.toFloat(), photoHeight.toFloat())

        displayRect.set(0f, 0f, imageBefore.width.toFloat(), imageBefore.height.toFloat())

        val matrix = Matrix()
        // CENTER scales uniformly by the smaller ratio and centres the result. Example: a 1000x500
        // photo in a 400x400 view gives min(0.4, 0.8) = 0.4, so m[0] (x scale) and m[4] (y scale)
        // are both 0.4 and the surface becomes 400x200.
        matrix.setRectToRect(imagePixRect, displayRect, Matrix.ScaleToFit.CENTER)

        val m = FloatArray(9)
        matrix.getValues(m)

        val layoutParams = surfaceView.layoutParams

        layoutParams.height = (photoHeight * m[4]).toInt()
        layoutParams.width = (photoWidth * m[0]).toInt()

        imageBefore.addOnLayoutChangeListener(layoutChangeListener)

        // Posting puts the resize and playback start on a later main-thread pass; applyVideoLayout
        // checks stopped again because onStop may run in between.
        getMainHandler().post { this.applyVideoLayout(layoutParams) }
    }

    private fun applyVideoLayout(layoutParams: ViewGroup.LayoutParams) {
        surfaceView.layoutParams = layoutParams

        player?.let {
            // Starts only if not already playing, with looping turned on so the tutorial repeats.
            if (!stopped && !it.isPlaying) {
                it.isLooping = true
                it.start()
            }
        }
    }

    private val layoutChangeListener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom -> this.onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) }

    private fun onLayoutChanged(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

    }

    /**
     * Binds a new player to a Surface wrapping the current texture, opens the bundled tutorial
     * clip and prepares it asynchronously. Playback then runs onPlayerPrepared, onVideoReady,
     * fitVideoToImage and applyVideoLayout, where it starts.
     */
    private fun createMediaPlayer() {
        val mp = MediaPlayer()
        surfaceView.surfaceTexture

        mp.setSurface(Surface(surfaceView.surfaceTexture))
        mp.setOnPreparedListener { player: MediaPlayer -> this.onPlayerPrepared(player) }

        val afd: AssetFileDescriptor? = try {
            context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (ioe: IOException) {
            Log2.logError(Log2.formatThrowable(ioe))
            player = null
            return
        }
        // A null descriptor, for example when the fragment has no context, returns without storing
        // the player.
        if (afd  == null) return

        try {
            if (!stopped) {
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
        } catch (ioe: IOException) {
            Log2.logError(Log2.formatThrowable(ioe))
            player = null
            return
        }

        if (!stopped) {
            // A failed prepare is logged and reported, but the player is still stored so onStop
            // can release it.
            try {
                mp.prepareAsync()
            } catch (e: Exception) {
                Log2.logException(e)
                Diagnostics.reportException(e)
            }
        }

        player = mp
    }

    private fun onPlayerPrepared(player: MediaPlayer) {
        onVideoReady()
    }

    private fun populateVariants(view : View) {

        val variantsContainer = view.findViewById<ViewGroup>(R.id.variants)

        // The container and both lists are cleared first so that calling this again doesn't add
        // duplicate rows or shift indices.
        variantsContainer.removeAllViews()

        variantViews.clear()
        radioButtons.clear()

        // Rows are added in order, automatic first and manual second; that order defines what
        // index 0 and index 1 mean everywhere else.
        var variantView = TypefaceUtil.getInflater(variantsContainer).inflate(R.layout.erasure_variant_layout_with_radio, variantsContainer, false)
        setVariantTexts(variantView, Localization.translate("Automatically"), Localization.translate("May not be accurate"))

        configureVariantView(variantView)

        variantsContainer.addView(variantView)

        variantView = TypefaceUtil.getInflater(variantsContainer).inflate(R.layout.erasure_variant_layout_with_radio, variantsContainer, false)

        configureVariantView(variantView)

        setVariantTexts(variantView, Localization.translate("Manually"), Localization.translate("Cut the sky yourself"))

        variantsContainer.addView(variantView)

        val child = variantsContainer.getChildAt(0)

        // Only the first row, the automatic one, gets the larger highlighted text sizes.
        setVariantTextSizes(child)

        // Clicking the stored index runs onVariantSelected, which syncs row selection, radio state
        // and the details view in one path.
        variantsContainer.getChildAt(selectedVariant).performClick()
    }

    private fun setVariantTextSizes(childView: View) {
        val topTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val bottomTextSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)

        childView.findViewById<TextView>(R.id.duration).setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize.toFloat())
        childView.findViewById<TextView>(R.id.summary).setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomTextSize.toFloat())
    }

    private fun configureVariantView(variantView: View) {
        val params = variantView.layoutParams
        // Rows fill the width only on landscape phones; elsewhere they wrap their content.
        params.width = if (isLandscape && !Constants.isTablet) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        variantView.layoutParams = params

        val container = variantView.findViewById<ViewGroup>(R.id.radio_container)
        // The first RadioButton child of radio_container is registered, so a click on either the
        // radio or the whole row selects this variant.
        val radio = container.children.firstOrNull { it is RadioButton } as RadioButton?
        if (radio != null) {
            radio.setOnClickListener {
                view -> onRadioSelected(radio, variantView, view)
            }
            radioButtons.add(radio)
        }

        variantView.setOnClickListener {
            view -> onVariantSelected(variantView, view)
        }

        variantViews.add(variantView)
    }

    private fun onSkipClicked(view: View) {
        skipSkyEdit()
    }

    private fun onLeftSkipClicked(view: View) {
        skipSkyEdit()
    }

    private fun onNextClicked(view: View) {
        proceedWithSelectedVariant()
    }

    private fun onRadioSelected(radio: View, variantView: View, view: View) {
        // Views are compared by identity: only the clicked radio stays checked, its index becomes
        // selectedVariant, and the row with the same instance is marked selected.
        radioButtons.forEachIndexed { index, it ->
            val visible = it === radio
            it.isChecked = visible
            if (visible) setSelectedVariant(index)

        }

        variantViews.forEach { it -> it.isSelected = it === variantView }
    }

    private fun onVariantSelected(variantView: View, view: View) {
        var position = 0
        // Mirrors onRadioSelected from the row side: the row's index in variantViews chooses which
        // radio is checked, which relies on both lists being in the same order.
        variantViews.forEachIndexed { index, it ->
            val visible = it === variantView
            it.isSelected = visible

            if (visible) position = index

            if (visible) setSelectedVariant(index)
        }

        radioButtons.forEachIndexed { index, it -> it.isChecked = position == index }
    }

    private fun setSelectedVariant(index: Int) {
        selectedVariant = index

        // The details text, which says the photo is sent to a server, is tied to index 0
        // (automatic detection) and toggled for every other index.
        TypefaceUtil.setVisibleOrInvisible(getDetailsView(), index == 0)
    }

    private fun getDetailsView(): TextView {
        // Throws IllegalStateException if called while the fragment has no view, such as after
        // onDestroyView.
        val v = checkNotNull(view)
        return v.findViewById(R.id.details)
    }

    private fun onDialogCancelled(dialogInterface: DialogInterface) {
    }

    private fun showErrorDialog(onRetry: () -> Unit, onProceedManually: () -> Unit) {
        // Does nothing if the fragment is not attached to an activity.
        val activity = activity ?: return

        val builder = AlertDialog.Builder(activity)

        val view = layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)

        val label = view.findViewById<TextView>(R.id.text)
        label.text = Localization.translate("Error")

        val retryButton = view.findViewById<Button>(R.id.first_button)
        retryButton.text = Localization.translate("Retry")

        val manualButton = view.findViewById<Button>(R.id.second_button)
        manualButton.text = Localization.translate("Cut the sky yourself")

        builder.setView(view)

        builder.setOnCancelListener { dialogInterface: DialogInterface -> this.onDialogCancelled(dialogInterface) }

        val dialog = builder.create()

        // Each button dismisses the dialog before running its callback, so a callback that opens
        // another dialog or shows progress does so over a closed dialog.
        retryButton.setOnClickListener { onRetryClicked(dialog, onRetry, it) }

        manualButton.setOnClickListener { onManualClicked(dialog, onProceedManually, it) }

        this.dialog = dialog
        dialog.show()
    }

    private fun onRetryClicked(dialog: AlertDialog, onRetry: () -> Unit, view: View) {
        dialog.dismiss()

        onRetry()
    }

    private fun onManualClicked(dialog: AlertDialog, onProceedManually: () -> Unit, view: View) {
        dialog.dismiss()

        onProceedManually()
    }

    private fun isWideLayout(): Boolean {
        return isLandscape || Constants.isTablet
    }

    private fun setVariantTexts(variantLayout: View, duration: String, summary: String) {
        variantLayout.findViewById<TextView>(R.id.duration).text = duration
        variantLayout.findViewById<TextView>(R.id.summary).text = summary
    }

    private fun showDetectionError(skyMaskTask: SkyMaskTask) {
        // A server error with a user message becomes a toast and ends handling here;
        // "sky_not_found" also skips sky editing. Other failures open the retry/manual dialog.
        val error = skyMaskTask.error

        if (error != null) {
            val userMessage = error.userMessage
            if (userMessage != null) {
                showMessage(getErrorMessageFromCode(userMessage))
                if ("sky_not_found" == userMessage) {
                    skipSkyEdit()
                }

                return
            }
        }

        // The default retry runs detection again, and the default manual choice goes straight to
        // manual cutting.
        var onRetry: () -> Unit = { runSkyMaskDetection() }

        var onProceedManually: () -> Unit = { applyManualSky() }

        // On a mask download error, retry only downloads the mask again from the holder's existing
        // result, without a new detection. The manual choice passes that result to the controller
        // first, and only if a holder exists.
        if ("maskDownloadError" == skyMaskTask.error?.id) {
            onRetry = { ->
                val maskHolder = skyMaskTask.getMaskHolder()
                val result = maskHolder?.getResult()
                if (result != null) {
                    retryMaskDownload(result)
                }
            }

            val holder = skyMaskTask.getMaskHolder()
            if (holder != null) {
                onProceedManually = { ->
                    getController().setMaskResult(holder.getResult())
                    applyManualSky()
                }
            }
        }

        showErrorDialog(onRetry = onRetry, onProceedManually = onProceedManually)

    }

    private fun retryMaskDownload(result: MaskResult)  {
        showProgress()
        val task = getController().startMaskDownload(result)
        // Uses the same completion handler as detection, so success and failure are handled the
        // same way.
        task.onFinishSignal.add { this.onMaskLoaded(task) }
    }

    private fun runSkyMaskDetection() {

        // Detection is requested only if there is no mask or the default view was not auto-masked.
        // If a mask exists and the view was auto-masked, that mask is reused via onSkyMaskReady.
        if (getPhotoData().mask == null || !getPhotoData().landscapeInfo.defaultView.manifest.wasSkyAutoMasked)  {
            val requestError = getController().getSkyMaskError()
            // A "sky_not_found" error the controller already recorded skips editing instead of
            // sending the photo again.
            if (requestError != null && "sky_not_found" == requestError.userMessage) {
                val userMessage = requestError.userMessage
                if (userMessage != null) {
                    showMessage(getErrorMessageFromCode(userMessage))
                }

                skipSkyEdit()
            } else {
                Log2.log(logTag, "performServerSideSkyMaskDetection")
                showProgress()
                val task = getController().startSkyMaskTask()
                task.onFinishSignal.add { this.onMaskLoaded(task) }
            }

            return
        }

        Log2.log(logTag, "performServerSideSkyMaskDetection: using existing mask")
        getController().onSkyMaskReady()
    }

    private fun onMaskLoaded(task: SkyMaskTask) {
        // Progress is hidden first, so an error dialog or toast appears without the spinner behind
        // it.
        this.hideProgress()

        if (task.getMask() == null) {
            showDetectionError(task)

            return
        }

        getController().onSkyMaskReady()
    }

    // The first variant is automatic detection, any other choice is manual
    private fun proceedWithSelectedVariant() {
        // If no row is selected, indexOfFirst gives -1, which takes the manual branch.
        val index = variantViews.indexOfFirst { it -> it.isSelected }

        if (index == 0) {
            runSkyMaskDetection()
        } else {
            applyManualSky()
        }
    }

    private fun applyManualSky() {
        // A running detection is cancelled so its result can't overwrite the manual setup.
        if (getController().isSkyMaskTaskRunning()) {
            getController().cancelSkyMaskTask()
        }

        val info = getPhotoData().landscapeInfo
        // The manifest is edited as a copy and assigned back at the end, so info.manifest is
        // replaced in one step with the auto-mask flag off, the sky wanted, and mask and blur
        // cleared.
        val m = info.manifest.copy()

        val view = m.defaultView
        view.wasSkyAutoMasked = false
        view.wantSky = true

        getPhotoData().clearMask()
        view.resetMaskBlur()

        info.manifest = m

        getController().onToolDone(EditorTool.ERASER_CHOICE)
    }

    private fun skipSkyEdit() {
        // The landscape is set up as sky-less before the controller is told the sky step was
        // skipped.
        val photoData = getPhotoData()
        prepareLandscapeForEraser(photoData)

        getController().onSkySkipped()
    }

    private fun prepareLandscapeForEraser(photoData: PhotoData) {
        val info = photoData.landscapeInfo
        val manifest = info.manifest.copy()

        val landscapeView = manifest.defaultView
        // An unset horizon defaults to half the bitmap height times scale. Example: a 1200 px tall
        // bitmap with scale 0.5 gives 1200 / 2 * 0.5 = 300. Integer division happens before the
        // multiplication.
        if (!landscapeView.isHorizonLevelSet) {
            landscapeView.horizonLevel = photoData.bitmap.height / 2 * photoData.scale
        }

        photoData.clearMask()

        // Works on a copy like applyManualSky, but turns the sky off and sets the manifest name
        // before the copy replaces the original.
        manifest.name = "landscape"
        landscapeView.wantSky = false
        landscapeView.wasSkyAutoMasked = false
        landscapeView.resetMaskBlur()
        info.manifest = manifest
    }

    private fun showMessage(messageText: String) {
        Toast.makeText(activity, messageText, Toast.LENGTH_LONG).show()
    }

    private fun getErrorMessageFromCode(errorCode: String): String {
        // The two known codes get their own translated text; any other code is shown raw after
        // "Error: ".
        when (errorCode) {
            "sky_not_found" -> return Localization.translate("Sky not found")
            "unknown_error" -> return Localization.translate("Error") + ": " + Localization.translate("Unknown")
            else -> return Localization.translate("Error") + ": $errorCode"
        }
    }

    private fun stopEditing() {
        // Called from back handling and onDestroy, so progress is always hidden whenever the task
        // is cancelled here.
        this.hideProgress()
        getController().cancelSkyMaskTask()
    }

    private fun releasePlayer() {
        // Exceptions from release are dropped so onStop always reaches super.onStop.
        try {
            player?.release()
        } catch (ignore: Exception) {
        }
    }

    private fun resetPlayer() {
        // Exceptions from reset are dropped as well; onStop calls reset before release.
        try {
            player?.reset()
        } catch (ignore: Exception) {
        }
    }

}
