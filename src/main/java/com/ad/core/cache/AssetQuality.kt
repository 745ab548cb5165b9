/*
 * Asset quality levels: LOW, MEDIUM and HIGH, or AUTO.
 */
package com.ad.core.cache

enum class AssetQuality { LOW, MEDIUM, HIGH, AUTO }
