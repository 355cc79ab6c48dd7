/*
 * Checks Faila.fromMap's fallback rules. Absent keys get the DEFAULT_ constants, and values of the
 * wrong type give the defaults instead of being converted.
 */
package com.atlassian.faila.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FailaTest {
    @Test
    fun `fromMap fills in defaults for missing settings`() {
        val faila = Faila.fromMap(mapOf("id" to "f", "asgs" to listOf("web")))

        assertEquals(setOf("web"), faila.asgs)
        assertEquals(Faila.DEFAULT_TYPE, faila.type)
        assertEquals(Faila.DEFAULT_SCHEDULE, faila.schedule)
        assertEquals(Faila.DEFAULT_DRY_RUN, faila.dryRun)
        assertEquals(Faila.DEFAULT_PROBABILITY, faila.probability)
    }

    @Test
    fun `fromMap falls back to defaults for values of the wrong type`() {
        // The 7 is dropped from asgs, the string "true" does not count as a Boolean, and the Long
        // 10L is not taken as the probability.
        val faila = Faila.fromMap(mapOf("id" to "f", "asgs" to listOf("web", 7), "dryRun" to "true", "probability" to 10L))

        assertEquals(setOf("web"), faila.asgs)
        assertEquals(Faila.DEFAULT_DRY_RUN, faila.dryRun)
        assertEquals(Faila.DEFAULT_PROBABILITY, faila.probability)
    }
}
