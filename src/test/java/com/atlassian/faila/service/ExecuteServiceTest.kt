/*
 * Unit-tests ExecuteService.executeScheduledFaila with a mocked manager, scheduler and
 * FailaManager. The tests pin down how failures are treated. An outdated run stops before anything
 * is performed or rescheduled. A missing or empty ASG during perform is swallowed, and the faila
 * is still rescheduled.
 */
package com.atlassian.faila.service

import com.atlassian.faila.exceptions.AsgNotFoundException
import com.atlassian.faila.exceptions.EmptyAsgException
import com.atlassian.faila.exceptions.OutdatedScheduledFailaException
import com.atlassian.faila.failas.AbstractFaila
import com.atlassian.faila.failas.FailaManager
import com.atlassian.faila.model.Faila
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import org.junit.Test
import org.mockito.Mockito.`when`
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions

class ExecuteServiceTest {
    private val serviceInstanceManager = mock(ServiceInstanceManager::class.java)
    private val scheduleService = mock(ScheduleService::class.java)
    private val failaManager = mock(FailaManager::class.java)
    private val executeService = ExecuteService(serviceInstanceManager, scheduleService, failaManager)

    @Test
    fun `an outdated run is skipped and not rescheduled`() {
        // The exception is thrown from inside an answer, which Mockito allows even for a checked
        // exception the method does not declare; thenThrow would reject that.
        doAnswer { throw OutdatedScheduledFailaException() }
            .`when`(serviceInstanceManager).findFailaAndResetNextFire("f", "1", setOf("web"))

        executeService.executeScheduledFaila("f", setOf("web"), "1")

        verifyNoInteractions(failaManager, scheduleService)
    }

    @Test
    fun `a missing or empty ASG is skipped and the faila is still rescheduled`() {
        val faila = Faila.fromMap(mapOf("id" to "f", "asgs" to listOf("web")))
        val termination = mock(AbstractFaila::class.java)
        `when`(serviceInstanceManager.findFailaAndResetNextFire("f", "1", setOf("web"))).thenReturn(faila)
        `when`(failaManager.fromType(faila.type)).thenReturn(termination)
        // These are consecutive answers: the first perform throws AsgNotFoundException, the second
        // EmptyAsgException.
        doAnswer { throw AsgNotFoundException() }.doAnswer { throw EmptyAsgException() }.`when`(termination).perform(faila)

        executeService.executeScheduledFaila("f", setOf("web"), "1")
        executeService.executeScheduledFaila("f", setOf("web"), "1")

        verify(termination, times(2)).perform(faila)
        // Each failed run still rescheduled "f".
        verify(scheduleService, times(2)).schedule("f")
    }
}
