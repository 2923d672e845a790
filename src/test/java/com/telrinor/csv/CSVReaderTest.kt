package com.telrinor.csv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.StringReader
import java.io.StringWriter

/** CSVReader reads back exactly what CSVWriter writes. */
class CSVReaderTest {

    /**
     * A null field is written bare and an empty string is written too, so both must come back as
     * empty fields.
     */
    @Test
    fun readsBackWhatTheWriterWrote() {
        // Commas, quotes (also doubled and at a field's end), line breaks (\n and \r\n) and empty
        // fields inside rows; a null field is written bare and reads back empty.
        val rows = listOf(
            arrayOf<String?>("1", "a, b", "say \"hi\"", "line1\nline2", "", "x\r\ny"),
            arrayOf<String?>("2", null, "\"\"", ",", "end\""),
            arrayOf<String?>("")
        )
        val out = StringWriter()
        val writer = CSVWriter(out)
        rows.forEach { writer.writeNext(it) }
        writer.close()

        val reader = CSVReader(StringReader(out.toString()))
        for (row in rows) {
            // Each row must come back in writing order, field for field.
            assertEquals(row.map { it ?: "" }, reader.readNext()!!.toList())
        }
        // The last row holds one empty field and must not be taken for the end; only after it does
        // readNext give null.
        assertNull(reader.readNext())
        reader.close()
    }
}
