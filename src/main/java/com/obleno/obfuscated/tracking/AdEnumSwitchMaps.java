/*
 * Builds three ordinal-indexed case tables. Companion resource types HTML, IMAGE and I_FRAME map
 * to 1 through 3, and tracking metric types LINEAR_AD_METRIC and COMPANION_AD_METRIC map to 1 and
 * 2. Any constant not listed keeps the int default 0.
 */
package com.obleno.obfuscated.tracking;

import com.ad.core.adFetcher.model.Tracking;
import com.ad.core.cache.AssetQuality;
import com.ad.core.companion.AdCompanionResourceType;

public final class AdEnumSwitchMaps {
    public static final int[] $SwitchMap$com$ad$core$adFetcher$model$Tracking$MetricType;
    public static final int[] $SwitchMap$com$ad$core$cache$AssetQuality;
    public static final int[] $SwitchMap$com$ad$core$companion$AdCompanionResourceType;

    static {
        // Each array is created at its enum's full length, so any constant's ordinal indexes in
        // range.
        int[] companionTypes = new int[AdCompanionResourceType.values().length];
        $SwitchMap$com$ad$core$companion$AdCompanionResourceType = companionTypes;
        companionTypes[AdCompanionResourceType.HTML.ordinal()] = 1;
        $SwitchMap$com$ad$core$companion$AdCompanionResourceType[AdCompanionResourceType.IMAGE.ordinal()] = 2;
        $SwitchMap$com$ad$core$companion$AdCompanionResourceType[AdCompanionResourceType.I_FRAME.ordinal()] = 3;
        int[] qualities = new int[AssetQuality.values().length];
        $SwitchMap$com$ad$core$cache$AssetQuality = qualities;
        // AUTO is the only listed constant, so every other AssetQuality constant reads 0.
        qualities[AssetQuality.AUTO.ordinal()] = 1;
        int[] metricTypes = new int[Tracking.MetricType.values().length];
        $SwitchMap$com$ad$core$adFetcher$model$Tracking$MetricType = metricTypes;
        metricTypes[Tracking.MetricType.LINEAR_AD_METRIC.ordinal()] = 1;
        $SwitchMap$com$ad$core$adFetcher$model$Tracking$MetricType[Tracking.MetricType.COMPANION_AD_METRIC.ordinal()] = 2;
    }
}
