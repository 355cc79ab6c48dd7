/*
 * Runs schedules in an in-process Quartz scheduler that is created and started when this bean is
 * constructed. scheduleJob finds the first cron time after now and stores the instance id,
 * comma-joined ASGs and that time in epoch millis in the job data. It then sets a one-shot trigger
 * for that time and returns the same millis as a string. When the trigger fires,
 * SendExecuteMessageJob deletes its job, builds an EXECUTE-typed SQS message carrying every job
 * data entry as a string property, and sends it. The producer it sends with is read from the
 * scheduler context.
 */
package com.atlassian.faila.scheduler

import com.amazon.sqs.javamessaging.message.SQSObjectMessage
import com.atlassian.faila.sqs.FailaMessageListener
import org.quartz.CronExpression
import org.quartz.Job
import org.quartz.JobBuilder.newJob
import org.quartz.JobExecutionContext
import org.quartz.Scheduler
import org.quartz.TriggerBuilder.newTrigger
import org.quartz.impl.StdSchedulerFactory
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Date
import javax.jms.Message
import javax.jms.MessageProducer

@Component
class QuartzJobScheduler @Autowired constructor(messageProducer: MessageProducer) : JobScheduler {

    companion object {
        private val LOG = LoggerFactory.getLogger(QuartzJobScheduler::class.java)
    }

    /**
     * Quartz creates job instances itself through a no-argument constructor, so the producer
     * reaches jobs through the scheduler context instead.
     */
    private val scheduler: Scheduler = StdSchedulerFactory().scheduler.apply {
        context["messageProducer"] = messageProducer
        start()
    }

    class SendExecuteMessageJob : Job {
        private val log = LoggerFactory.getLogger(SendExecuteMessageJob::class.java)

        override fun execute(context: JobExecutionContext) {
            // deleteJob also removes the job's trigger, so each scheduled job sends at most one
            // message.
            context.scheduler.deleteJob(context.jobDetail.key)
            log.debug("Time to execute faila '${context.jobDetail.jobDataMap["service_instance_id"]}'")

            val executeMessage: Message = SQSObjectMessage("")
            executeMessage.setStringProperty("type", FailaMessageListener.FailaMessageType.EXECUTE.toString())
            // Keys become property names service_instance_id, asgs and next_fire; the Long
            // next_fire is sent as its decimal string.
            context.jobDetail.jobDataMap.forEach { key, value ->
                executeMessage.setStringProperty(key, value.toString())
            }
            val messageProducer: MessageProducer = context.scheduler.context["messageProducer"] as MessageProducer
            messageProducer.send(executeMessage)
        }
    }

    override fun scheduleJob(schedule: String, serviceInstanceId: String, asgs: Set<String>): String {
        val jobDetail = newJob(SendExecuteMessageJob::class.java).build()
        // An invalid expression throws here, before any job is added to the scheduler.
        val cronExpression = CronExpression(schedule)
        val nextFireDate = cronExpression.getNextValidTimeAfter(Date())
        val nextFireTime = nextFireDate.time
        jobDetail.jobDataMap["service_instance_id"] = serviceInstanceId
        jobDetail.jobDataMap["asgs"] = asgs.joinToString(",")
        jobDetail.jobDataMap["next_fire"] = nextFireTime
        // No repeat schedule is set, so only the first cron occurrence fires; later ones need
        // another scheduleJob call.
        val trigger = newTrigger()
                .startAt(nextFireDate)
                .build()
        scheduler.scheduleJob(jobDetail, trigger)

        LOG.debug("Job '${jobDetail.key}' scheduled for '$serviceInstanceId'")
        return nextFireTime.toString()
    }
}
