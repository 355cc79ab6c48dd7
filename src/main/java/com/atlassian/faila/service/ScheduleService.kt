/*
 * Queues scheduling requests for failas as SQS messages and exposes two GET endpoints that trigger
 * them. scheduleAll reports the total faila count to StatsD and then sends one message per faila.
 * schedule does the same for one faila, looked up by service id. Both paths build their messages
 * in sendMessageToScheduleFaila, which marks each message with the SCHEDULE type for the listener.
 */
package com.atlassian.faila.service

import com.amazon.sqs.javamessaging.message.SQSObjectMessage
import com.atlassian.faila.model.Faila
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import com.atlassian.faila.sqs.FailaMessageListener
import com.timgroup.statsd.StatsDClient
import javax.jms.MessageProducer
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("faila")
open class ScheduleService @Autowired constructor(
    private val serviceInstanceManager: ServiceInstanceManager,
    private val messageProducer: MessageProducer,
    private val statsDClient: StatsDClient
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(ScheduleService::class.java)
    }

    @RequestMapping(value = ["schedule"], method = [RequestMethod.GET])
    fun scheduleAll() {
        try {
            LOG.info("Syncing schedule for all existing failas")
            val existingFailas = serviceInstanceManager.listFailas()
            // The faila collection is iterated by each count() call and again by forEach.
            LOG.info("Found ${existingFailas.count()} failas to schedule")
            statsDClient.gauge("serviceinstances.total", existingFailas.count().toLong())

            // A failing send stops the loop, so failas after it are not queued on this run.
            existingFailas.forEach {
                sendMessageToScheduleFaila(it)
            }
        } catch (e: Exception) {
            LOG.error("Failed to scheduleAll existing failas", e)
        }
    }

    @RequestMapping(value = ["schedule/{service_id}"], method = [RequestMethod.GET])
    open fun schedule(@PathVariable(name = "service_id") serviceId: String) = serviceInstanceManager.findFaila(serviceId)?.let {
        LOG.debug("Scheduling next execution for faila '$serviceId'")
        sendMessageToScheduleFaila(it)
    }

    /**
     * Queues a SCHEDULE-typed SQS message carrying the whole faila, so the listener computes the
     * next fire.
     */
    private fun sendMessageToScheduleFaila(faila: Faila) {
        // The faila itself becomes the message payload, so it must be serializable for the send to
        // succeed.
        val scheduleMessage = SQSObjectMessage(faila)
        scheduleMessage.setStringProperty("type", FailaMessageListener.FailaMessageType.SCHEDULE.toString())
        messageProducer.send(scheduleMessage)
    }
}
