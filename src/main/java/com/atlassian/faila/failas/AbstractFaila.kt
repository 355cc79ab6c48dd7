/*
 * Base for failure actions. perform rolls against the faila's probability, picks a random instance
 * from its auto scaling groups and records a metric. It then hands the instance to the dry-run or
 * real hook that each subclass implements.
 */
package com.atlassian.faila.failas

import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.model.Faila
import com.timgroup.statsd.StatsDClient
import org.slf4j.LoggerFactory
import java.util.Random

abstract class AbstractFaila(val cloudManager: CloudManager, private val statsDClient: StatsDClient) {
    companion object {
        private val LOG = LoggerFactory.getLogger(AbstractFaila::class.java)
    }

    abstract fun doRealFaila(instanceId: String)
    abstract fun doDryRunFaila(instanceId: String)

    open fun perform(faila: Faila) {
        // nextInt(100) gives 0 to 99, so probability acts as a percentage: with 30, rolls 0 to 29
        // proceed and 30 to 99 skip. A probability of 0 always skips, and 100 or more never does.
        if (Random().nextInt(100) >= faila.probability) {
            LOG.info("Random decides not to perform faila for '${faila.id}' this time")
            statsDClient.increment("perform", "type:${faila.type}", "action:skipped")
            return
        }

        // The executed metric comes after this lookup, so if the lookup throws, no executed count
        // is recorded.
        val instanceId = cloudManager.getRandomInstanceFromAsgs(faila.asgs)
        statsDClient.increment("perform", "type:${faila.type}", "dryRun:${faila.dryRun}", "action:executed")
        if (faila.dryRun) {
            doDryRunFaila(instanceId)
        } else {
            doRealFaila(instanceId)
        }
    }
}
