package com.obleno.datacollector.internal.model

/** One activity transition: activity is a 5-character mask (STILL, RUNNING, WALKING, ON_BICYCLE, IN_VEHICLE), transition ENTER, EXIT or UNKNOWN. */
data class ActivityData(val timestamp: Long, val activity: String, val transition: String)
