/*
 * AdVideoView is a FrameLayout that shows ad video played by an AdVideoModelInterface client and
 * reports what happens to it to VideoSessionManager. The constructor reads optional XML attributes
 * for the id, resize mode and surface type, creates the client, registers with the session manager
 * and observes the host lifecycle. When the client reports initialization, the view builds an
 * AspectRatioFrameLayout holding a SurfaceView or TextureView plus a transparent click overlay,
 * and the surface callbacks hand each Surface to the client. Clicks reach handleClickThrough,
 * which opens the click-through URL unless the listener overrides it. ON_DESTROY starts model
 * cleanup, and onCleanupFinished removes the child views again.
 */
package com.ad.core.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.video.internal.AdVideoModelInterface
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.session.ClickThroughListener
import com.obleno.obfuscated.session.VideoSessionManager
import com.obleno.obfuscated.video.AdVideoClient
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The context must be a LifecycleOwner, because init casts it to one, and a video_view_id
 * attribute with a negative value makes construction throw.
 */
class AdVideoView @JvmOverloads @Throws(Exception::class) constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr),
    LifecycleObserver,
    AdVideoModelInterface.Listener,
    SurfaceHolder.Callback,
    TextureView.SurfaceTextureListener {
    /**
     * Written only by onVideoClickThroughChanged; while it is null or blank, a click on the
     * overlay opens nothing.
     */
    var clickThroughUrlString: String? = null
        private set
    /**
     * Entries are matched by their view, and a CopyOnWriteArrayList iterator works on a snapshot,
     * so unregisterFriendlyObstruction can remove entries while it loops.
     */
    private val friendlyObstructions = CopyOnWriteArrayList<AdVideoFriendlyObstruction>()

    /**
     * Whether this [AdVideoView] is in the Foreground
     */
    internal var inForeground = false
        set(value) {
            // Both sides are read through the state getter, which yields MINIMIZED in the
            // background, so only a visible change is reported. Example: stored NORMAL,
            // inForeground going from false to true gives MINIMIZED then NORMAL, so one
            // notification is sent.
            val oldState = state
            field = value
            val newState = state
            if (oldState != newState) {
                VideoSessionManager.notifyStateChanged(videoViewId, state)
                videoClient.setAdVideoState(state)
            }
        }
    /**
     * Exists only between onInitializationFinished and onCleanupFinished; while it is null, every
     * ?. call on it does nothing.
     */
    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    var clickOverlay: View? = null
    var surfaceView: SurfaceView? = null
    var textureView: TextureView? = null
    var surface: Surface? = null
    /**
     * Held weakly so this view does not keep the listener alive; once the listener has been
     * collected, get() returns null and click-throughs use the default handling.
     */
    internal var weakListener: WeakReference<Listener>? = null
    /**
     * Set on ON_DESTROY so that a later onInitializationFinished builds no views.
     */
    private var destroyed = false

    // Default ids are negative, so they never clash with ids set through the video_view_id attribute
    var videoViewId: Int = --videoViewCounter
        private set

    /**
     * The [AdVideoState] of the [AdVideoView]. Is [AdVideoState.MINIMIZED] if app is not in the Foreground.
     */
    var state: AdVideoState = AdVideoState.NORMAL
        get() = if (inForeground) field else AdVideoState.MINIMIZED
        set(value) {
            // A change made in the background is stored but not reported, because the effective
            // state stays MINIMIZED; it shows up later through the inForeground setter.
            val oldState = field
            field = value
            if (inForeground && oldState != field) {
                VideoSessionManager.notifyStateChanged(videoViewId, state)
                videoClient.setAdVideoState(state)
            }
        }

    /**
     * Resize mode for the video.
     */
    var resizeMode: VideoResizeMode = VideoResizeMode.FIT
        set(value) {
            field = value
            // If the layout does not exist yet, onInitializationFinished applies the stored mode
            // when it creates one.
            aspectRatioFrameLayout?.setResizeMode(value.rawValue)
        }

    /**
     * Specify whether this [AdVideoView] should render to a [SurfaceView], a [TextureView], use no surface at all, or make a best guess based on whether the view is hardware accelerated.
     */
    var videoSurfaceType: VideoSurfaceType = VideoSurfaceType.AUTO_SELECT
        /**
         * Fixed after init; setupVideoSurface and releaseVideoSurface both branch on it and must
         * pick the same kind of view.
         */
        private set

    /**
     * Assigned once in init, after the XML attributes have settled videoViewId.
     */
    internal val videoClient: AdVideoModelInterface

    companion object {
        /**
         * Shared by all instances and decremented before each use, so default ids run -1, -2, -3
         * and so on.
         */
        @JvmField
        internal var videoViewCounter = 0
    }

    init {
        // attrs is non-null only when the view is inflated from XML.
        if (attrs != null) {
            var videoViewIdExists = false
            // The attribute's presence is checked separately because getAttributeIntValue returns
            // the default, which is the negative counter id, when the attribute is missing.
            // Example: missing gives -1 with no error, and an explicit -5 throws.
            for (i in 0 until attrs.attributeCount) {
                val attributeName = attrs.getAttributeName(i)
                if (attributeName.equals("video_view_id")) {
                    videoViewIdExists = true
                    break
                }
            }
            val id = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res-auto", "video_view_id",
                videoViewId
            )
            if (videoViewIdExists && id < 0) {
                throw Exception("video_view_id should have a non-negative value. Current value is $id")
            }
            videoViewId = id
            // Unknown raw values map to null and keep the current mode, so 7 leaves FIT. The
            // setter runs here, but with no layout yet it only stores the value.
            resizeMode = VideoResizeMode.toVideoResizeMode(
                attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res-auto", "video_resize_mode",
                    resizeMode.rawValue
                )
            ) ?: resizeMode
            // A missing attribute defaults to AUTO_SELECT (-1); unknown values keep the current
            // type.
            videoSurfaceType = VideoSurfaceType.toVideoSurfaceType(
                attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res-auto", "video_surface_type",
                    videoSurfaceType.rawValue
                )
            ) ?: videoSurfaceType
        }
        println("AdVideoView: init: videoViewId = $videoViewId, resizeMode = $resizeMode, videoSurfaceType = $videoSurfaceType")
        videoClient = AdVideoClient(context.applicationContext, videoViewId)
        // The listener is set before initializeModel, so any callback the initialization triggers
        // reaches this view.
        videoClient.setListener(this)
        videoClient.initializeModel()
        // Paired with unregisterVideoView in lifecycleOnDestroy.
        VideoSessionManager.registerVideoView(this)
        (context as LifecycleOwner).lifecycle.addObserver(this)
    }

    /**
     * Undoes onInitializationFinished: the overlay first, then the surface view and its Surface,
     * then the layout itself.
     */
    override fun onCleanupFinished(videoId: Int) {
        aspectRatioFrameLayout?.removeView(clickOverlay)
        clickOverlay = null
        releaseVideoSurface()
        removeView(aspectRatioFrameLayout)
        aspectRatioFrameLayout = null
    }

    /**
     * Skipped after ON_DESTROY. The surface view is added before the overlay, so the overlay lies
     * on top, covers the full area and receives the clicks.
     */
    override fun onInitializationFinished(videoId: Int) {
        if (!destroyed) {
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            layoutParams.gravity = Gravity.CENTER
            aspectRatioFrameLayout = AspectRatioFrameLayout(context)
            aspectRatioFrameLayout?.layoutParams = layoutParams
            aspectRatioFrameLayout?.setResizeMode(resizeMode.rawValue)
            aspectRatioFrameLayout?.setBackgroundColor(Color.TRANSPARENT)
            this.addView(aspectRatioFrameLayout)
            setupVideoSurface()
            clickOverlay = View(context)
            clickOverlay?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            clickOverlay?.setBackgroundColor(Color.TRANSPARENT)
            clickOverlay?.setOnClickListener(ClickThroughListener(this))
            aspectRatioFrameLayout?.addView(clickOverlay)
        }
    }

    /**
     * Use this method to tell the SDK that there's a view obstructing the video view.
     */
    fun registerFriendlyObstruction(friendlyObstruction: AdVideoFriendlyObstruction) {
        // A second registration for the same view is ignored, with no event sent and no call to
        // the session manager.
        friendlyObstructions.iterator().forEach {
            if (it.view == friendlyObstruction.view) {
                return
            }
        }
        friendlyObstructions.add(friendlyObstruction)
        val payload = mutableMapOf<String, String>()
        // The view's integer id as text, which is "-1" for a view without an id (View.NO_ID).
        payload["viewId"] = friendlyObstruction.view.id.toString()
        payload["purpose"] = friendlyObstruction.purpose.name
        friendlyObstruction.detailedReason?.let { payload["detailedReason"] = it }
        val event = AnalyticsEvent("ad-video-obstruction-added", "INTEGRATION", AnalyticsCollector.Level.INFO, payload)
        // The event is only sent when an analytics dispatcher is present.
        val analytics = SdkContext.analyticsDispatcher
        if (analytics != null) {
            analytics.dispatch(event)
        }
        // The session manager is told only after the local list holds the entry.
        VideoSessionManager.addFriendlyObstruction(videoViewId, friendlyObstruction)
    }

    /**
     * Use this method to tell the SDK to remove a previously registered obstruction.
     */
    fun unregisterFriendlyObstruction(friendlyObstruction: AdVideoFriendlyObstruction) {
        // Every entry whose view matches is removed and reported, and the payload is built from
        // the argument rather than the stored entry. With no match, nothing is sent.
        friendlyObstructions.iterator().forEach {
            if (it.view == friendlyObstruction.view) {
                friendlyObstructions.remove(it)
                val payload = mutableMapOf<String, String>()
                payload["viewId"] = friendlyObstruction.view.id.toString()
                payload["purpose"] = friendlyObstruction.purpose.name
                friendlyObstruction.detailedReason?.let { payload["detailedReason"] = it }
                val event = AnalyticsEvent("ad-video-obstruction-removed", "INTEGRATION", AnalyticsCollector.Level.INFO, payload)
                val analytics = SdkContext.analyticsDispatcher
                if (analytics != null) {
                    analytics.dispatch(event)
                }
                VideoSessionManager.removeFriendlyObstruction(videoViewId, friendlyObstruction)
            }
        }
    }

    /**
     * Return a list containing the registered friendly obstructions
     */
    fun getFriendlyObstructionList(): List<AdVideoFriendlyObstruction> {
        // Returns a copy, so callers cannot change the registered list.
        return friendlyObstructions.toList()
    }

    /**
     * SURFACE_VIEW, or AUTO_SELECT without hardware acceleration, gives a SurfaceView;
     * TEXTURE_VIEW, or AUTO_SELECT with it, gives a TextureView; NONE adds nothing. The Surface
     * itself arrives later through surfaceCreated or onSurfaceTextureAvailable.
     */
    fun setupVideoSurface() {
        if (videoSurfaceType != VideoSurfaceType.NONE) {
            if (videoSurfaceType == VideoSurfaceType.SURFACE_VIEW || (videoSurfaceType == VideoSurfaceType.AUTO_SELECT && !isHardwareAccelerated)) {
                surfaceView = SurfaceView(context)
                surfaceView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                aspectRatioFrameLayout?.addView(surfaceView)
                surfaceView?.holder?.addCallback(this)
            } else if (videoSurfaceType == VideoSurfaceType.TEXTURE_VIEW || (videoSurfaceType == VideoSurfaceType.AUTO_SELECT && isHardwareAccelerated)) {
                textureView = TextureView(context)
                textureView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                aspectRatioFrameLayout?.addView(textureView)
                textureView?.surfaceTextureListener = this
            }
        }
    }

    fun sendAllObstructionsRemovedEvent() {
        // Sent by unregisterAllFriendlyObstructions as one summary event with an empty payload.
        val event = AnalyticsEvent("all-ad-video-obstructions-removed", "INTEGRATION", AnalyticsCollector.Level.INFO, emptyMap())
        val analytics = SdkContext.analyticsDispatcher
        if (analytics != null) {
            analytics.dispatch(event)
        }
    }

    /**
     * Follows the same branches as setupVideoSurface. A TextureView Surface was created by this
     * class, so it is released here; a SurfaceView Surface belongs to its holder and is only
     * dropped.
     */
    fun releaseVideoSurface() {
        if (videoSurfaceType != VideoSurfaceType.NONE) {
            if (videoSurfaceType == VideoSurfaceType.SURFACE_VIEW || (videoSurfaceType == VideoSurfaceType.AUTO_SELECT && !isHardwareAccelerated)) {
                surfaceView?.holder?.removeCallback(this)
                aspectRatioFrameLayout?.removeView(surfaceView)
                surfaceView = null
                videoClient.clearSurface()
            } else if (videoSurfaceType == VideoSurfaceType.TEXTURE_VIEW || (videoSurfaceType == VideoSurfaceType.AUTO_SELECT && isHardwareAccelerated)) {
                textureView?.surfaceTextureListener = null
                aspectRatioFrameLayout?.removeView(textureView)
                textureView = null
                videoClient.clearSurface()
                surface?.release()
            } else {
                return
            }
            surface = null
        }
    }

    fun clearContent() {
        // Runs only while the layout exists; the surface view is rebuilt, which drops the last
        // shown frame.
        if (aspectRatioFrameLayout != null) {
            releaseVideoSurface()
            setupVideoSurface()
            // The new surface view was added after the overlay, so the overlay has to be brought
            // back on top to keep receiving clicks.
            clickOverlay?.bringToFront()
        }
    }

    /**
     * Do not use this. It is to be used by internal components.
     */
    fun didHandleClickThrough() {
        // Click tracking and the session click notice are sent together; handleClickThrough calls
        // this only after startActivity has returned.
        videoClient.fireClickTrackingUrls()
        VideoSessionManager.notifyClick(videoViewId)
    }

    @JvmName("handleClickThrough")
    internal fun handleClickThrough() {
        // A null or blank URL makes a click do nothing.
        if (clickThroughUrlString != null && !clickThroughUrlString.isNullOrBlank()) {
            var shouldOverride = false
            if (weakListener != null) {
                val localListener = weakListener!!.get()
                if (localListener != null) {
                    // A true answer means the app handles the click itself, so no intent is
                    // started and no tracking is sent from here.
                    shouldOverride = localListener.shouldOverrideVideoClickThrough(this)
                }
            }
            if (!shouldOverride) {
                weakListener?.get()?.willLeaveApplication(this)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrlString))
                // NEW_TASK lets the view start the activity from a context that may not be an
                // Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                didHandleClickThrough()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun lifecycleOnDestroy() {
        destroyed = true
        (context as LifecycleOwner).lifecycle.removeObserver(this)
        VideoSessionManager.unregisterVideoView(this)
        // Child views are removed later, in onCleanupFinished, not here.
        videoClient.cleanupModel()
    }

    override fun onAppStateChanged(videoId: Int, inForeground: Boolean) {
        // Goes through the inForeground setter, which notifies only when the effective state
        // changes.
        this.inForeground = inForeground
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        println("AdVideoView: onSurfaceTextureAvailable: texture_view, surfaceTexture = $surfaceTexture, width = $width, height = $height")
        // This Surface is created here and owned by the view; onSurfaceTextureDestroyed,
        // onSurfaceTextureSizeChanged and releaseVideoSurface release it.
        surface = Surface(surfaceTexture)
        videoClient.setSurface(surface!!)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        println("AdVideoView: onSurfaceTextureDestroyed: texture_view, surfaceTexture = $surfaceTexture")
        videoClient.clearSurface()
        surface?.release()
        surface = null
        // Nothing keeps the SurfaceTexture, so returning true lets the TextureView release it.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        println("AdVideoView: onSurfaceTextureSizeChanged: texture_view, surfaceTexture = $surfaceTexture, width = $width, height = $height")
        // The client is cleared before the old Surface is released, so it never holds a released
        // Surface; a fresh wrapper is then handed over.
        videoClient.clearSurface()
        surface?.release()
        surface = Surface(surfaceTexture)
        videoClient.setSurface(surface!!)
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        println("AdVideoView: onSurfaceTextureUpdated: texture_view, surfaceTexture = $surfaceTexture")
    }

    override fun onVideoClickThroughChanged(videoId: Int, videoClickThrough: String?) {
        this.clickThroughUrlString = videoClickThrough
    }

    override fun onVideoSizeChanged(videoId: Int, videoWidth: Int, videoHeight: Int) {
        // A zero dimension falls back to 1f, a square, which avoids dividing by zero. Example:
        // 1920 by 1080 gives about 1.78.
        val videoAspectRatio = if ((videoHeight == 0 || videoWidth == 0)) {
            1f
        } else {
            videoWidth * 1f / videoHeight

        }
        aspectRatioFrameLayout?.setAspectRatio(videoAspectRatio)
    }

    /**
     * Use this method to tell the [AdVideoView] to clean up and reinitialize its video model.
     */
    fun reconnect() {
        // Cleanup comes before initialization; the callbacks that follow remove the old child
        // views and build new ones.
        videoClient.cleanupModel()
        videoClient.initializeModel()
    }

    fun setListener(l: Listener?) {
        // Passing null clears the listener, so click-throughs use the default handling.
        this.weakListener = if (l == null) {
            null
        } else {
            WeakReference(l)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        println("AdVideoView: surfaceChanged: surface_view, videoViewId = $videoViewId, holder.surface = $holder.surface, format = $format, width = $width, height = $height")
        // Clearing before setting means the client never keeps the previous Surface.
        videoClient.clearSurface()
        surface = holder.surface
        videoClient.setSurface(holder.surface)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        println("AdVideoView: surfaceCreated: surface_view, videoViewId = $videoViewId, holder.surface = $holder.surface")
        // The holder owns this Surface, so surfaceDestroyed only drops it and does not release it.
        surface = holder.surface
        videoClient.setSurface(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        println("AdVideoView: surfaceDestroyed: surface_view, videoViewId = $videoViewId")
        videoClient.clearSurface()
        surface = null
    }

    /**
     * Removes all registered friendly obstructions.
     */
    fun unregisterAllFriendlyObstructions() {
        // Clears the local list, sends one summary event and resets the session, instead of
        // reporting each removal.
        friendlyObstructions.clear()
        sendAllObstructionsRemovedEvent()
        VideoSessionManager.resetSession(videoViewId)
    }

    /**
     * Held only through weakListener and asked once per click that has a non-blank URL.
     */
    interface Listener {
        /**
         * By returning true inside this callback, you will instruct the [AdVideoView] to *not* handle the Click-through. Returning false will make the [AdVideoView] handle it.
         */
        fun shouldOverrideVideoClickThrough(adVideoView: AdVideoView): Boolean

        /**
         * Notifies the listener that the application will lose focus, right before the [AdVideoView] opens the click-through URL.
         */
        fun willLeaveApplication(adVideoView: AdVideoView)
    }
}
