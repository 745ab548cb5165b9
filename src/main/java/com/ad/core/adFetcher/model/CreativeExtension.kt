package com.ad.core.adFetcher.model

data class CreativeExtension(
    var type: String? = null,
    /** Every attribute but type. */
    var attributes: MutableMap<String, String> = mutableMapOf(),
    /** The inner XML. */
    var value: String? = null,
    var xmlString: String? = null
)
