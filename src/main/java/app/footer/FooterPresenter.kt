/*
 * Sets up a footer view once, from a FooterUiModel, then forwards the user's taps to optional URL
 * and navigation presenters. Its init block decides visibility, height, text and background, and
 * it starts up to two coroutines that fetch icons through the image cache. These coroutines run on
 * the main dispatcher under one shared Job. Enabling back or forward navigation later can make a
 * hidden footer visible again.
 */
package app.footer

import app.bitmap.cache.ImageCacheManager
import app.bitmap.cache.LoadResult
import app.vast.actions.JsEvaluator
import com.draratix.android.sdk.footer.FooterContract
import com.draratix.android.sdk.utility.DraraTixLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FooterPresenter(
        private val urlPresenter: FooterContract.URLPresenter?,
        private val navigationPresenter: FooterContract.NavigationPresenter?,
        footerUiModel: FooterUiModel,
        private val view: FooterContract.View,
        navigationEnabled: Boolean,
        private val imageCacheManager: ImageCacheManager
) : FooterContract.Presenter, CoroutineScope {

    /**
     * This is a getter read when launch runs, and job is initialised above the init block, so the
     * coroutines started in init get a live Job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private val job = Job()

    init {
        view.setPresenter(this)
        // Hidden unless an icon exists. For example, hidden=false with text "  " and no image1
        // hides the footer, while hidden=true with image1 set still shows it. image2 is not
        // considered.
        val shouldHide = (footerUiModel.hidden || footerUiModel.text?.trim().isNullOrEmpty()) && footerUiModel.image1 == null
        view.setVisible(!shouldHide)
        view.setMinimumHeight(footerUiModel.minHeight)
        view.enableNavigation(navigationEnabled)
        // Text that is only whitespace is never passed to the view.
        footerUiModel.text?.let { if (it.trim().isNotEmpty()) view.setText(it) }
        footerUiModel.backgroundColor?.let { color -> view.setBackgroundColor(JsEvaluator.ColorParser.parseColor(color)) }
        // The icon is fetched only when both width and height are positive; a width of 0 skips the
        // request entirely.
        footerUiModel.image1?.let { image1 ->
            if (image1.width > 0 && image1.height > 0) {
                launch {
                    val result = imageCacheManager.getImage(image1.url)
                    // The view may have gone away while the cache call was suspended, so it is
                    // checked before any icon is applied.
                    if (view.isContextInvalid()) return@launch
                    if (result is LoadResult.Success) {
                        view.setIcon1(result.value, image1.width, image1.height, image1.alignment)
                    } else {
                        DraraTixLog.e("Unable to load footer icon1.")
                    }
                }
            }
        }
        footerUiModel.image2?.let { image2 ->
            if (image2.width > 0 && image2.height > 0) {
                launch {
                    val result = imageCacheManager.getImage(image2.url)
                    if (!view.isContextInvalid()) {
                        if (result is LoadResult.Success) {
                            view.setIcon2(result.value, image2.width, image2.height, image2.alignment)
                        } else {
                            DraraTixLog.e("Unable to load footer icon2.")
                        }
                    }
                }
            }
        }
    }

    /**
     * With a null navigation presenter, the back and forward taps do nothing.
     */
    override fun didTapBack() {
        navigationPresenter?.didTapBack()
    }

    override fun didTapForward() {
        navigationPresenter?.didTapForward()
    }

    override fun didTapURL(url: String) {
        urlPresenter?.didTapURL(url)
    }

    /**
     * Enabling forces the footer visible even if init hid it, but disabling leaves the current
     * visibility unchanged.
     */
    override fun enableBackwardNavigation(enable: Boolean) {
        if (enable) {
            view.setVisible(true)
        }
        view.enableBackNavigation(enable)
    }

    override fun enableForwardNavigation(enable: Boolean) {
        if (enable) {
            view.setVisible(true)
        }
        view.enableForwardNavigation(enable)
    }

    override fun setVisible(visible: Boolean) {
        view.setVisible(visible)
    }
}
