package com.ad.core.video

/**
 * Raw values match the video_surface_type attribute. The default, -1, selects AUTO_SELECT.
 */
enum class VideoSurfaceType(val rawValue: Int) {
    /**
     * Make a best guess based on whether the view is hardware accelerated.
     */
    AUTO_SELECT(-1),

    /**
     * Don't use a surface.
     */
    NONE(0),

    /**
     * Use a [android.view.SurfaceView]. The behavior of this class is described in the official Android docs.
     */
    SURFACE_VIEW(1),

    /**
     * Use a [android.view.TextureView]. The behavior of this class is described in the official Android docs.
     */
    TEXTURE_VIEW(2);

    companion object {
        /**
         * Returns null for an unknown raw value, and the caller keeps its default.
         */
        fun toVideoSurfaceType(rawValue: Int): VideoSurfaceType? {
            for (videoSurfaceType in values()) {
                if (videoSurfaceType.rawValue == rawValue) {
                    return videoSurfaceType
                }
            }
            return null
        }
    }
}
