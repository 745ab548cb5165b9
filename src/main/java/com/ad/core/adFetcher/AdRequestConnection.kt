/*
 * Fetches a VAST ad response, follows its wrapper chain into a tree of AdTreeNode objects, then
 * flattens that tree into ad data and per-ad error URLs for a handler. requestAds sends a request
 * analytics event and gets the advertising ID in an IO coroutine. performRequest then checks the
 * host against an allow list, builds a root node and starts fetchVastChain, which enqueues one
 * request per node on the RequestManager and recurses into every ad it parses. A Phaser counts
 * requests in flight, and its single advance runs fetchAds on the main thread. fetchAds builds the
 * handler's result and pings wrapper error URLs for failed branches, while reportRequestError
 * turns SDK errors into analytics events.
 */
package com.ad.core.adFetcher

import com.ad.core.adBaseManager.internal.AdDataImpl
import com.ad.core.adFetcher.model.Ad
import com.ad.core.adFetcher.model.VastContainer
import com.ad.core.adFetcher.model.Wrapper
import com.ad.core.adManager.AdManager
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.macro.VASTErrorCode
import com.ad.core.utils.ResultIO
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.adrequest.AdRequestCallback
import com.obleno.obfuscated.adrequest.AdRequestContext
import com.obleno.obfuscated.context.AdvertisingIdCallbackTask
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.manager.AdManagerImpl
import com.obleno.obfuscated.macros.replaceMacros
import com.obleno.obfuscated.macros.VastMacro
import com.obleno.obfuscated.modules2.AdData2
import com.obleno.obfuscated.request.RequestManager
import com.obleno.obfuscated.vast2.MacroContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.URL
import java.util.UUID
import java.util.concurrent.Phaser
import kotlin.concurrent.withLock
import kotlin.math.max

class AdRequestConnection(val adRequest: AdRequest) {
    /**
     * Elapsed milliseconds of whichever fetch callback finished last, so in a wrapper chain it is
     * not the total time; null until a response arrives, and added to analytics only when set.
     */
    private var responseTime: Long? = null
    var timeout = 3.0
        set(value) {
            // Floored at 3.0: setting 1.5 stores 3.0, while 10.0 stays 10.0. performRequest passes
            // this value to every request in the chain.
            field = max(value, 3.0)
        }

    /**
     * Every VAST request and every error-URL ping goes through this manager; cancelAll works on
     * its lock and request list.
     */
    internal var adFetcherManager = RequestManager()

    /**
     * performRequest accepts a host equal to an entry or ending in "." plus an entry, ignoring
     * case: "ads.adserver.example" passes, but "myadserver.example" fails because the dot is
     * required.
     */
    private val allowedHosts = listOf(
        "adserver.example",
        "radio.example",
        "media.example",
        "localhost",
    )


