package com.telrinor.csv

import java.io.IOException
import java.io.Reader

/**
 * Reads back rows as CSVWriter writes them with its defaults: fields separated by ',', wrapped in
 * '"', a quote inside a field doubled, and line breaks allowed inside quotes. An unquoted field
 * (CSVWriter's null) reads as an empty string; a "\r" before a line end is dropped.
 */
class CSVReader(reader: Reader) {
    private val br = reader.buffered()

    /**
     * The fields of the next row, or null at the end of the input.
     */
    @Throws(IOException::class)
    fun readNext(): Array<String>? {
        // Null only when the input is already at its end. A blank line gives one empty field, for
        // example [""].
        var c = br.read()
        if (c == -1) return null
        val fields = ArrayList<String>()
        val sb = StringBuilder()
        var quoted = false
        while (c != -1) {
            val ch = c.toChar()
            if (quoted) {
                if (ch != QUOTE) {
                    sb.append(ch)
                } else {
                    // A doubled quote is a literal quote; a single one closes the field.
                    br.mark(1)
                    if (br.read() == QUOTE.code) sb.append(QUOTE) else { br.reset(); quoted = false }
                }
            } else when (ch) {
                QUOTE -> quoted = true
                SEPARATOR -> { fields.add(sb.toString()); sb.setLength(0) }
                '\n' -> break
                '\r' -> {}
                else -> sb.append(ch)
            }
            c = br.read()
        }
        // The last field is added after the line end or at end of input. "a,b," gives ["a", "b",
        // ""].
        fields.add(sb.toString())
        return fields.toTypedArray()
    }

    @Throws(IOException::class)
    fun close() {
        br.close()
    }

    companion object {
        private const val SEPARATOR = ','
        private const val QUOTE = '"'
    }
}
