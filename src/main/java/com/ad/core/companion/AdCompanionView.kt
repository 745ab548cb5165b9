/*
 * Shows companion ads in a FrameLayout that double-buffers two web views and tracks when it may
 * take content. Each view builds its own companion client, tagged with a sequential id, and that
 * client delivers content through onUpdate. The view loads the content into whichever web view is
 * hidden, and showNext swaps the two. Visibility, alpha, size and lifecycle pause/resume each call
 * updateRegistration, which acts only after onInitializationFinished. A helper view on top takes
 * taps and sends the click-through URL to the listener or to an external browser. The hosting
 * Context must be a LifecycleOwner, because init and onDestroy cast it.
 */
package com.ad.core.companion

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.obleno.obfuscated.companionclient.CompanionClient
import com.obleno.obfuscated.companion.AdWebView
import com.obleno.obfuscated.companion.CompanionWebClient
import com.obleno.obfuscated.logging.Logger
import com.obleno.obfuscated.macros.dpToPx

class AdCompanionView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver, AdCompanionModelInterface.Listener {
    /**
     * In the code shown, a click calls shouldOverrideClickThrough and then willLeaveApplication,
     * and clearContent calls didEndDisplay.
     */
    interface Listener {
        /**
         * Called right before the user leaves the application to open the click-through URL.
         *
         * @param adCompanionView The companion view that the user was interacting with.
         */
          fun willLeaveApplication(adCompanionView: AdCompanionView)

        /**
         * Called by **AdCompanionView** to check if it should open the click-through URL or let the
         * application handle it instead.
         *
         * @param adCompanionView The companion view that was clicked.
         * @param url             The click-through URL to be opened or handled.
         * @return true to never open the URL and let your application handle it instead.
         */
          fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, url: Uri): Boolean

        /**
         * Called before the companion ad is loaded.
         *
         * @param adCompanionView The companion view that is about to load a companion ad.
         */
          fun willLoadAd(adCompanionView: AdCompanionView)

        /**
         * Called after the companion ad has been displayed.
         *
         * @param adCompanionView The companion view that has reported the display.
         */
          fun didDisplayAd(adCompanionView: AdCompanionView)

