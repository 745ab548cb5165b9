/*
 * Shows companion content in a WebView set up for JavaScript, DOM storage, fit-to-width zoom, no
 * scroll bars and no file or content access, with navigation events going to the given
 * CompanionWebClient. HTML loaded through loadDataWithBaseURL is always passed through
 * HtmlHelper.wrapHtml first. loadUrl never navigates to the URL. It builds an image page from the
 * URL and loads that page as data.
 */
package com.obleno.obfuscated.companion

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Thin WebView subclass used by [AdCompanionView] to display companion
 * resources.
 */
class AdWebView(context: Context, webClient: CompanionWebClient) : WebView(context) {

    init {
        // set web view client used to intercept url loading events
        webViewClient = webClient

        // Script is needed by the page and by the HTMLOUT bridge registered below, while the file
        // and content flags keep the page from reading local files and content providers.
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        webChromeClient = WebChromeClient()
        settings.domStorageEnabled = true

        settings.defaultTextEncodingName = "UTF-8"

        setPadding(0, 0, 0, 0)
        // A minimal initial scale, overview mode and a wide viewport together let the page zoom
        // out to fit the view's width.
        setInitialScale(1)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true

        settings.setAppCacheEnabled(false)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false

        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

        // Compatibility mode lets a secure page still load some insecure subresources, such as
        // images.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        addJavascriptInterface(HtmlOutputBridge(), "HTMLOUT")
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        // All HTML is wrapped by HtmlHelper.wrapHtml before loading, including direct callers of
        // this method.
        super.loadDataWithBaseURL(baseUrl, HtmlHelper.wrapHtml(data), mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        println("url = $url")
        val rawImageResult = HtmlHelper.buildImagePage(url)
        // Calls super directly, so the built page is not wrapped a second time by the override
        // above. Using the image URL as the base URL makes relative references resolve against it.
        super.loadDataWithBaseURL(url, rawImageResult, "text/html; charset=UTF-8;", null, null)
    }

    inner class HtmlOutputBridge {
        /**
         * Only methods with this annotation can be called from page JavaScript, through the object
         * named HTMLOUT.
         */
        @JavascriptInterface
        fun processHTML(html: String) {
        }
    }
}
