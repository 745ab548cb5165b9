package com.ad.core.adBaseManager

/** One ad of an [AdBaseManager]. */
interface AdData {
    val id: String?
    val mediaUrlString: String?
    val duration: Double?
    val skipOffset: Double?
}