    companion object {
        // Response header read by updateXpaidHeader, whose first value becomes
        // SdkContext.sessionId.
        const val XPAID_HEADER_KEY = "aw_0_awz.xpaid"

        /**
         * Copy a macro context with blocked categories added if not null, and remove duplicates.
         * Blocked categories are computed per branch of the ad tree, so each branch gets its own copy.
         */
        fun copyWithBlockedCategories(macroContext: MacroContext, wrapper: Wrapper?): MacroContext {
            // A serialize/deserialize round trip gives a deep copy, so extending one branch's
            // blocked list never changes the parent's or a sibling's context.
            val byteArrayOutputStream = ByteArrayOutputStream()

            ObjectOutputStream(byteArrayOutputStream).use {
                it.writeObject(macroContext)
            }

            // A deserialized object that is not Serializable becomes null here and leads to the
            // early return below.
            val copiedContext = ObjectInputStream(ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
                .use {
                    it.readObject() as? Serializable
                } as MacroContext?

            val blockedCategories = wrapper?.blockedAdCategories

            // Without a wrapper or blocked categories the original object is returned, not a copy,
            // so such children share their parent's context.
            if (copiedContext == null || wrapper == null || blockedCategories == null) {
                return macroContext
            }

            // Existing entries come first, then each comma-split, trimmed, non-empty value, then
            // duplicates are dropped: ["IAB1"] plus values "IAB2, IAB1,," and null gives ["IAB1",
            // "IAB2"].
            copiedContext.blockedAdCategories =
                mutableListOf<String>()
                    .apply {
                        copiedContext.blockedAdCategories?.let { this.addAll(it) }
                        this.addAll(
                            blockedCategories.mapNotNull {
                                it.value?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                            }
                                .flatten()
                        )
                    }
                    .distinct()

            return copiedContext
        }
    }

    /**
     * One node per VAST document or ad: the root stands for the initial request, and each child
     * holds one ad parsed from its parent's response.
     */
    class AdTreeNode {
        /**
         * Both fields are var, so an AdNodePayload can later hold errors as well, when its
         * wrapper's response lists error URLs.
         */
        sealed class NodePayload(
            var ad: Ad?,
            var errors: List<String>?
        ) {
            class AdNodePayload(ad: Ad) : NodePayload(ad, null)
            class ErrorNodePayload(errors: List<String>) : NodePayload(null, errors)
        }

        /// The parent in the tree, null if root
        internal var parent: AdTreeNode? = null

        /// The payload of this node, contains either an Ad or a list of errors
        var payload: NodePayload? = null

        /// The Vast payload referenced by this node
        /// null if this node hasn't been requested yet
        internal var result: Pair<String, Map<String, List<String>>>? = null

        /// An optional error encountered while attempting to extract the result of this node
        internal var error: Error? = null

        /// Children, can be null or empty if node is a leaf
        internal var children: List<AdTreeNode>? = null

        /**
         * Only nodes whose children is null count as leaves; a node given an empty list (a
         * response with an empty ad list) adds nothing, so such a root has no leaves at all.
         */
        val leaves: List<AdTreeNode>
            get() {
                val leaves = mutableListOf<AdTreeNode>()

                val children = this.children
                if (children == null) {
                    leaves.add(this)
                } else {
                    for (child in children) {
                        leaves.addAll(child.leaves)
                    }
                }

                return leaves
            }

        /**
         * Pre-order: the node, then each child's subtree in list order. fetchAds relies on this
         * order to number ads and attach errors to them.
         */
        val allNodes: List<AdTreeNode>
            get() {
                val nodes = mutableListOf<AdTreeNode>()

                this.let {
                    nodes.add(it)
                }

                this.children?.let {
                    it.forEach { child ->
                        nodes.addAll(child.allNodes)
                    }
                }

                return nodes
            }
    }

    /**
     * Walks allNodes in order. adIndex counts ads emitted so far, so error URLs are filed under
     * adIndex + 1, the index the next ad will get. A root with errors and two inline children
     * files its errors under 0 and emits ads 0 and 1; a failed wrapper seen after ad 0 files under
     * 1.
     */
    internal fun fetchAds(
        root: AdTreeNode,
        responseHandler: (List<AdData2>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit
    ) {
        var adIndex = -1
        val errors = mutableMapOf<Int, MutableList<String>>()

        val ads = root.allNodes.mapNotNull { node ->
            node.payload?.errors?.let { errorNodes ->
                if (errorNodes.isNotEmpty()) {
                    if (errors[adIndex + 1] == null) {
                        errors[adIndex + 1] = mutableListOf()
                    }
                    // Error URLs from responses are expanded with NO_VAST_RESPONSE_AFTER_WRAPPER
                    // as the error code.
                    val macroContext = createErrorMacroContext(VASTErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER)

                    errorNodes.map {
                        errors[adIndex + 1]?.add(it.replaceMacros(macroContext))
                    }
                }
            }
            (node.payload as? AdTreeNode.NodePayload.AdNodePayload)?.let { adNodePayload ->
                if (node.children == null && adNodePayload.ad?.inLine != null) {
                    // Ancestors run from the nearest parent up to the root.
                    val ancestors = mutableListOf<AdTreeNode>()
                    var currentParent = node.parent
                    while (currentParent != null) {
                        ancestors.add(currentParent)
                        currentParent = currentParent.parent
                    }

                    // Keeps only ancestors that carry an ad. The root is skipped, since its
                    // payload is null or an ErrorNodePayload, so the list runs from the innermost
                    // wrapper outward.
                    val ancestorsAd = ancestors.mapNotNull { ancestor ->
                        (ancestor.payload as? AdTreeNode.NodePayload.AdNodePayload)?.let {
                            it.ad
                        }
                    }
                    adNodePayload.ad?.let {
                        adIndex += 1
                        AdDataImpl(it.id, it, ancestorsAd)
                    }
                } else {
                    null
                }
            }
        }

        // For each failed leaf, the leaf and every ancestor up to the root have their wrapper
        // error URLs pinged with the leaf's VAST error code. A non-SDK error gives a null code. No
        // callback is passed, so results are ignored.
        root.leaves.map { leaf ->
            leaf.error?.let {
                val vastErrorCode = (it as? SDKError)?.sdkErrorCode?.vastErrorCode()
                val macroContext = createErrorMacroContext(vastErrorCode)

                val nodes = mutableListOf<AdTreeNode>()

                nodes.add(leaf)
                var parent = leaf.parent
                while (parent != null) {
                    nodes.add(parent)
                    parent = parent.parent
                }

                nodes.forEach { node ->
                    (node.payload as? AdTreeNode.NodePayload.AdNodePayload)?.ad?.wrapper?.errors?.map {
                        adFetcherManager.enqueue(it, macroContext, null)
                    }
                }
            }
        }

        // The handler always runs on Main. With no ads and no error URLs it gets the first leaf
        // error, or NO_ADS. Otherwise it gets the ads (possibly empty) and the error map, with a
        // null error.
        CoroutineScope(Dispatchers.Main).launch {
            if (ads.isEmpty() && errors.isEmpty()) {
                val errors = root.leaves.mapNotNull { it.error }

                // Return the first error that was raised
                responseHandler(
                    null,
                    null,
                    errors.firstOrNull() ?: SDKError.buildSdkError(SDKError.SDKErrorCode.NO_ADS),
                    root.result
                )
            } else {
                responseHandler(ads, errors, null, root.result)
            }
        }
    }

    /**
     * adFetcherManager's requests are cancelled and cleared while holding its lock.
     */
    fun cancelAll() {
        adFetcherManager.run {
            this.lock.withLock {
                this.requests.forEach {
                    it.cancel()
                }

                this.requests.clear()
            }
        }
    }

    /**
     * Each call makes a fresh transaction ID. The request-ads event is dispatched before any
     * network work starts.
     */
    fun requestAds(
        responseHandler: (AdManager?, Error?) -> Unit
    ) {
        val macroContext = MacroContext(
            transactionId = UUID.randomUUID().toString()
        )
        val analyticsData = buildMap<String, Any> {
            putAll(
                AnalyticsEvent.buildParams(null, null, macroContext)
            )

            put("adsLifecycleId", this@AdRequestConnection.adRequest.analyticsLifecycle.id)
        }

        AnalyticsEvent(
            "request-ads",
            "ADRET",
            AnalyticsCollector.Level.INFO,
            analyticsData,
            this.adRequest.analyticsLifecycle.customData?.params
        ).run {
            SdkContext.analyticsDispatcher?.dispatch(this)
        }

        CoroutineScope(Dispatchers.IO).launch { AdvertisingIdCallbackTask { advertisingId, limitAdTracking ->
            macroContext.ifa = advertisingId
            macroContext.limitAdTracking = limitAdTracking

            performRequest(
                macroContext,
                // AdRequestCallback builds the AdManager from the ads, the error map and this
                // macro context, reports it and attaches the modules before the handler runs.
                responseHandler = AdRequestCallback(AdRequestContext(macroContext, this@AdRequestConnection) { manager, error ->
                    // The error is reported before the caller's handler runs.
                    if (manager == null) this@AdRequestConnection.reportRequestError(error, macroContext)
                    responseHandler(manager, error)
                })
            )
        }.run() }
    }

    /**
     * Handles one node. The root (null payload) fetches adRequest.uri and fails with BAD_URL; a
     * wrapper fetches its vastAdTagUri and fails with BAD_VAST_WRAPPER_URL; an inline ad returns
     * at once. Every early return sets node.error, or nothing, before registering with the phaser,
     * so it never delays completion.
     */
    internal fun fetchVastChain(
        node: AdTreeNode,
        timeout: Double,
        defaultPhaser: Phaser,
        macroContext: MacroContext
    ) {
        var vastAdTagUri: String? = null
        var errorType = SDKError.SDKErrorCode.BAD_VAST_WRAPPER_URL

        when (val payload = node.payload) {
            is AdTreeNode.NodePayload.AdNodePayload -> {
                val wrapper = payload.ad?.wrapper

                if (wrapper != null) {
                    vastAdTagUri = wrapper.vastAdTagUri

                    // A parent wrapper that sets followAdditionalWrappers to false forbids this
                    // node's wrapper.
                    if ((node.parent?.payload as? AdTreeNode.NodePayload.AdNodePayload)
                            ?.ad?.wrapper?.followAdditionalWrappers == false
                    ) {
                        node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.WRAPPER_NOT_ALLOWED)
                        return
                    }

                    // Counts ancestors below the root. Root depth is 0: a node at depth 6 counts
                    // its parents at depths 5 to 1, giving 5, so five wrappers are fetched and the
                    // sixth is refused.
                    var currentNode = node.parent
                    var wrappersCount = 0
                    while (currentNode?.parent != null) {
                        // Don't allow fetching 6 wrappers
                        wrappersCount += 1
                        currentNode = currentNode.parent
                    }

                    // 6 because node is not taken in account.
                    // That means node will correspond to the 6th wrapper.
                    if (wrappersCount == 5) {
                        node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.WRAPPER_LIMIT)
                        return
                    }
                }

                // An ad with an inline part is never fetched, even after the wrapper checks above
                // pass.
                if (payload.ad?.inLine != null) {
                    // This is an Inline -> no need to fetch something.
                    return
                }
            }
            else -> Unit
        }

        if (vastAdTagUri == null) {
            // A null uri becomes the text "null", which URL rejects, so the node gets BAD_URL.
            vastAdTagUri = adRequest.uri.toString()
            errorType = SDKError.SDKErrorCode.BAD_URL
        }

        try {
            // Only checks the syntax; the URL object is discarded.
            URL(vastAdTagUri)
        } catch (e: Exception) {
            node.error = SDKError.buildSdkError(errorType)
            return
        }

        // Player state is read fresh for each request, then merged with the branch context before
        // macros are expanded.
        val contextMacros = MacroContext(
            contentPlayHead = SdkContext.integratorContext?.contentPlayer?.currentTime,
            mediaPlayHead = SdkContext.integratorContext?.contentPlayer?.currentTime,
            adCount = 1,
            adType = SdkContext.integratorContext?.adType,
            clientUA = VastMacro.userAgent(SdkContext.integratorContext?.contentPlayer),
            playerCapabilities = SdkContext.integratorContext?.contentPlayer?.playerCapabilities
        )

        contextMacros.merge(macroContext)

        val requestUrl = vastAdTagUri.replaceMacros(contextMacros)

        // Registers before enqueueing. A parent's callback registers its children before its own
        // finally deregisters, so the party count cannot reach zero while any descendant is
        // pending.
        defaultPhaser.register()

        val startTime = System.currentTimeMillis()

        adFetcherManager.enqueue(
            requestUrl,
            timeout
        ) {
            this.responseTime = System.currentTimeMillis() - startTime

            try {
                // A failure is reported to analytics right away; fetchAds later pings the wrapper
                // error URLs for it.
                if (it is ResultIO.Failure) {
                    node.error = it.failure
                    this.reportRequestError(node.error, contextMacros)
                } else {
                    it.success?.first?.let { responseString ->
                        val vastContainer = VastContainer.Builder()
                            .vastXMLContentString(responseString)
                            .build()

                        // The raw response is kept before parsing, so root.result reaches the
                        // handler even on a parse error.
                        node.result = it.success

                        if (vastContainer == null) {
                            node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.PARSING_ERROR)
                        } else {
                            val errors = vastContainer.errorList
                            val ads = vastContainer.ads

                            // An existing ad payload keeps its ad and gains the errors. The root,
                            // which has no payload, gets an ErrorNodePayload.
                            if (errors != null) {
                                node.payload?.let { payload ->
                                    payload.errors = errors
                                } ?: run {
                                    node.payload = AdTreeNode.NodePayload.ErrorNodePayload(errors)
                                }
                            }
                            if (ads != null) {
                                // An empty ad list still sets children to an empty list, so the
                                // node stops being a leaf.
                                node.children = ads.map { ad ->
                                    AdTreeNode().also {
                                        it.parent = node
                                        it.payload = AdTreeNode.NodePayload.AdNodePayload(ad)
                                    }
                                }
                                this.updateXpaidHeader(node.children, node.result)
                                node.children?.forEach { child ->
                                    val childWrapper = child.payload?.ad?.wrapper
                                    // Copy with added blocked categories for the ad tree branch
                                    val childMacroContext = copyWithBlockedCategories(
                                        macroContext,
                                        childWrapper
                                    )
                                    // Children get the branch context, not contextMacros, so
                                    // player values are read again for each request.
                                    this.fetchVastChain(child, timeout, defaultPhaser, childMacroContext)
                                }
                            }

                            // A response with only errors is not an error; one with neither errors
                            // nor ads is.
                            if (errors == null && ads == null) {
                                node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST)
                            }
                        }
                    } ?: run {
                        node.error = SDKError.buildSdkError(SDKError.SDKErrorCode.BAD_DATA_FROM_REMOTE)
                    }
                }
            } finally {
                // Always deregisters, even when parsing throws. The last deregistration advances
                // the phaser and runs onComplete.
                defaultPhaser.arriveAndDeregister()
            }
        }
    }

    /**
     * The session ID changes only when the header has a value and at least one direct child is
     * inline: a response holding only wrappers keeps the old ID. Any exception leaves it
     * unchanged.
     */
    private fun updateXpaidHeader(nodes: List<AdTreeNode>?, result: Pair<String, Map<String, List<String>>>?) {
        try {
            val xpaidValues = result?.second?.get(XPAID_HEADER_KEY)

            if (xpaidValues != null && xpaidValues.isNotEmpty() == true) {
                // We only set the session ID if we get an actual Ad
                val onlyAdNodes = nodes?.filter {
                    it.payload?.ad?.inLine != null
                }

                if (onlyAdNodes?.isNotEmpty() == true) {
                    SdkContext.sessionId = xpaidValues[0]
                    println("Setting new xpaid header: ${SdkContext.sessionId}")
                }
            }
        } catch (_: Exception) {
            // Keep the current session ID on exception
        }
    }

    /**
     * Only the error code is set; the result is used to expand error-URL macros.
     */
    private fun createErrorMacroContext(vastErrorCode: VASTErrorCode?): MacroContext {
        val macroContext =
            MacroContext(
                errorCode = vastErrorCode
            )

        return macroContext
    }

    /**
     * Includes responseTime only once a fetch has finished.
     */
    internal fun reportManagerCreated(manager: AdManagerImpl) {
        val analyticsData = buildMap<String, Any> {
            putAll(
                AnalyticsEvent.buildParams(manager, null, null)
            )

            responseTime?.let { put("responseTime", it) }
        }

        AnalyticsEvent(
            "ad-manager-created",
            "ADRET",
            AnalyticsCollector.Level.INFO,
            analyticsData,
            this.adRequest.analyticsLifecycle.customData?.params
        ).run {
            SdkContext.analyticsDispatcher?.dispatch(this)
        }
    }

    /**
     * Skips the request-ads event and the advertising-ID lookup. It passes only the response body,
     * and either the ads with their error map or the error, never both.
     */
    internal fun requestAdsList(
        macroContext: MacroContext,
        responseHandler: (List<AdData2>?, Map<Int, List<String>>?, Error?, String?) -> Unit
    ) {
        performRequest(macroContext) { ads, errors, error, result ->
            if (ads != null) {
                responseHandler(ads, errors, null, result?.first)
            } else {
                responseHandler(null, null, error, result?.first)
            }
        }
    }

    /**
     * When the uri or its host is null the allow-list check is skipped and fetching proceeds.
     */
    private fun performRequest(
        macroContext: MacroContext,
        responseHandler: (List<AdData2>?, Map<Int, List<String>>?, Error?, Pair<String, Map<String, List<String>>>?) -> Unit
    ) {
        val uri = this.adRequest.uri
        uri?.let { uri ->
            val host = uri.host

            host?.let { uriHost ->
                if (!allowedHosts.any {
                        uriHost.equals(it, ignoreCase = true) || uriHost.endsWith(".$it", ignoreCase = true)
                    }
                ) {
                    println("request uri = $uriHost")
                    val error = SDKError.buildSdkError(SDKError.SDKErrorCode.UNSUPPORTED_HOST)
                    this.reportRequestError(error, macroContext)
                    // On a rejected host the handler runs on the calling thread, not on Main as in
                    // fetchAds.
                    responseHandler(null, null, error, null)

                    return
                }
            }
        }

        val rootNode = AdTreeNode()

        // Returning true makes onAdvance terminate the phaser, so completion fires at most once
        // per request.
        val onComplete: () -> Boolean = {
            CoroutineScope(Dispatchers.Main).launch {
                fetchAds(rootNode, responseHandler)
            }

            true
        }

        // Starts with zero parties; fetchVastChain adds one per request in flight.
        val phaser = object : Phaser() {
            override fun onAdvance(phase: Int, registeredParties: Int): Boolean {
                // Only happens once
                return onComplete()
            }
        }

        this.fetchVastChain(rootNode, this.timeout, phaser, macroContext)

        // If all the responses were fetched already, advance automatically
        if (phaser.registeredParties == 0 && phaser.phase == 0) {
            onComplete()
        }
    }

    /**
     * Non-SDK errors are not reported. NO_ADS_OR_ERRORS_IN_VAST and NO_ADS map to no-ad-manager,
     * REQUEST_CANCELED maps to an INFO event without error code or timing, and any other code maps
     * to request-ads-error.
     */
    private fun reportRequestError(
        error: Error?,
        macroContext: MacroContext?
    ) {
        (error as? SDKError)?.let { sdkError ->
            val analyticsEvent = when (sdkError.sdkErrorCode) {
                SDKError.SDKErrorCode.NO_ADS_OR_ERRORS_IN_VAST,
                SDKError.SDKErrorCode.NO_ADS -> {
                    val analyticsData = buildMap<String, Any> {
                        putAll(
                            AnalyticsEvent.buildParams(null, null, macroContext)
                        )

                        put("adsLifecycleId", this@AdRequestConnection.adRequest.analyticsLifecycle.id)
                        put("error", sdkError.sdkErrorCode.rawValue.toString())
                        responseTime?.run { put("responseTime", this) }
                    }

                    AnalyticsEvent(
                        "no-ad-manager",
                        "ADRET",
                        AnalyticsCollector.Level.ERROR,
                        analyticsData,
                        this@AdRequestConnection.adRequest.analyticsLifecycle.customData?.params
                    )
                }
                SDKError.SDKErrorCode.REQUEST_CANCELED -> {
                    val analyticsData = buildMap<String, Any> {
                        putAll(
                            AnalyticsEvent.buildParams(null, null, macroContext)
                        )

                        put("adsLifecycleId", this@AdRequestConnection.adRequest.analyticsLifecycle.id)
                    }

                    AnalyticsEvent(
                        "cancel-request-ads",
                        "ADRET",
                        AnalyticsCollector.Level.INFO,
                        analyticsData,
                        this@AdRequestConnection.adRequest.analyticsLifecycle.customData?.params
                    )
                }
                else -> {
                    val analyticsData = buildMap<String, Any> {
                        putAll(
                            AnalyticsEvent.buildParams(null, null, macroContext)
                        )

                        put("adsLifecycleId", this@AdRequestConnection.adRequest.analyticsLifecycle.id)
                        put("error", sdkError.sdkErrorCode.rawValue.toString())
                        responseTime?.run { put("responseTime", this) }
                    }

                    AnalyticsEvent(
                        "request-ads-error",
                        "ADRET",
                        AnalyticsCollector.Level.ERROR,
                        analyticsData,
                        this@AdRequestConnection.adRequest.analyticsLifecycle.customData?.params
                    )
                }
            }

            // A null dispatcher drops the event.
            SdkContext.analyticsDispatcher?.dispatch(analyticsEvent)
        }
    }
}
