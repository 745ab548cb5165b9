package com.obleno.core.adFetcher

/** An ad server zone to request ads from; AdUrlBuilder sends the set of them as JSON. */
data class OblenoAdZone(val zoneId: String)
