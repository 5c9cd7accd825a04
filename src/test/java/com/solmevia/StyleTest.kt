/*
 * Tests of Style.parse, Avatar and NumberFormatter. Structural errors are gathered into one
 * StyleValidationError with a path for each fault, component aliases and colour references are
 * checked, and numbers are written in a fixed decimal form.
 */
package com.solmevia

import com.solmevia.error.CircularColorReferenceError
import com.solmevia.error.StyleValidationError
import com.solmevia.internal.util.NumberFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StyleTest {
    /**
     * A minimal document: a 10 by 10 canvas that draws component a, with caller-given components
     * and colours.
     */
    private fun style(components: String, colors: String = "{}") = """
        {"canvas":{"width":10,"height":10,"elements":[{"type":"component","name":"a"}]},
         "components":$components,"colors":$colors}
    """

    @Test
    fun structuralErrorsAreReportedTogether() {
        val error = assertThrows(StyleValidationError::class.java) {
            // Five faults in one document: width is a string, height is absent, elements is an
            // object, and component a lacks height and variants. The paths come back in that
            // order.
            Style.parse("""{"canvas":{"width":"x","elements":{}},"components":{"a":{"width":1}}}""")
        }
        val paths = error.details.map { it.instancePath }
        assertEquals(
            listOf("/canvas/width", "/canvas/height", "/canvas/elements", "/components/a/height", "/components/a/variants"),
            paths,
        )
    }

    @Test
    fun aliasChainsAndUnknownTargetsAreRefused() {
        val base = """"a":{"width":1,"height":1,"variants":{"v":{"elements":[]}}}"""
        // c extends b, which itself extends a; only c's extends is reported, so an alias may not
        // point at another alias.
        val chain = assertThrows(StyleValidationError::class.java) {
            Style.parse(style("""{$base,"b":{"extends":"a"},"c":{"extends":"b"}}"""))
        }
        assertEquals("/components/c/extends", chain.details.single().instancePath)
        val unknown = assertThrows(StyleValidationError::class.java) {
            Style.parse(style("""{$base,"b":{"extends":"missing"}}"""))
        }
        assertTrue(unknown.message!!.contains("unknown component \"missing\""))
    }

    @Test
    fun aCircularColourReferenceIsRefused() {
        val components = """{"a":{"width":1,"height":1,"variants":{"v":{"elements":[]}}}}"""
        val colors = """{"skin":{"values":["#fff"],"contrastTo":"hair"},"hair":{"values":["000"],"notEqualTo":["skin"]}}"""
        // The cycle is found when the Avatar is built, not at parse time, and the chain ends by
        // repeating its first colour.
        val error = assertThrows(CircularColorReferenceError::class.java) {
            Avatar(Style.parse(style(components, colors)), mapOf("seed" to "x"))
        }
        assertEquals(listOf("skin", "hair", "skin"), error.chain)
    }

    @Test
    fun numbersAreRoundedAndWrittenAsJavaScriptDoes() {
        // The results fit rounding to five decimal places, with minus zero written as 0; format
        // writes 1e21 in full, while javascriptString uses exponent form.
        assertEquals("0.00001", NumberFormatter.format(0.000005))
        assertEquals("0", NumberFormatter.format(-0.000002))
        assertEquals("2", NumberFormatter.format(2.0))
        assertEquals("1000000000000000000000", NumberFormatter.format(1e21))
        assertEquals("1e+21", NumberFormatter.javascriptString(1e21))
    }
}
