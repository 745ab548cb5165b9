/*
 * Keeps a size-capped on-disk media cache, and a download manager that fills it with ad assets
 * ahead of playback, one download at a time. The object's init builds the folder, database
 * provider and cache, then wires the download manager to them. State changes from the manager go
 * through one internal listener. That listener fans them out to per-URL and global weakly held
 * listeners and sends pre-cache analytics events. Players read through getCacheDataSourceFactory,
 * which shares the same cache. cleanup releases everything, and reinit rebuilds it in the same
 * folder.
 */
package com.ad.core.cache

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.SDKError
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.logging.Logger
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal object CacheManager {
    internal const val TAG = "CacheManager"
    /**
     * Shared by background downloads and player reads; null after cleanup until reinit builds a
     * new one.
     */
    private var cache: Cache? = null
    /**
     * Null after cleanup, so every caller reaches it through safe calls and silently does nothing
     * until reinit.
     */
    var downloadManager: DownloadManager? = null
    /**
     * Set once in init and not reset by cleanup, so reinit rebuilds the cache over the same folder
     * and keeps its stored data.
     */
    private lateinit var downloadDirectory: File
    private var databaseProvider: DatabaseProvider? = null
    /**
     * Keyed by the asset URL string. Weak references let a registration not keep a listener alive;
     * a cleared reference yields null from get(), and the safe call skips it.
     */
    private val listenersByUrl: MutableMap<String, CopyOnWriteArrayList<WeakReference<CacheManager.Listener>>> = mutableMapOf()
    private val globalListeners: CopyOnWriteArrayList<WeakReference<CacheManager.Listener>> = CopyOnWriteArrayList()
    /**
     * One array, shared by every request built in addDownload and attached to it as request data.
     */
    private val requestData = ByteArray(1024)
    /**
     * Holds false once a URL is queued and true after its first DOWNLOADING callback, and the
     * entry is removed on completion. A URL that reaches DOWNLOADING without a QUEUED entry finds
     * null, which is not false, so it fires no start event.
     */
    private val downloadStartedMap = mutableMapOf<String, Boolean>()

    /**
     * Exposes the live map itself, so changes made through it affect dispatch.
     */
    internal val listeners
        get() = listenersByUrl
    internal val globalListenerList
        get() = globalListeners

    interface Listener {
        fun onDownloadStarted(assetUri: String)
        fun onDownloadCompleted(assetUri: String)
        fun onDownloadFailed(assetUri: String, error: Error)
    }

    /**
     * Example trace for one URL: QUEUED stores false; the first DOWNLOADING callback flips it to
     * true and notifies; later progress callbacks at 10%, 50% and so on find true and stay silent;
     * COMPLETED drops the entry and notifies.
     */
    private val downloadListener: DownloadManager.Listener = object : DownloadManager.Listener {
        override fun onDownloadChanged(manager: DownloadManager, download: Download?, finalException: Exception?) {
            download?.let {
                // The inline let means this return leaves onDownloadChanged entirely, so a
                // download with no request URI notifies no one.
                val assetUri = it.request?.uri?.toString() ?: return

                when (it.state) {
                    Download.STATE_DOWNLOADING -> {
                        Logger.debug("STATE", "DOWNLOADING ---> uri:$assetUri, percentDownloaded: ${it.percentDownloaded}")
                        // The check-then-set keeps start listeners and the analytics event to once
                        // per queued download, even though DOWNLOADING is reported repeatedly with
                        // new progress.
                        if (downloadStartedMap[assetUri] == false) {
                            downloadStartedMap[assetUri] = true
                            listeners[assetUri]?.forEach {
                                it.get()?.onDownloadStarted(assetUri)
                            }
                            globalListenerList.forEach {
                                it.get()?.onDownloadStarted(assetUri)
                            }
                            trackDownloadStart(assetUri)
                        }
                    }

                    Download.STATE_COMPLETED -> {
                        Logger.debug("STATE", "COMPLETED ---> uri:$assetUri, percentDownloaded: ${it.percentDownloaded}")
                        // Removing the entry means a later download of the same URL must pass
                        // through QUEUED again before it can fire a start event.
                        downloadStartedMap.remove(assetUri)

                        listeners[assetUri]?.forEach {
                            it.get()?.onDownloadCompleted(assetUri)
                        }
                        globalListenerList.forEach {
                            it.get()?.onDownloadCompleted(assetUri)
                        }
                        trackAssetReady(assetUri)
                    }

                    Download.STATE_QUEUED -> {
                        Logger.debug("STATE", "QUEUING ---> uri:$assetUri, percentDownloaded: ${it.percentDownloaded}")
                        downloadStartedMap[assetUri] = false
                    }

                    Download.STATE_FAILED -> {
                        Log.d("STATE", "FAILED ---> uri:${assetUri}, dP: ${it.percentDownloaded}")
                        // The error text comes from the download's stop reason, not from
                        // finalException, and each listener receives its own Error instance.
                        val stopReason = it.stopReason
                        listeners[assetUri]?.forEach {
                            it.get()?.onDownloadFailed(assetUri, Error("Stop Reason: $stopReason"))
                        }
                        globalListenerList.forEach {
                            it.get()?.onDownloadFailed(assetUri, Error("Stop Reason: $stopReason"))
                        }
                        trackDownloadError(assetUri)
                    }
                }
            }
        }

        // Once the manager removes a download, the per-URL listener list is dropped, so those
        // listeners hear nothing more unless re-registered.
        override fun onDownloadRemoved(manager: DownloadManager, download: Download?) {
            download?.let {
                it.request.uri?.let { assetUri ->
                    listeners.remove(assetUri.toString())
                }
            }
        }
    }

    /**
     * For a content: URI the ContentResolver supplies the type; otherwise the extension is read
     * from the URL and lowercased. For example, ".../clip.MP4" gives "mp4" and then "video/mp4".
     * Any exception only drops the mimeType key, and the event is still sent.
     */
    fun trackDownloadStart(assetUri: String) {
        val data = mutableMapOf<String, Any>()
        data.putAll(AnalyticsEvent.buildParams(null, null, null))
        data["assetUrl"] = assetUri
        SdkContext.appContext?.let {
            try {
                val uri = Uri.parse(assetUri)
                val mimeType = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    it.contentResolver.getType(uri)
                } else {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase())
                }
                // add mimeType if available
                if (mimeType != null) {
                    data["mimeType"] = mimeType
                }
            } catch (e: Exception) {
                // no mimeType available
            }
        }

        val event = AnalyticsEvent(
            id = "ad-asset-start-download",
            category = "PRE-CACHE",
            level = AnalyticsCollector.Level.INFO,
            params = data)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Same lookup as trackDownloadStart, plus the pre-cache failure code as a string, sent at
     * ERROR level.
     */
    fun trackDownloadError(assetUri: String) {
        val data = mutableMapOf<String, Any>()
        data.putAll(AnalyticsEvent.buildParams(null, null, null))
        data["assetUrl"] = assetUri
        data["error"] = SDKError.SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED.rawValue.toString()
        SdkContext.appContext?.let {
            try {
                val uri = Uri.parse(assetUri)
                val mimeType = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    it.contentResolver.getType(uri)
                } else {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase())
                }
                // add mimeType if available
                if (mimeType != null) {
                    data["mimeType"] = mimeType
                }
            } catch (e: Exception) {
                // no mimeType available
            }
        }

        val event = AnalyticsEvent(
            id = "ad-asset-download-error",
            category = "PRE-CACHE",
            level = AnalyticsCollector.Level.ERROR,
            params = data)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Sent on completion with the same URL and mimeType lookup as the other tracking methods.
     */
    fun trackAssetReady(assetUri: String) {
        val data = mutableMapOf<String, Any>()
        data.putAll(AnalyticsEvent.buildParams(null, null, null))
        data["assetUrl"] = assetUri
        SdkContext.appContext?.let {
            try {
                val uri = Uri.parse(assetUri)
                val mimeType = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    it.contentResolver.getType(uri)
                } else {
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase())
                }
                // add mimeType if available
                if (mimeType != null) {
                    data["mimeType"] = mimeType
                }
            } catch (e: Exception) {
                // no mimeType available
            }
        }

        val event = AnalyticsEvent(
            id = "ad-asset-ready",
            category = "PRE-CACHE",
            level = AnalyticsCollector.Level.INFO,
            params = data)
        SdkContext.analyticsDispatcher?.dispatch(event)
    }

    /**
     * Runs on first access to the object, so SdkContext.appContext needs to be set before anything
     * touches CacheManager.
     */
    init {
        downloadDirectory = File(SdkContext.appContext?.filesDir, "obleno_downloads")
        databaseProvider = ExoDatabaseProvider(SdkContext.appContext)
        // The cap is 30 * 1024 * 1024 = 31,457,280 bytes. The product fits in Int before toLong,
        // and the evictor drops least recently used content once the cap is passed.
        cache = SimpleCache(downloadDirectory, LeastRecentlyUsedCacheEvictor((30 * 1024 * 1024).toLong()), databaseProvider)
        initDownloads()
    }

    private fun initDownloads() {
        val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(SdkContext.appContext, "Sdk-PreCache"))
        val upstreamDataSourceFactory = DefaultDataSourceFactory(SdkContext.appContext, dataSourceFactory)
        // Throws if the provider is null; both init and reinit set it just before calling here.
        val downloadIndex = DefaultDownloadIndex(databaseProvider!!)
        // Legacy action files are merged into the index before the DownloadManager is created, so
        // migrated downloads are already there when it loads the index. Entries from
        // "tracked_actions" are recorded as completed.
        upgradeActionFile("actions", downloadIndex, false)
        upgradeActionFile("tracked_actions", downloadIndex, true)
        // Downloads write through a CacheDataSource into the same cache that
        // getCacheDataSourceFactory hands to players.
        val defaultDownloaderFactory = DefaultDownloaderFactory(CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstreamDataSourceFactory))
        downloadManager = DownloadManager(SdkContext.appContext, downloadIndex, defaultDownloaderFactory)
        downloadManager!!.addListener(downloadListener)
        // With a limit of one, further requests wait in the queue, which is why QUEUED precedes
        // DOWNLOADING for them.
        downloadManager?.setMaxParallelDownloads(1)

        // Resumes a manager that starts paused, so queued and restored downloads actually run.
        if (downloadManager?.downloadsPaused == true) {
            downloadManager?.resumeDownloads()
        }
    }

    fun addDownload(assetUri: String) {
        val uri = Uri.parse(assetUri)
        val streamKeys = emptyList<StreamKey>()
        // The URL string doubles as the download id, which lets cancelDownload pass the URL
        // straight to removeDownload. No stream keys means the whole resource is fetched.
        val downloadRequest = DownloadRequest.Builder(assetUri, uri).setStreamKeys(streamKeys).setData(requestData).build()
        downloadManager?.addDownload(downloadRequest)
    }

    /**
     * Duplicates are not checked, so registering the same listener twice for one URL gets it
     * called twice per event.
     */
    fun addListenerForAsset(assetUri: String, listener: Listener) {
        if (listenersByUrl[assetUri] == null) {
            listenersByUrl[assetUri] = CopyOnWriteArrayList()
        }
        listenersByUrl[assetUri]?.add(WeakReference(listener))
    }

    fun upgradeActionFile(fileName: String, downloadIndex: DefaultDownloadIndex, addNewDownloadsAsCompleted: Boolean) {
        try {
            // The action file is deleted after a successful upgrade and also on failure; an
            // IOException is only logged, so startup continues.
            ActionFileUpgradeUtil.upgradeAndDelete(File(downloadDirectory, fileName), /* downloadIdProvider= */ null, downloadIndex, /* deleteOnFailure= */ true, addNewDownloadsAsCompleted)
        } catch (e: IOException) {
            com.google.android.exoplayer2.util.Log.e(TAG, "Failed to upgrade action file: $fileName", e)
        }
    }

    fun addAssetToCache(assetUri: String, listener: Listener? = null) {
        // Registering before queueing the download puts the listener in place before any state
        // callback can arrive.
        listener?.let {
            this.addListenerForAsset(assetUri, it)
        }
        this.addDownload(assetUri)
    }

    fun addGlobalListener(listener: Listener) {
        removeClearedGlobalListeners()
        // Compares referents with equals after pruning cleared references, so a listener already
        // present is not added a second time.
        for (itemRef in globalListeners.iterator()) {
            if (itemRef.get() == listener)
                return
        }
        globalListeners.add(WeakReference(listener))
    }

    private fun removeClearedGlobalListeners() {
        // Removing during forEach is allowed because CopyOnWriteArrayList iterates over a
        // snapshot.
        globalListeners.forEach { weakRef ->
            if (weakRef.get() == null) {
                globalListeners.remove(weakRef)
            }
        }
    }

    fun cancelAllDownloads() {
        downloadManager?.currentDownloads?.let {
            // Each current download's id is handed to cancelDownload, which matches it against
            // request.uri; for downloads made by addDownload the two are the same string.
            it.forEach { it ->
                cancelDownload(it.request.id)
                Log.d(TAG, "REMOVE download:" + it.request.uri.toString() + " - " + it.percentDownloaded)
            }
        }
    }

    fun cancelDownload(assetUri: String) {
        downloadManager?.currentDownloads?.let { currentDownloads ->
            currentDownloads.forEach {
                if (it.request?.uri.toString().equals(assetUri)) {
                    // Only unfinished downloads are removed: at 40% the download is removed, at
                    // 100% the finished cache content is kept.
                    if (it.percentDownloaded < 100.0f) {
                        downloadManager?.removeDownload(assetUri)
                    }
                }
            }
        }
    }

    /**
     * The manager is released before the cache it writes into. downloadDirectory is left set so
     * that reinit can reuse it.
     */
    fun cleanup() {
        listenersByUrl.clear()
        downloadManager?.release()
        cache?.release()
        databaseProvider = null
        cache = null
        downloadManager = null
        downloadStartedMap.clear()
        globalListeners.clear()
    }

    fun getCacheDataSourceFactory(upstreamFactory: DefaultHttpDataSourceFactory): CacheDataSourceFactory {
        // FLAG_BLOCK_ON_CACHE makes a read wait while another writer holds the cache lock for the
        // same content, such as a running pre-cache download, instead of bypassing the cache. The
        // player writes what it reads from upstream to the cache too, so a download that started
        // after it waits and then finds the asset cached instead of fetching it a second time.
        return CacheDataSourceFactory(cache, upstreamFactory, CacheDataSource.FLAG_BLOCK_ON_CACHE)
    }

    /**
     * Rebuilds the provider, the same 30 MiB cache and the download manager in the existing
     * folder; listeners registered before this call are gone, because cleanup cleared them.
     */
    internal fun reinit() {
        cleanup()
        databaseProvider = ExoDatabaseProvider(SdkContext.appContext)
        cache = SimpleCache(downloadDirectory, LeastRecentlyUsedCacheEvictor((30 * 1024 * 1024).toLong()), databaseProvider)
        initDownloads()
    }

    fun removeAssetFromCache(assetUri: String) {
        // Removes the data cached under the URL as its key. The URL's listener list is emptied,
        // but its map entry stays.
        cache?.removeResource(assetUri)
        listenersByUrl[assetUri]?.clear()
    }

    /**
     * Prunes cleared references first, then removes the matching entry; removal during iteration
     * is safe because of the snapshot iterator.
     */
    fun removeGlobalListener(listener: Listener) {
        removeClearedGlobalListeners()
        globalListeners.iterator().forEach {
            if (it.get() == listener) {
                globalListeners.remove(it)
            }
        }
    }

    fun removeListener(assetUri: String, listener: Listener) {
        // Every weak reference whose referent equals the listener is removed, so duplicate
        // registrations all go at once.
        listenersByUrl[assetUri]?.iterator()?.forEach {
            if (it.get() == listener) {
                listenersByUrl[assetUri]?.remove(it)
            }
        }
    }

}
