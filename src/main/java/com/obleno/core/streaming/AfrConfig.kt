package com.obleno.core.streaming

/** The app's AFR settings; only held by AnalyticsConfigManager. */
class AfrConfig
