/*
 * Cache policies; ASSETS is the only value.
 */
package com.ad.core.cache

enum class CachePolicy { ASSETS }
