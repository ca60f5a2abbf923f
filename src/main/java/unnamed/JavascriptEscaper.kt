/*
 * Backslash-escapes quotes, backslashes and line terminators so text can be spliced into a quoted
 * JavaScript string.
 */
package unnamed

object JavascriptEscaper {
    /** Makes [text] safe inside a single-quoted JavaScript string literal. */
    @JvmStatic
    fun escape(text: String): String {
        // The extra 8 characters leave room for a few escapes before the builder grows.
        val out = StringBuilder(text.length + 8)
        for (c in text) {
            when (c) {
                '\\' -> out.append("\\\\")
                '\'' -> out.append("\\'")
                '"' -> out.append("\\\"")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\u2028' -> out.append("\\u2028")
                '\u2029' -> out.append("\\u2029")
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
