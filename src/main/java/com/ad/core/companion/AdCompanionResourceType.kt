package com.ad.core.companion

/** Which companion resource the app prefers to show. */
enum class AdCompanionResourceType { HTML, IMAGE, I_FRAME, FIRST_RESOURCE_AVAILABLE }
