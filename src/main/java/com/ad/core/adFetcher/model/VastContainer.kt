package com.ad.core.adFetcher.model

import com.obleno.obfuscated.vast.VastContainerParser
import com.obleno.obfuscated.xml.XmlTagReader

/** One parsed VAST document: its ads in document order and its VAST-level Error URLs. */
data class VastContainer(
    var version: String? = null,
    var ads: MutableList<Ad>? = null,
    var errorList: MutableList<String>? = null,
    var xmlString: String? = null
) {
    class Builder {
        private var xml = ""

        fun vastXMLContentString(xml: String): Builder = apply { this.xml = xml }

        /** Null when the document cannot be parsed; a VAST with neither ads nor errors is returned as is. */
        fun build(): VastContainer? = try {
            XmlTagReader(xml).readElement(VastContainerParser::class.java, "VAST").vastContainer
        } catch (e: Exception) {
            null
        }
    }
}
