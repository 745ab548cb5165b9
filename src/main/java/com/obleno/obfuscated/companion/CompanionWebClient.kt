/*
 * Turns WebView page events into companion view callbacks. A page start reports willLoadAd. A
 * finished page reports display, marks the view as having content, fires creative-view tracking
 * and advances to the next view. A main-frame error reports the failure both to the model and to
 * the listener. Every navigation is intercepted, handed to the view's external-browser handler and
 * cancelled. pageFinished and skipNextNavigation track whether a load is in progress, so that the
 * finish of an aborted load is swallowed. callback must be an AdCompanionView.WebClientCallback,
 * or the casts throw.
 */
package com.obleno.obfuscated.companion

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ad.core.companion.AdCompanionView

class CompanionWebClient : WebViewClient() {

    @JvmField var callback: CompanionWebCallback? = null
    /**
     * Starts true so that a click before any load does not arm skipNextNavigation.
     */
    var pageFinished: Boolean = true
    /**
     * Set when a navigation is intercepted while a page is still loading. The next onPageFinished,
     * which belongs to the aborted load, then reports no display and fires no tracking. A page that
     * starts loading clears it.
     */
    var skipNextNavigation: Boolean = false

    interface CompanionWebCallback

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageFinished = false
        skipNextNavigation = false
        val webCallback = callback
        if (webCallback != null) {
            // Any callback that is not an AdCompanionView.WebClientCallback makes this cast throw.
            val companionView = (webCallback as AdCompanionView.WebClientCallback).companionView
            companionView.listener?.willLoadAd(companionView)
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (skipNextNavigation) {
            skipNextNavigation = false
        } else {
            pageFinished = true
            val webCallback = callback
            if (webCallback != null) {
                val companionView = (webCallback as AdCompanionView.WebClientCallback).companionView
                companionView.listener?.didDisplayAd(companionView)
                companionView.viewHasContent = true
                // Tracking goes through the model, which fires only once per started ad.
                companionView.companionClient.fireCreatedViewTrackingUrls()
                companionView.showNext()
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        val webCallback = callback
        // Only the page itself failing fails the companion, not one of its images or scripts.
        if (webCallback != null && request?.isForMainFrame == true) {
            val companionView = (webCallback as AdCompanionView.WebClientCallback).companionView
            // Subresource failures never reach this point, so the page can still finish and be
            // shown.
            companionView.companionClient.onContentFailedToLoad(
                error?.errorCode,
                error?.description.toString()
            )
            companionView.listener?.didFailToDisplayAd(
                companionView,
                Error(error?.description.toString())
            )
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A click during loading arms the skip flag, so the aborted load's finish is ignored.
        // After a finished page, only pageFinished is cleared, and it stays false until the next
        // page completes.
        if (!pageFinished) skipNextNavigation = true
        pageFinished = false
        val webCallback = callback
        if (webCallback != null) {
            val url = request.url
            val companionView = (webCallback as AdCompanionView.WebClientCallback).companionView
            companionView.handleClickThroughExternalBrowser(url)
        }
        // Returning true cancels the WebView's own navigation, so the companion page stays in
        // place.
        return true
    }

    /**
     * Older platform versions call this String overload instead. It follows the same flag rules,
     * and a null url is only swallowed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (!pageFinished) skipNextNavigation = true
        pageFinished = false
        if (url != null) {
            val webCallback = callback
            if (webCallback != null) {
                val uri = Uri.parse(url)
                val companionView = (webCallback as AdCompanionView.WebClientCallback).companionView
                companionView.handleClickThroughExternalBrowser(uri)
            }
        }
        return true
    }
}
