/*
 * Drives AdBannerView inside a Robolectric activity against a local HTTPS server on port 443. That
 * server uses a certificate for the ads host and serves the banner reply and two PNG logos. Each
 * test writes a reply, attaches the view, calls loadAd and waits for its job, then checks the
 * pager page, the close button, clicks or the five-second page timer. Image fetches run on
 * background threads and post back to the main looper, which waitUntil and idle calls drive.
 */
package yr.adbanner

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.banner.BannerAdapter
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.TestServer
import testsupport.waitUntil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class AdBannerViewTest {
    /**
     * A self-signed certificate whose subject alternative name is the ads host, so hostname checks
     * on the reply and image URLs pass.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("ads.example").build()
    /**
     * Kept so stop can restore the process-wide default after each test.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var server: TestServer
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun serveAdsExample() {
        // The server presents the certificate. 443 is the port https URLs use when none is given.
        server = TestServer(443, HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        // This replaces the default factory for every HttpsURLConnection with one that trusts only
        // this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // The two logos differ in width, 750 and 600, so a bitmap's width tells which banner is
        // shown.
        server["/a.png"] = png(750, 300)
        server["/b.png"] = png(600, 600)
    }

    @After
    fun stop() {
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
    }

    /**
     * Encodes a black PNG of the given size with ImageIO on the JVM.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * Builds one banner's JSON object, with string values quoted and sizes as bare numbers. Names
     * listed in without are left out, so banner("a", 750, 300, "adUrl") has no adUrl field.
     */
    private fun banner(name: String, width: Int, height: Int, vararg without: String) = mapOf(
        "adTitle" to "\"$name\"", "adLogo" to "\"https://ads.example/$name.png\"", "adUrl" to "\"https://ads.example/$name\"",
        "adLogoWidth" to "$width", "adLogoHeight" to "$height"
    ).filterKeys { it !in without }.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    /**
     * Puts the banners in a JSON array and bannerCloseType as a string.
     */
    private fun reply(closeType: String, vararg banners: String) {
        server["/banner/adBanner"] = """{"banner":[${banners.joinToString(",")}],"bannerCloseType":"$closeType"}""".toByteArray()
    }

    private fun newView() = AdBannerView(activity)

    private fun attach(view: AdBannerView) = activity.setContentView(view)

    /**
     * Waits until the returned job is complete, so the reply has been handled.
     */
    private fun AdBannerView.load() = loadAd().also { job -> waitUntil { job.isCompleted } }

    /**
     * Null while no page is shown, since the image lives inside the pager's page.
     */
    private fun AdBannerView.image(): ImageView? = findViewById(R.id.iv_img)

    /** Waits for the page's image and gives its bitmap's width and the image view's height. */
    private fun AdBannerView.shown(): Pair<Int, Int> {
        waitUntil { (image()?.drawable as? BitmapDrawable) != null }
        // Gives the bitmap's width together with the image view's height.
        return (image()!!.drawable as BitmapDrawable).bitmap.width to image()!!.layoutParams.height
    }

    /**
     * The reply is set and the view attached before loading, so the first page is laid out at the
     * view's width.
     */
    private fun twoBanners(closeType: String = "1") = newView().apply {
        reply(closeType, banner("a", 750, 300), banner("b", 600, 600))
        attach(this)
        load()
    }

    @Test
    fun loadAdShowsTheFirstBannerSizedByItsLogo() {
        val view = twoBanners()
        // The height keeps the logo's ratio at the view's width: a 750 by 300 logo on a view 1000
        // wide gives 300/750*1000 = 400.
        assertEquals(750 to (300f / 750 * view.width).toInt(), view.shown())
    }

    @Test
    fun aBadReplyIsPrintedAndAReplyWithoutBannersKeepsTheEarlierOnes() {
        val view = newView()
        attach(view)
        // A banner without adUrl makes the reply bad, so no page is shown.
        reply("1", banner("a", 750, 300, "adUrl"))
        view.load()
        assertNull(view.image())

        // The view is detached while it loads the next two replies.
        activity.setContentView(View(activity))
        reply("1", banner("b", 600, 600))
        view.load()
        // A reply without a banner array must leave banner b in place.
        server["/banner/adBanner"] = "{}".toByteArray()
        view.load()
        attach(view)
        // A 600 by 600 logo gives a height equal to the view's width.
        assertEquals(600 to view.width, view.shown())
    }

    @Test
    fun closeButtonFollowsBannerCloseType() {
        // With close type 1 each click removes the shown banner: first a, then b, leaving no page.
        val removing = twoBanners("1")
        removing.shown()
        removing.findViewById<View>(R.id.tv_close).performClick()
        assertEquals(600, removing.shown().first)
        removing.findViewById<View>(R.id.tv_close).performClick()
        assertNull(removing.image())

        // Close type 2 hides the close button.
        assertEquals(View.INVISIBLE, twoBanners("2").findViewById<View>(R.id.tv_close).visibility)

        // Close type 3 shows the button, but a click leaves banner a on screen.
        val plain = twoBanners("3")
        plain.shown()
        val close = plain.findViewById<View>(R.id.tv_close)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertEquals(750, plain.shown().first)
    }

    @Test
    fun aCloseButtonBoundBeforeAnotherCloseRemovesItsOwnBanner() {
        val view = newView()
        reply("1", banner("a", 750, 300), banner("b", 600, 600), banner("c", 750, 300))
        attach(view)
        view.load()
        val closeA = view.findViewById<View>(R.id.tv_close)
        // The pager shows only its current page, so the button found next belongs to b's page.
        view.pager.setCurrentItem(1)
        val closeB = view.findViewById<View>(R.id.tv_close)
        // Clicking A first removes a and moves b to index 0. closeB must still remove b, not c,
        // which now sits at b's old index 1, so only c remains.
        closeA.performClick()
        closeB.performClick()
        assertEquals(listOf("c"), (view.pager.adapter as BannerAdapter).banners!!.map { it.title })
    }

    @Test
    fun aReboundHolderShowsOnlyItsNewImage() {
        // a.png answers after 300 ms, later than b.png.
        server.override = { exchange ->
            (exchange.requestURI.path == "/a.png").also {
                if (it) {
                    Thread.sleep(300)
                    server.send(exchange, 200, png(750, 300))
                }
            }
        }
        val view = twoBanners()
        val adapter = view.pager.adapter as BannerAdapter
        // The holder is bound to a and then at once to b, so the slow a image must not replace b's
        // when it arrives.
        val holder = adapter.onCreateViewHolder(view.pager, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        waitUntil { holder.binding.image.drawable != null }
        // Waits past the slow a answer and runs the posted tasks, so a late a image would already
        // have landed.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        // A width of 600 means b's logo.
        assertEquals(600, (holder.binding.image.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun clickOpensTheAdUrl() {
        val view = twoBanners()
        // The pager's only child is page 0, which is banner a.
        view.pager.getChildAt(0).performClick()
        // The next started activity must be a VIEW intent for banner a's adUrl.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://ads.example/a"), intent.action to intent.data)
    }

    @Test
    fun pagerMovesEveryFiveSecondsWhileAttached() {
        val view = twoBanners()
        view.shown()
        // Five seconds of main looper time moves the pager to page 1, which shows b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, view.pager.currentItem)
        assertEquals(600, view.shown().first)

        (view.parent as ViewGroup).removeView(view)
        // Once the view is detached, five more seconds leave the page at 1, so the timer stops
        // while detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, view.pager.currentItem)
    }
}
