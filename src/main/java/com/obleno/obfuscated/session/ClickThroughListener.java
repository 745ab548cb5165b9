/*
 * Click handler that sends any click on a view it is set on to the ad video view's click-through
 * handling.
 */
package com.obleno.obfuscated.session;

import android.view.View;

import com.ad.core.video.AdVideoView;

public final class ClickThroughListener implements View.OnClickListener {
    public final AdVideoView adVideoView;

    public ClickThroughListener(AdVideoView adVideoView) {
        this.adVideoView = adVideoView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view argument is ignored; only the stored ad video view is used.
        this.adVideoView.handleClickThrough();
    }
}