        /**
         * Called when it was not possible to display the companion ad.
         *
         * @param adCompanionView The companion view that has reported the failure.
         * @param error           The reported error.
         */
          fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error)

        /**
         * Called when the displayed content is about to be removed from the view.
         *
         * @param adCompanionView the companion view expected to remove the displayed content.
         */
          fun didEndDisplay(adCompanionView: AdCompanionView)

    }
    /**
     * Every callback is skipped while this is null, and a click-through then always opens
     * externally.
     */
    var listener: Listener? = null

    /**
     * Size of the companion from onUpdate, passed through dpToPx. If null or not positive, the web
     * views fill the view.
     */
    internal var contentWidth: Int? = null
    internal var contentHeight: Int? = null

    /**
     * Taken from a class-wide counter in init, so the first view gets 1, the next 2, and so on. It
     * is also passed to the companion client.
     */
    val companionId: Int
    internal var isRegistered = false
    /**
     * Starts true, so the view never registers until ON_RESUME clears it.
     */
    internal var isPaused = true
    /**
     * Gates updateRegistration entirely. It is false until onInitializationFinished and is reset
     * by reconnect.
     */
    internal var ipcInitializationDone = false
    /**
     * Only when this is true does clearContent call didEndDisplay. It is then reset so the
     * callback fires once per display.
     */
    internal var viewHasContent = false

    internal val companionClient: AdCompanionModelInterface
    internal val webClientListener: CompanionWebClient.CompanionWebCallback = WebClientCallback()

    /** The callback CompanionWebClient relays page events through, to the view that owns it. */
    inner class WebClientCallback : CompanionWebClient.CompanionWebCallback {
        // Gives the callback access to the owning view, since both web clients share this one
        // instance.
        val companionView: AdCompanionView get() = this@AdCompanionView
    }
    /**
     * Added after both web views, so it sits on top in z-order and receives taps when visible.
     * Only loadUrl makes it visible.
     */
    internal val clickThroughHelperView = View(context)
    /**
     * One shared MATCH_PARENT instance, reused by init and clearContent to reset all three
     * children.
     */
    private val frameLayoutParams: LayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT)

    internal val frontWebView: AdWebView
    internal val backWebView: AdWebView
    /**
     * The web view currently meant to be shown. Loads always target the other one.
     */
    private var currentWebView: WebView

    // Registers with the companion client only while the view is shown, sized and not paused.
     fun updateRegistration() {
        // Before initialization, the call changes nothing, not even unregistering.
        if (ipcInitializationDone) {
            if (isShown && alpha > 0 && width > 0 && height > 0
                    && !isPaused) {
                // Runs on every eligible call, even when already registered, so each
                // layout-related change re-requests data.
                companionClient.checkForNewData()
                if (!isRegistered) {
                    isRegistered = true
                    companionClient.register()
                }
            } else {
                if (isRegistered) {
                    isRegistered = false
                    companionClient.unregister()
                }
            }
        }
    }

    /**
     * Sizes the children from contentWidth/contentHeight. If those are null or not positive, the
     * children keep MATCH_PARENT.
     */
    private  fun updateWebViewLayoutParams(viewWidth: Int, viewHeight: Int) {
        Logger.debug(
                "AdCompanionView",
                "setWebViewLayoutParams: contentWidth = " + contentWidth
                        + ", contentHeight = " + contentHeight)
        val oldFrontWebViewLayoutParams = frontWebView.layoutParams
        var newLayoutParams = frameLayoutParams
        if (contentWidth != null && contentHeight != null) {
            var contentWidthSaved = contentWidth ?: return
            var contentHeightSaved = contentHeight ?: return
            if (contentWidthSaved > 0 && contentHeightSaved > 0) {
                val contentWidthPx = dpToPx(context, contentWidthSaved)
                val contentHeightPx = dpToPx(context, contentHeightSaved)
                Logger.debug(
                        "AdCompanionView",
                        "setWebViewLayoutParams: viewWidth = " + viewWidth + ", viewHeight = " + viewHeight)
                Logger.debug(
                        "AdCompanionView",
                        "setWebViewLayoutParams: contentWidthPx = " + contentWidthPx + ", contentHeightPx = " + contentHeightPx)
                // If the pixel size fits, the content is centred at that size. Otherwise the else
                // branch scales it to fit.
                if (contentWidthPx <= viewWidth && contentHeightPx <= viewHeight) {
                    newLayoutParams = LayoutParams(
                            contentWidthPx,
                            contentHeightPx,
                            Gravity.CENTER)
                } else {
                    // Ratios use the unconverted content size. For a 300x250 view and 600x100
                    // content, ratiox 0.5 and ratioy 2.5 give ratio 0.5, so the result is 300x50.
                    val ratiox = viewWidth / contentWidthSaved.toDouble()
                    val ratioy = viewHeight / contentHeightSaved.toDouble()
                    val ratio = Math.min(ratiox, ratioy)
                    // Adding 0.5 before toInt rounds to the nearest pixel instead of truncating.
                    val scaledContentWidthPx = (contentWidthSaved * ratio + 0.5).toInt()
                    val scaledContentHeightPx = (contentHeightSaved * ratio + 0.5).toInt()
                    Logger.debug(
                            "AdCompanionView",
                            "setWebViewLayoutParams: scaledContentWidthPx = " + scaledContentWidthPx + ", scaledContentHeightPx = " + scaledContentHeightPx)
                    newLayoutParams = LayoutParams(
                            scaledContentWidthPx,
                            scaledContentHeightPx,
                            Gravity.CENTER)
                }
            }
        }
        // Compares only width and height with the front web view. Equal sizes skip reassignment,
        // so repeated onLayout calls don't keep requesting layout.
        if (newLayoutParams.width != oldFrontWebViewLayoutParams.width
                || newLayoutParams.height != oldFrontWebViewLayoutParams.height) {
            clickThroughHelperView.layoutParams = newLayoutParams
            frontWebView.layoutParams = newLayoutParams
            backWebView.layoutParams = newLayoutParams
            // This method is reached from onLayout, so the requestLayout calls are posted to run
            // after the current pass.
            Handler(Looper.getMainLooper()).postDelayed({
                clickThroughHelperView.requestLayout()
                frontWebView.requestLayout()
                backWebView.requestLayout()
            }, 0)
        }
    }

    /**
     * Click tracking URLs fire first, even if the listener then takes over the URL.
     */
    internal fun handleClickThroughExternalBrowser(url: Uri) {
        companionClient.fireCompanionClickTrackingUrls()
        var shouldOpenURLExternally = true
        if (listener != null) {
            shouldOpenURLExternally = !listener!!.shouldOverrideClickThrough(this@AdCompanionView, url)
        }
        if (shouldOpenURLExternally) {
            if (listener != null) {
                listener!!.willLeaveApplication(this@AdCompanionView)
            }
            val intent = Intent(Intent.ACTION_VIEW, url)
            // Needed because startActivity is called on a Context that may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    // Brings the web view that received the latest content to the front.
    internal fun showNext() {
        if (currentWebView == frontWebView) {
            backWebView.visibility = VISIBLE
            frontWebView.visibility = GONE
            currentWebView = backWebView
        } else {
            frontWebView.visibility = VISIBLE
            backWebView.visibility = GONE
            currentWebView = frontWebView
        }
    }

     /**
      * Removes all children, so the next onUpdate with a resource adds them again. It also resets
      * the sizes to null and the layout params to full size.
      */
     fun clearContent() {
        if (viewHasContent) {
            if (listener != null) {
                listener!!.didEndDisplay(this@AdCompanionView)
            }
            viewHasContent = false
        }
        removeAllViews()
        frontWebView.visibility = GONE
        backWebView.visibility = GONE
        clickThroughHelperView.layoutParams = frameLayoutParams
        frontWebView.layoutParams = frameLayoutParams
        backWebView.layoutParams = frameLayoutParams
        contentWidth = null
        contentHeight = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
     fun lifecycleOnDestroy() {
        // Stops lifecycle callbacks and releases the client. After this the view no longer
        // registers.
        val context = getContext() as LifecycleOwner
        context.lifecycle.removeObserver(this)
        companionClient.cleanup()
    }

    internal fun loadHtmlData(htmlData: String) {
        // Writes into the hidden buffer so the visible content stays until showNext swaps them.
        if (currentWebView == frontWebView) {
            backWebView.loadDataWithBaseURL(null, htmlData, "text/html; charset=UTF-8;", null,
                    null)
        } else {
            frontWebView.loadDataWithBaseURL(null, htmlData, "text/html; charset=UTF-8;", null,
                    null)
        }
    }

    internal fun loadIFrame(iFrameData: String) {
        // An IFrameResource is a URL: it is framed to fill the view, not shown as text.
        val iFrameHtml = "<iframe src=\"$iFrameData\" style=\"border:0;width:100vw;height:100vh\" scrolling=\"no\"></iframe>"
        if (currentWebView == frontWebView) {
            backWebView.loadDataWithBaseURL(null, iFrameHtml, "text/html; charset=UTF-8;",
                    null, null)
        } else {
            frontWebView.loadDataWithBaseURL(null, iFrameHtml, "text/html; charset=UTF-8;",
                    null, null)
        }
    }

    /**
     * Static resources are loaded as a URL and get the tap overlay. HTML and iframe content leave
     * it GONE, from onUpdate.
     */
    internal fun loadUrl(urlString: String) {
        clickThroughHelperView.visibility = View.VISIBLE
        if (currentWebView == frontWebView) {
            backWebView.loadUrl(urlString)
        } else {
            frontWebView.loadUrl(urlString)
        }
    }

     override fun onInitializationFinished(compId: Int) {
        ipcInitializationDone = true
        // Each initialization comes from a fresh service-side model, which must be registered again.
        isRegistered = false
        updateRegistration()
    }

     public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Uses the view's own width and height, and sets child params before super lays the
        // children out.
        updateWebViewLayoutParams(right - left, bottom - top)
        super.onLayout(changed, left, top, right, bottom)
    }

     /**
      * Alpha is one of the registration conditions, so it is re-checked after every change.
      */
     public override fun onSetAlpha(alpha: Int): Boolean {
        val result = super.onSetAlpha(alpha)
        updateRegistration()
        return result
    }

     /**
      * A size of zero on either side unregisters, and a positive size can register.
      */
     public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateRegistration()
    }

     /**
      * When shouldUpdate is false, nothing changes. Otherwise a null resource or type clears the
      * view, and a non-null pair loads the new content.
      */
     override fun onUpdate(compId: Int, shouldUpdate: Boolean, companionResource: String?,
                                     companionResourceType: CompanionResourceType?, companionClkThrough: String?,
                                     companionWidth: Int?, companionHeight: Int?) {
        Logger.debug("AdCompanionView", "onUpdate: companionResourceType = $companionResourceType")
        if (shouldUpdate) {
            // Replaced on each update, so taps use the latest click-through. A null or blank value
            // after trim makes the tap do nothing.
            clickThroughHelperView.setOnClickListener {
                val clk = companionClkThrough?.trim()
                if (clk?.isEmpty() == false) {
                    val url = Uri.parse(clk)
                    handleClickThroughExternalBrowser(url)
                }
            }
            if (companionResource != null && companionResourceType != null) {
                // Set before updateWebViewLayoutParams below so the new size is applied at once,
                // not only at the next layout.
                contentWidth = companionWidth
                contentHeight = companionHeight
                // Children are added only when absent: on the first update, or after clearContent
                // removed them.
                if (childCount == 0) {
                    addView(frontWebView)
                    addView(backWebView)
                    addView(clickThroughHelperView)
                }
                clickThroughHelperView.visibility = GONE
                updateWebViewLayoutParams(this@AdCompanionView.width, this@AdCompanionView.height)
                when (companionResourceType) {
                    CompanionResourceType.STATIC -> loadUrl(companionResource)
                    CompanionResourceType.HTML -> loadHtmlData(companionResource)
                    CompanionResourceType.IFRAME -> loadIFrame(companionResource)
                    else -> {
                    }
                }
            } else {
                clearContent()
            }
        }
    }

     /**
      * Marks initialization as pending and restarts the client. Registration resumes when
      * onInitializationFinished arrives again.
      */
     fun reconnect() {
        ipcInitializationDone = false
        updateRegistration()
        companionClient.cleanup()
        companionClient.initialize()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
     fun registerViewOnLifecycleEvent() {
        isPaused = false
        // Registration is re-checked on a later main-loop message, not inside the resume callback.
        Handler(Looper.getMainLooper()).postDelayed({ updateRegistration() }, 0)
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
     fun unregisterViewOnLifecycleEvent() {
        // Pausing unregisters at once, because isPaused fails the condition in updateRegistration.
        isPaused = true
        updateRegistration()
    }

     /**
      * Also runs when an ancestor changes visibility, since isShown depends on the whole view
      * hierarchy.
      */
     public override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateRegistration()
    }

    companion object {
        private var nextCompanionId = 0
    }

    /**
     * Each web view gets its own CompanionWebClient, but both share webClientListener. Both start
     * GONE and transparent over the view's background.
     */
    init {
        var attrsContainsBackground = false
        nextCompanionId++
        companionId = nextCompanionId

        companionClient = CompanionClient(context.applicationContext, companionId)
        companionClient.setListener(this)
        var cwebViewClient: CompanionWebClient = CompanionWebClient()
        cwebViewClient.callback = webClientListener
        frontWebView = AdWebView(context, cwebViewClient)
        cwebViewClient = CompanionWebClient()
        cwebViewClient.callback = webClientListener
        backWebView = AdWebView(context, cwebViewClient)
        clickThroughHelperView.layoutParams = frameLayoutParams
        frontWebView.layoutParams = frameLayoutParams
        backWebView.layoutParams = frameLayoutParams
        backWebView.visibility = GONE
        frontWebView.visibility = GONE

        frontWebView.setBackgroundColor(Color.TRANSPARENT)
        backWebView.setBackgroundColor(Color.TRANSPARENT)
        // Starting with backWebView as current makes the first load go to frontWebView.
        currentWebView = backWebView

        // Set default background color if not otherwise specified.
        attrs?.let {
            for (i in 0 until it.attributeCount) {
                // The match is exact and case-sensitive on the attribute name, whatever its
                // namespace.
                if (it.getAttributeName(i).equals("background", ignoreCase = false)) {
                    attrsContainsBackground = true
                    break
                }
            }
        }

        if (!attrsContainsBackground) {
            // Calls super directly, so the default white background is set during construction.
            super.setBackgroundColor(Color.WHITE)
        }
        // Initialization starts last, after the listener and both web views are ready to receive
        // onInitializationFinished and onUpdate.
        companionClient.initialize()
        (getContext() as LifecycleOwner).lifecycle.addObserver(this)
    }
}
