package com.ad.core.video

/**
 * Raw values are passed directly to AspectRatioFrameLayout.setResizeMode and are read from the
 * video_resize_mode attribute. They must keep matching that layout's resize mode constants.
 */
enum class VideoResizeMode(val rawValue: Int) {
    /**
     * Either fit horizontally (black bars will be displayed at the top and bottom) or vertically (black bars will be displayed on the left and right).
     */
    FIT(0),

    /**
     * Fit horizontally (black bars will be displayed at the top and bottom). The height is automatically determined to match the [AdVideoView]'s aspect ratio.
     */
    FIXED_WIDTH(1),

    /**
     * Fit vertically (black bars will be displayed on the left and right). The width is automatically determined to match the [AdVideoView]'s aspect ratio.
     */
    FIXED_HEIGHT(2),

    /**
     * The [AdVideoView]'s width and height will exactly match the given surface's. This may result in the display being distorted.
     */
    FILL(3),

    /**
     * Either fit horizontally (part of the video is cropped from the top and bottom) or vertically (part of the video is cropped from the left and right).
     */
    ZOOM(4);

    companion object {
        /**
         * Returns null for an unknown raw value; the caller then keeps its current mode.
         */
        fun toVideoResizeMode(rawValue: Int): VideoResizeMode? {
            for (videoResizeMode in values()) {
                if (videoResizeMode.rawValue == rawValue) {
                    return videoResizeMode
                }
            }
            return null
        }
    }
}
