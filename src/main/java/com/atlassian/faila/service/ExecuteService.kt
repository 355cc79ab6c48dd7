/*
 * Runs scheduled failas and lists the stored ones over REST under the "faila" path.
 * executeScheduledFaila first claims the faila through findFailaAndResetNextFire, which also
 * checks that the nextFire value is still current. It then hands the faila to the performer that
 * FailaManager picks for its type. Once a faila is claimed, the next run is always queued through
 * ScheduleService, even when execution fails.
 */
package com.atlassian.faila.service

import com.atlassian.faila.exceptions.AsgNotFoundException
import com.atlassian.faila.exceptions.EmptyAsgException
import com.atlassian.faila.exceptions.OutdatedScheduledFailaException
import com.atlassian.faila.failas.FailaManager
import com.atlassian.faila.model.Faila
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("faila")
class ExecuteService @Autowired constructor(
    private val serviceInstanceManager: ServiceInstanceManager,
    private val scheduleService: ScheduleService,
    private val failaManager: FailaManager
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ExecuteService::class.java)
    }

    @RequestMapping(value = ["resources/list"], method = [RequestMethod.GET])
    fun listResources(): Iterable<Faila> = serviceInstanceManager.listFailas()

    fun executeScheduledFaila(serviceId: String, asgs: Set<String>, nextFire: String) {
        val faila: Faila
        try {
            // When the claim is rejected as outdated, the method returns before the try/finally
            // below, so no new schedule is queued for this nextFire.
            faila = serviceInstanceManager.findFailaAndResetNextFire(serviceId, nextFire, asgs)
        } catch (e: OutdatedScheduledFailaException) {
            LOG.info("Scheduled faila '$serviceId' was either already executed or updated, skipping")
            return
        }
        try {
            LOG.info("Executing scheduled faila '$serviceId' for asgs '$asgs'")
            // The faila's type selects the performer, so each type needs a registered handler.
            failaManager.fromType(faila.type).perform(faila)
            LOG.info("Faila '$serviceId' successfully executed")
        } catch (e: AsgNotFoundException) {
            LOG.info("ASG for faila '$serviceId' was not found, skipping")
        } catch (e: EmptyAsgException) {
            LOG.info("There are no instances in asg to execute faila, skipping")
        } finally {
            scheduleService.schedule(serviceId)
        }
    }
}
