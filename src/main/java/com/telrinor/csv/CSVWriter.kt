package com.telrinor.csv

import java.io.IOException
import java.io.PrintWriter
import java.io.Writer

/**
 * Writes rows of delimited text. When a quote character is set, every non-null field is wrapped in
 * it.
 */
class CSVWriter  /**
 * Constructs CSVWriter with supplied separator and quote char.
 *
 * @param writer the writer to an underlying CSV source.
 * @param separator the delimiter to use for separating entries.
 * @param quotechar the character to use for quoted elements
 * @param escapechar the character to use for escaping a quote or escape character
 * @param lineEnd the line feed terminator to use
 */
@JvmOverloads constructor(
        writer: Writer,
        private val separator: Char = DEFAULT_SEPARATOR,
        private val quotechar: Char = DEFAULT_QUOTE_CHARACTER,
        private val escapechar: Char = DEFAULT_ESCAPE_CHARACTER,
        private val lineEnd: String = DEFAULT_LINE_END
) {
    private val pw: PrintWriter

    /**
     * Writes the next line to the file.
     *
     * @param nextLine a string array with each comma-separated element as a separate
     * entry.
     */
    fun writeNext(nextLine: Array<String?>?) {
        if (nextLine == null) return
        val sb = StringBuffer()
        for ((i, nextElement) in nextLine.withIndex()) {
            if (i != 0) {
                sb.append(separator)
            }
            // A null field writes nothing between its separators. For example, ["a", null, "b"]
            // becomes "a",,"b".
            if (nextElement == null) continue
            if (quotechar != NO_QUOTE_CHARACTER) sb.append(quotechar)
            for (j in 0 until nextElement.length) {
                val nextChar = nextElement[j]
                // With the defaults the escape and quote characters are both '"', so a quote
                // inside a field is doubled. For example, a"b becomes "a""b".
                if (escapechar != NO_ESCAPE_CHARACTER && nextChar == quotechar) {
                    sb.append(escapechar).append(nextChar)
                } else if (escapechar != NO_ESCAPE_CHARACTER && nextChar == escapechar) {
                    sb.append(escapechar).append(nextChar)
                } else {
                    sb.append(nextChar)
                }
            }
            if (quotechar != NO_QUOTE_CHARACTER) sb.append(quotechar)
        }
        sb.append(lineEnd)
        pw.write(sb.toString())
    }

    /**
     * Flush underlying stream to writer.
     *
     */
    @Throws(IOException::class)
    fun flush() {
        pw.flush()
    }

    /**
     * Close the underlying stream writer flushing any buffered content.
     *
     */
    @Throws(IOException::class)
    fun close() {
        pw.flush()
        pw.close()
    }

    companion object {
        /**
         * A NUL character turns the feature off, so it cannot also be used as a real escape or
         * quote character.
         */
        val NO_ESCAPE_CHARACTER = '\u0000'
        val NO_QUOTE_CHARACTER = '\u0000'
        /**
         * These defaults are mutable and shared, so changing one affects every writer constructed
         * afterwards.
         */
        var DEFAULT_ESCAPE_CHARACTER = '"'
        var DEFAULT_SEPARATOR = ','
        var DEFAULT_QUOTE_CHARACTER = '"'
        var DEFAULT_LINE_END = "\n"
    }

    init {
        this.pw = PrintWriter(writer)
    }
}
