package com.obleno.obfuscated.omsdk2

import android.content.Context

/**
 * Loads the OMSDK JavaScript bundled as the raw resource "omsdk_v1" and returns it as text.
 */
class OmsdkJsLoader(private val context: Context) {
    fun loadOmsdkScript(): String {
        val res = context.resources
        try {
            // A missing resource yields id 0, so openRawResource throws and the catch below
            // reports it.
            val resId = res.getIdentifier("omsdk_v1","raw", context.packageName)
            return res.openRawResource(resId).use { ins ->
                val data = ByteArray(ins.available())
                val bytesRead = ins.read(data)
                String(data, 0, bytesRead)
            }
        } catch (e: Exception) {
            // Any failure while reading the OMSDK JS is reported as a meaningful exception
            throw IllegalStateException("Could not load OMSDK JS",e)
        }
    }
}
