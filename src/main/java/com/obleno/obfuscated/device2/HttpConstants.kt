package com.obleno.obfuscated.device2

/**
 * The HTTP methods that [HttpRequest] sends.
 */
internal object HttpConstants {
    enum class Method { GET, POST }
}
