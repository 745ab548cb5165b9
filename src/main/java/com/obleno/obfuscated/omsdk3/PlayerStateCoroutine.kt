package com.obleno.obfuscated.omsdk3

import com.iab.omid.library.obleno.adsession.media.PlayerState

// Coroutine body that hands a player state over to the tracker's state processing
internal fun OmsdkVideoSession.runPlayerStateCoroutine(playerState: PlayerState) {
    // Applies the companion's queue, report or drop rules to this tracker.
    OmsdkVideoSession.processPlayerState(this, playerState)
}
