package com.obleno.obfuscated.urlbuilder;

import com.google.android.gms.tasks.OnCanceledListener;

public final class CancelCallback implements OnCanceledListener {
    public final String value;
    public final boolean flag;
    public final AdUrlBuilder.WearableCapabilityCallback callback;

    // Forwards the captured arguments to the builder when the task is canceled.
    @Override // com.google.android.gms.tasks.OnCanceledListener
    public final void onCanceled() {
        AdUrlBuilder.WearableCapabilityCallback wearableCapabilityCallback = this.callback;
        // Argument order is the callback's builder, then this flag and value, then its completion.
        wearableCapabilityCallback.getAdUrlBuilder().sendUrl(wearableCapabilityCallback.getBuilder(), this.flag, this.value, wearableCapabilityCallback.getCallback());
    }

    /**
     * Arguments are stored without null checks. A null callback fails only when onCanceled runs.
     */
    public CancelCallback(AdUrlBuilder.WearableCapabilityCallback wearableCapabilityCallback, boolean flag, String value) {
        this.callback = wearableCapabilityCallback;
        this.flag = flag;
        this.value = value;
    }
}
