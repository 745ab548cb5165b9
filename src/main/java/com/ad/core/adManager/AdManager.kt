package com.ad.core.adManager

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdPlayer

/** The ads returned by one ad request, played on an [AdPlayer]. */
interface AdManager : AdBaseManager {
    var adManagerSettings: AdManagerSettings?
    val adPlayer: AdPlayer?
    fun prepare()
    fun play()
    fun pause()
    fun resume()
    fun reset()
    fun setListener(listener: AdManagerListener)
}
