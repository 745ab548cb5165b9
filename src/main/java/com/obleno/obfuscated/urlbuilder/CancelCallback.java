package com.obleno.obfuscated.urlbuilder;

import com.google.android.gms.tasks.OnCanceledListener;

public final class CancelCallback implements OnCanceledListener {
    public final String advertisingId;
    public final boolean isLimitAdTrackingEnabled;
    public final AdUrlBuilder.WearableCapabilityCallback callback;

    // Forwards the captured arguments to the builder when the task is canceled.
    @Override // com.google.android.gms.tasks.OnCanceledListener
    public final void onCanceled() {
        AdUrlBuilder.WearableCapabilityCallback wearableCapabilityCallback = this.callback;
        // Argument order is the callback's builder, then this limit flag and advertising id, then its completion.
        wearableCapabilityCallback.getAdUrlBuilder().sendUrl(wearableCapabilityCallback.getBuilder(), this.isLimitAdTrackingEnabled, this.advertisingId, wearableCapabilityCallback.getCallback());
    }

    /**
     * Arguments are stored without null checks. A null callback fails only when onCanceled runs.
     */
    public CancelCallback(AdUrlBuilder.WearableCapabilityCallback wearableCapabilityCallback, boolean isLimitAdTrackingEnabled, String advertisingId) {
        this.callback = wearableCapabilityCallback;
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        this.advertisingId = advertisingId;
    }
}
