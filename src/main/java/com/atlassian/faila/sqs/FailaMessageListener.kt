/*
 * Reads the string property "type" of each JMS message to choose a branch. SCHEDULE carries a
 * Faila object: its schedule goes to JobScheduler, and the returned next fire is stored. EXECUTE
 * carries the id, the comma-joined ASG names and the next fire as string properties, and these go
 * to ExecuteService. Any exception is logged and swallowed before acknowledge is reached.
 */
package com.atlassian.faila.sqs

import com.atlassian.faila.model.Faila
import com.atlassian.faila.scheduler.JobScheduler
import com.atlassian.faila.service.ExecuteService
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import javax.jms.Message
import javax.jms.MessageListener
import javax.jms.ObjectMessage
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Consumes the tasks queue: SCHEDULE messages set up the next run of a faila, EXECUTE messages
 * perform it. A message is acknowledged once handled; one that fails stays on the queue and comes
 * back.
 */
@Component
class FailaMessageListener @Autowired constructor(
    private val jobScheduler: JobScheduler,
    private val serviceInstanceManager: ServiceInstanceManager,
    private val executeService: ExecuteService
) : MessageListener {

    companion object {
        private val LOG = LoggerFactory.getLogger(FailaMessageListener::class.java)
    }

    enum class FailaMessageType {
        SCHEDULE,
        EXECUTE
    }

    override fun onMessage(message: Message) {
        try {
            // An unknown or missing type throws here, so the message is logged and left
            // unacknowledged like any other failure.
            when (FailaMessageType.valueOf(message.getStringProperty("type"))) {
                FailaMessageType.SCHEDULE -> {
                    val faila = (message as ObjectMessage).`object` as Faila
                    // The returned value is what findFailaAndResetNextFire later compares with the
                    // EXECUTE message's next_fire.
                    val nextFire = jobScheduler.scheduleJob(faila.schedule, faila.id, faila.asgs)
                    serviceInstanceManager.setFailaNextFire(faila.id, nextFire)
                }
                FailaMessageType.EXECUTE -> executeService.executeScheduledFaila(
                    message.getStringProperty("service_instance_id"),
                    message.getStringProperty("asgs").split(",").toSet(),
                    message.getStringProperty("next_fire"))
            }
            message.acknowledge()
        } catch (e: Exception) {
            LOG.error("Failed to handle message '${message.jmsMessageID}'", e)
        }
    }
}
