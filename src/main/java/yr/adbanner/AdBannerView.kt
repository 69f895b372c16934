/*
 * Shows ad banners in a ViewPager2: loadAd fetches banner JSON on the IO dispatcher, parses it
 * into bannerData on the main thread, and applyBanners copies that data into the adapter.
 * applyBanners runs both after a load finishes while the view is attached and on attach, so
 * whichever of the two happens last fills the pager. Once filled, a coroutine moves to the next
 * page every five seconds, and detaching cancels it.
 */
package yr.adbanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import app.banner.BannerAdapter
import app.banner.BannerData
import app.banner.BannerItem
import app.banner.HttpClient
import app.banner.util.readString
import app.banner.util.toJsonObject
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdBannerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes), CoroutineScope {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    /**
     * Coroutines started with a bare launch in this view, such as refreshJob, run in this
     * main-thread scope.
     */
    private val scope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    internal val pager = ViewPager2(context)
    private val adapter = BannerAdapter()
    private var refreshJob: Job? = null
    private var bannerData: BannerData? = null
    internal val loader: HttpClient = HttpClient()

    init {
        pager.adapter = adapter
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * By default the load runs in this view's own scope. That scope has a supervisor job, so a
     * failure in the network call or in JSON parsing reaches BannerErrorHandler and only prints a
     * stack trace.
     */
    @JvmOverloads
    fun loadAd(scope: CoroutineScope = this) = scope.launch(
        Dispatchers.Main +
                BannerErrorHandler()
    ) {
        val data = withContext(Dispatchers.IO) {
            loader.get("https://ads.example/banner/adBanner").readString().toJsonObject()
        }
        // If the response has no "banner" array, bannerData keeps its previous value. A missing
        // "bannerCloseType" falls back to "1".
        data.optJSONArray("banner")?.let {
            bannerData = BannerData(
                mutableListOf<BannerItem>().apply {
                    // An item that lacks any of the five keys makes getString or getInt throw,
                    // which abandons the whole parse.
                    repeat(it.length()) { i ->
                        it.getJSONObject(i).run {
                            add(
                                BannerItem(
                                    title = getString("adTitle"),
                                    logo = getString("adLogo"),
                                    url = getString("adUrl"),
                                    width = getInt("adLogoWidth"),
                                    height = getInt("adLogoHeight")
                                )
                            )
                        }
                    }
                },
                data.optString("bannerCloseType", "1")
            )
        }

        // When the view is not attached, onAttachedToWindow applies the data later instead.
        if (isAttachedToWindow) postApply()
    }

    class BannerErrorHandler : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postApply()
    }

    /**
     * The work is posted to the view's message queue, so applyBanners runs after the current call
     * returns.
     */
    private fun postApply() = post { applyBanners() }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        refreshJob?.cancel()
    }

    private fun applyBanners() {
        bannerData?.let { data ->
            if (adapter.banners.isNullOrEmpty() && data.banners.isNotEmpty()) {
                adapter.banners = data.banners.toMutableList()
                adapter.screenWidth = width
                adapter.closeMode = data.closeType
                adapter.notifyDataSetChanged()
                // Advance to the next page every five seconds until detached.
                refreshJob = launch {
                    delay(5000)
                    while (true) {
                        pager.setCurrentItem(pager.currentItem + 1)
                        delay(5000)
                    }
                }
            }
        }
    }
}
