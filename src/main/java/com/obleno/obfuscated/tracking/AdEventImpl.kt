/*
 * Holds one ad event: its type, the ad it concerns if any, and optional extra data.
 */
package com.obleno.obfuscated.tracking

import com.ad.core.adBaseManager.AdEvent
import com.obleno.obfuscated.modules2.AdData2

internal class AdEventImpl(
  override val type: AdEvent.Type,
  override val ad: AdData2?,
  override val extraAdData: Map<String, Any>? = null
) : AdEvent
