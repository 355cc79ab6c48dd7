/*
 * Checks the "termination" faila from FailaManager against a mocked CloudManager, with a no-op
 * StatsD client. The probability cases repeat runs: at 0, fifty runs must not touch the cloud
 * manager at all; at 100, each of twenty runs terminates the chosen instance.
 */
package com.atlassian.faila.failas

import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.model.Faila
import com.timgroup.statsd.NoOpStatsDClient
import org.junit.Test
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions

class TerminationFailaTest {
    private val cloudManager = mock(CloudManager::class.java)
    private val failaManager = FailaManager(cloudManager, NoOpStatsDClient())

    private fun perform(probability: Int, dryRun: Boolean) = failaManager.fromType("termination").perform(
        Faila.fromMap(mapOf("id" to "f", "asgs" to listOf("web"), "probability" to probability, "dryRun" to dryRun)))

    @Test
    fun `probability 0 never runs`() {
        repeat(50) { perform(0, false) }

        // No interaction at all means that at probability 0 not even an instance is chosen.
        verifyNoInteractions(cloudManager)
    }

    @Test
    fun `probability 100 always terminates the chosen instance`() {
        `when`(cloudManager.getRandomInstanceFromAsgs(setOf("web"))).thenReturn("i-1")

        repeat(20) { perform(100, false) }

        verify(cloudManager, times(20)).terminateInstance("i-1")
    }

    @Test
    fun `a dry run chooses an instance and does not terminate it`() {
        `when`(cloudManager.getRandomInstanceFromAsgs(setOf("web"))).thenReturn("i-1")

        perform(100, true)

        // A dry run still asks for an instance; only the termination is left out.
        verify(cloudManager).getRandomInstanceFromAsgs(setOf("web"))
        verify(cloudManager, never()).terminateInstance(anyString())
    }

    @Test(expected = IllegalArgumentException::class)
    fun `an unknown type is refused`() {
        // Any type string other than a known one makes fromType throw.
        failaManager.fromType("reboot")
    }
}
