package com.obleno.interactivead

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData

/** The app's listener for interactive ads, registered per manager with InteractivityManager. */
interface InteractivityListener {
    fun onReceiveInteractivityEvent(adBaseManager: AdBaseManager, adData: AdData, event: InteractivityEvent)

    /** True when the app presents the coupon (pass) itself, so the SDK does not open it. */
    fun shouldOverrideCouponPresenting(adBaseManager: AdBaseManager, couponUri: Uri): Boolean
}
