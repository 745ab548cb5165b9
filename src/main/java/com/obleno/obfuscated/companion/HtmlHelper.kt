/*
 * Prepares HTML for display. wrapHtml pulls any existing head out of the markup, and
 * addViewportHead rebuilds it with an image-fitting style and a fixed viewport. wrapBody adds a
 * centered, margin-free body where none exists. buildImagePage builds a one-image page instead.
 */
package com.obleno.obfuscated.companion

class HtmlHelper {
    companion object {
        fun wrapBody(html: String): String {
            // Only the exact text <body> matches, so a body tag with attributes is not recognized.
            return if (html.contains("<body>")) {
                html
            } else {
                "<body style='padding:0;margin:0;text-align:center'>$html</body>"
            }
        }

        /**
         * The indices must bound the <head>...</head> block of this same html, and they are
         * ignored when it has no <head>.
         */
        fun addViewportHead(html: String, startTagIndex: Int, endTagIndex: Int): String {
            val head = StringBuilder()
            if (!html.contains("<head>")) {

                head.append("<head>")
                head.append("<style>img{width: 100%; height: 100%; object-fit: contain;}</style>")
                head.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\"/>")
                head.append("</head>")
            } else {
                var hd = html.substring(startTagIndex, endTagIndex)
                hd = hd.replaceFirst(
                    "<head>",
                    "<head><style>img{width: 100%; height: 100%; object-fit: contain;}</style>" +
                            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\"/>"
                )
                head.append(hd)
            }
            return head.toString()
        }

        fun wrapHtml(htmlData: String): String {
            var html = htmlData
            var startTagIndex: Int = html.indexOf("<head>")
            // If </head> is absent this gives 6, not -1, so the removal below relies on the start
            // index and the order check.
            val endTagIndex: Int = html.indexOf("</head>") + "</head>".length

            if (startTagIndex != -1 && endTagIndex != -1 && endTagIndex > startTagIndex) {
                html = html.removeRange(startTagIndex, endTagIndex).toString()
            }

            val body = StringBuilder()
            if (!htmlData.contains("<html>")) {
                body.append("<html>")
                // Reads from htmlData, the unmodified input, so the indices still point at the
                // head; for <p>x</p> this yields <html><head>style, meta</head><body
                // style=...><p>x</p></body></html>.
                body.append(addViewportHead(htmlData, startTagIndex, endTagIndex))
                body.append(wrapBody(html))
                body.append("</html>")
            } else {
                body.append(
                    html.replaceFirst(
                        "<html>", "<html>" + addViewportHead(
                            htmlData,
                            startTagIndex, endTagIndex
                        )
                    )
                )
            }
            return body.toString()
        }


        /**
         * This function receive the image URL and will add it to `<img>` html tag
         */
        fun buildImagePage(staticRes: String): String {
            // staticRes goes into the src attribute exactly as given, without escaping.
            val body = "<body>" + "<img src=\"" + staticRes + "\">" + "</body>"
            return "<html>" + "<head>" +
                    "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/>" +
                    "<style>img{width: 100%; height: 100%; object-fit: contain;}" +
                    "</style>" +
                    "</head>" + body + "</html>"
        }

    }
}
