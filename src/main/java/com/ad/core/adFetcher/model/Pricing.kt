/*
 * Holds VAST Pricing: a BigDecimal price with its model and currency.
 */
package com.ad.core.adFetcher.model

import java.math.BigDecimal

data class Pricing(
    var model: String? = null,
    var currency: String? = null,
    var value: BigDecimal? = null,
    var xmlString: String? = null
)
