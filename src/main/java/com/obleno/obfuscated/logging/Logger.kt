/*
 * Sends messages to android.util.Log only when the host app is debuggable; otherwise each call
 * logs nothing and returns 0. The flag is read once, when the object is first used, and stays
 * false if SdkContext.appContext is null at that moment.
 */
package com.obleno.obfuscated.logging

import android.content.pm.ApplicationInfo
import android.util.Log
import com.obleno.obfuscated.context.SdkContext

object Logger {
    // Logging is only active when the host application is debuggable
    @JvmField
    val debuggable: Boolean =
        (SdkContext.appContext?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun debug(tag: String, msg: String): Int {
        return if (debuggable) {
            Log.d(tag, msg)
        } else {
            0
        }
    }

    fun error(tag: String, msg: String): Int {
        return if (debuggable) {
            Log.e(tag, msg)
        } else{
            0
        }
    }

    fun info(tag: String, msg: String): Int {
        return if (debuggable) {
            Log.i(tag, msg)
        } else{
            0
        }
    }


    /**
     * Like error, but also passes ex so that Log prints its stack trace.
     */
    fun logException(tag: String, msg: String, ex: Exception): Int {
        return if (debuggable) {
            Log.e(tag, msg, ex)
        } else{
            0
        }
    }
}
