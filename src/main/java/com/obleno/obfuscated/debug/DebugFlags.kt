package com.obleno.obfuscated.debug

/** Turns on the OM library's own error log. */
internal object DebugFlags {
    var enabled = false
}
