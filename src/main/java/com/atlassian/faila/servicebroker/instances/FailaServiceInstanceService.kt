/*
 * Handles the Open Service Broker provision, update and deprovision calls for failas. Storage goes
 * to ServiceInstanceManager and scheduling to ScheduleService, which gets only the instance id.
 * Create and update store the faila before scheduling it, so the scheduler reads stored state.
 * Nothing here catches exceptions, so the broker framework turns them into the HTTP answer.
 */
package com.atlassian.faila.servicebroker.instances

import com.atlassian.faila.service.ScheduleService
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cloud.servicebroker.exception.ServiceInstanceExistsException
import org.springframework.cloud.servicebroker.model.instance.CreateServiceInstanceRequest
import org.springframework.cloud.servicebroker.model.instance.CreateServiceInstanceResponse
import org.springframework.cloud.servicebroker.model.instance.DeleteServiceInstanceRequest
import org.springframework.cloud.servicebroker.model.instance.DeleteServiceInstanceResponse
import org.springframework.cloud.servicebroker.model.instance.UpdateServiceInstanceRequest
import org.springframework.cloud.servicebroker.model.instance.UpdateServiceInstanceResponse
import org.springframework.cloud.servicebroker.service.ServiceInstanceService
import org.springframework.stereotype.Service

/**
 * The broker's service instances are failas: provisioning creates and schedules one, updating
 * changes and reschedules it, deprovisioning deletes it.
 */
@Service
class FailaServiceInstanceService @Autowired constructor(
    private val serviceInstanceManager: ServiceInstanceManager,
    private val scheduleService: ScheduleService
) : ServiceInstanceService {

    companion object {
        private val LOG = LoggerFactory.getLogger(FailaServiceInstanceService::class.java)
    }

    override fun createServiceInstance(request: CreateServiceInstanceRequest): CreateServiceInstanceResponse {
        val serviceInstanceId = request.serviceInstanceId
        // This check must come before hasFaila. Any instance that reaches the hasFaila test has
        // passed it, so an existing instance with the same parameters gets 200 with
        // instanceExisted, and one with other parameters gets 409 Conflict.
        if (serviceInstanceManager.hasFailaWithDifferentParameters(serviceInstanceId, request.parameters)) {
            throw ServiceInstanceExistsException(serviceInstanceId, request.serviceDefinitionId)
        }
        if (serviceInstanceManager.hasFaila(serviceInstanceId)) {
            LOG.info("Faila '$serviceInstanceId' already exists with the same parameters")
            return CreateServiceInstanceResponse.builder().instanceExisted(true).build()
        }
        serviceInstanceManager.createFaila(serviceInstanceId, request.parameters)
        scheduleService.schedule(serviceInstanceId)
        // A newly stored and scheduled faila gets the empty response, which the broker sends as
        // 201 Created.
        return CreateServiceInstanceResponse.builder().build()
    }

    override fun updateServiceInstance(request: UpdateServiceInstanceRequest): UpdateServiceInstanceResponse {
        serviceInstanceManager.updateFaila(request.serviceInstanceId, request.parameters)
        // This runs even when updateFaila found nothing to change. With the tags manager, an
        // unknown id throws before this line, so nothing is scheduled.
        scheduleService.schedule(request.serviceInstanceId)
        return UpdateServiceInstanceResponse.builder().build()
    }

    override fun deleteServiceInstance(request: DeleteServiceInstanceRequest): DeleteServiceInstanceResponse {
        // Nothing is unscheduled here. With the tags manager, a run that is already queued finds
        // no tag and is rejected as outdated.
        serviceInstanceManager.deleteFaila(request.serviceInstanceId)
        return DeleteServiceInstanceResponse.builder().build()
    }
}
