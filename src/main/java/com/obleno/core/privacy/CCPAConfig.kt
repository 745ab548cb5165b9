package com.obleno.core.privacy

/** The user's CCPA choices, as the app sets them; a null flag is not known. */
data class CCPAConfig(
    val version: Int = 1,
    val noticeGiven: Boolean? = null,
    val optedOut: Boolean? = null,
    val lspaCovered: Boolean? = null
) {
    /** The US Privacy string: the version, then Y, N or - for each flag ("1---" by default). */
    fun stringValue(): String =
        "$version" + listOf(noticeGiven, optedOut, lspaCovered).joinToString("") { if (it == null) "-" else if (it) "Y" else "N" }
}
