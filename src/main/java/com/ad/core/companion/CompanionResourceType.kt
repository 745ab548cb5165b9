package com.ad.core.companion

/**
 * rawValue runs from 1 to 3; no type uses 0.
 */
enum class CompanionResourceType(val rawValue : Int) {
    /**
     * The value for static resources.
     */
    STATIC(1),

    /**
     * The value for iframes.
     */
    IFRAME(2),

    /**
     * The value for HTML resources.
     */
    HTML(3);

    companion object {
        /**
         * The equivalent `CompanionResourceType` for the given integer raw value.
         *
         * @param rawValue An integer representing an `CompanionResourceType`.
         *
         * @return An `CompanionResourceType` corresponding to the given raw value.
         */
        fun fromRawValue(rawValue: Int): CompanionResourceType? {
            // An unknown raw value, such as 0, returns null instead of throwing, so callers must
            // handle null.
            for (resourceType in values()) {
                if (resourceType.rawValue == rawValue) {
                    return resourceType
                }
            }
            return null
        }
    }
}
