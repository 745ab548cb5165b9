package com.ad.core.adFetcher.model

/** The URLs of the Viewable, NotViewable and ViewUndetermined children. */
data class ViewableImpression(
    var id: String? = null,
    var viewable: MutableList<String>? = null,
    var notViewable: MutableList<String>? = null,
    var viewUndetermined: MutableList<String>? = null,
    var xmlString: String? = null
)
