/*
 * Collects the media children of a MediaFiles element into one MediaFiles object. MediaFile,
 * Mezzanine, InteractiveCreativeFile and ClosedCaptionFile children are each passed to their own
 * parser through reader.readChildren, and the handler keeps what comes back. Opening and closing
 * ClosedCaptionFiles moves a depth counter that gates caption reading. At the closing MediaFiles
 * tag the handler records whether any media file was kept and captures the element's XML slice.
 */
package com.obleno.obfuscated.vast

import com.ad.core.adFetcher.model.MediaFiles
import com.obleno.obfuscated.util.getXmlParser
import com.obleno.obfuscated.xml.TagHandler
import com.obleno.obfuscated.xml.XmlEventType
import com.obleno.obfuscated.xml.XmlTagReader

internal class MediaFilesParser : TagHandler {
    private var startColumn: Int? = null
    val mediaFiles = MediaFiles()
    /**
     * Open ClosedCaptionFiles elements; ClosedCaptionFile is read only at depth one.
     */
    private var closedCaptionDepth = 0
    /**
     * Starts true and becomes false only when the closing MediaFiles tag finds no accepted
     * MediaFile.
     */
    var hasMediaFiles = true

    override fun handleEvent(reader: XmlTagReader, event: XmlEventType, route: String) {
        val xmlParser = reader.getXmlParser(
                "vastParser", event,
                "vastParserEvent", route, "route"
        )

        when (event) {
            XmlEventType.START_TAG_EVENT -> {
                startColumn = xmlParser.columnNumber
            }
            XmlEventType.NEXT_TAG_EVENT -> {
                val nextRoute = XmlTagReader.childPath(route, "MediaFiles")
                when (xmlParser.name ?: return) {

                    "MediaFile" -> {
                        reader.readChildren(MediaFileParser::class.java, nextRoute).let {
                            // A MediaFile whose parser reports valid as false is dropped, so it
                            // never reaches mediaFileList or counts toward hasMediaFiles.
                            if (it.valid) it.mediaFile else null
                        }?.let {
                            mediaFiles.mediaFileList.add(it)
                        }
                    }

                    "Mezzanine" -> {
                        reader.readChildren(
                            MezzanineParser::class.java, nextRoute
                        ).mezzanine?.let {
                            // Optional lists are created on their first item, so absent children
                            // leave them null; mediaFileList is added to directly without this
                            // step.
                            if (mediaFiles.mezzanineList == null) {
                                mediaFiles.mezzanineList = ArrayList()
                            }
                            mediaFiles.mezzanineList?.add(it)
                        }
                    }

                    "InteractiveCreativeFile" -> {
                        reader.readChildren(
                            InteractiveCreativeFileParser::class.java, nextRoute
                        ).creativeFile?.let {
                            if (mediaFiles.interactiveCreativeFileList == null) {
                                mediaFiles.interactiveCreativeFileList = ArrayList()
                            }
                            mediaFiles.interactiveCreativeFileList?.add(it)
                        }
                    }

                    "ClosedCaptionFiles" -> {
                        closedCaptionDepth++
                        if (mediaFiles.closedCaptionFileList == null) {
                            mediaFiles.closedCaptionFileList = ArrayList()
                        }
                    }

                    "ClosedCaptionFile" -> {
                        if (closedCaptionDepth == 1) {
                            // At depth one the caption list already exists, because it was created
                            // when ClosedCaptionFiles opened.
                            reader.readChildren(ClosedCaptionParser::class.java, XmlTagReader.childPath(nextRoute, "ClosedCaptionFiles")).closedCaptionFile?.let {
                                mediaFiles.closedCaptionFileList?.add(it)
                            }
                        }
                    }
                }
            }
            XmlEventType.END_TAG_EVENT -> {
                when (xmlParser.name ?: return) {
                    "MediaFiles" -> {
                        // For example, three MediaFile children that are all marked invalid leave
                        // the list at size zero and set hasMediaFiles to false.
                        if (mediaFiles.mediaFileList.size == 0) {
                            this.hasMediaFiles = false
                        }
                        mediaFiles.xmlString = TagHandler.extract(reader.xmlText, startColumn, xmlParser.columnNumber)
                    }
                    "ClosedCaptionFiles" -> {
                        closedCaptionDepth--
                    }
                }
            }

            else -> {}
        }
    }
}
