package com.obleno.obfuscated.config

import android.content.Context
import android.text.TextUtils
import com.obleno.core.privacy.CCPAConfig
import com.obleno.core.privacy.GDPRConsent
import com.obleno.core.streaming.AfrConfig
import com.obleno.core.zc.model.ZCAnalyticsConnector
import com.obleno.core.zc.model.ZCConfig
import com.obleno.obfuscated.analytics.BatchingAnalyticsConnector
import com.obleno.obfuscated.context.SdkContext
import com.obleno.obfuscated.zcconfig.ConfigUpdateType
import com.obleno.obfuscated.zcconfig.ConfigListener
import com.obleno.obfuscated.zcconfig.ZcConfigManager
import java.util.UUID

/**
 * The config listener is added on first access to this object and again by each start (once:
 * addListener skips a listener already added); stop removes it.
 */
object AnalyticsConfigManager {
    private var pinpointAdapter: BatchingAnalyticsConnector? = null
    var gdprConsent = GDPRConsent.NOT_APPLICABLE
    var ccpaConfig: CCPAConfig = CCPAConfig()
    var uniqueId: String = ""
        private set
    var afrConfig: AfrConfig? = null
    var playerId: String? = null
        private set

    fun start(playerId: String) {
        this.playerId = playerId
        ZcConfigManager.addListener(this.analyticsListener)
        val context = SdkContext.appContext
        // Without an app context, uniqueId keeps its previous value, which is empty before the
        // first successful start.
        if (context != null) {
            // Reuse the stored unique id, or create and store a new one
            context.getSharedPreferences("obleno_core_shared_prefs", Context.MODE_PRIVATE).getString("unique_id", null).let {
                // An empty stored id is treated like a missing one and is replaced by a new random
                // UUID.
                if (it == null || it.isEmpty()) {
                    val uuid: UUID? = UUID.randomUUID()
                    uuid?.let {
                        context.getSharedPreferences("obleno_core_shared_prefs", Context.MODE_PRIVATE).edit().putString("unique_id", it.toString()).apply()
                    }
                    // The in-memory id is set at once, while apply writes the preference in the
                    // background.
                    this.uniqueId = uuid.toString()
                } else {
                    this.uniqueId = it
                }
            }
        }
    }

    fun stop() {
        // Only consent and player id are reset; uniqueId, ccpaConfig and afrConfig keep their
        // values.
        this.gdprConsent = GDPRConsent.NOT_APPLICABLE
        this.playerId = null
        ZcConfigManager.removeListener(this.analyticsListener)
    }

    val analyticsListener = object : ConfigListener {
        override fun onConfigUpdated(zcConfig: ZCConfig, eventType: ConfigUpdateType) {
            val zcAnalyticsConnector: ZCAnalyticsConnector? = zcConfig.analytics.connectors["pinpoint"]
            zcAnalyticsConnector?.let {
                // An adapter is built only when all four credentials are non-empty; otherwise any
                // earlier adapter stays as it is.
                if (!TextUtils.isEmpty(it.accessKey) &&
                    !TextUtils.isEmpty(it.secretAccessKey) &&
                    !TextUtils.isEmpty(it.region) &&
                    !TextUtils.isEmpty(it.projectId)
                ) {
                    // Every qualifying config event replaces this field and, in the collector, the
                    // previous adapter with the new one.
                    pinpointAdapter?.let { SdkContext.sdkConfig?.remove(it) }
                    this@AnalyticsConfigManager.pinpointAdapter = BatchingAnalyticsConnector (
                        zcAnalytics = zcConfig.analytics
                    )

                    pinpointAdapter?.let {
                        SdkContext.sdkConfig?.add(it)
                    }
                }
            }
        }
    }

    init {
        ZcConfigManager.addListener(this.analyticsListener)
    }
}
