/*
 * Stores failas only as ASG tags through CloudManager. Every lookup, and through findFaila also
 * update, delete and setFailaNextFire, rebuilds all failas by scanning every tagged ASG. Each
 * change rewrites the whole tag. The nextFire field in the JSON serves findFailaAndResetNextFire
 * as a claim, so one scheduled run executes once.
 */
package com.atlassian.faila.servicebroker.instances.tags

import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.cloud.aws.AWSCloudManager.Companion.FAILA_TAG_PREFIX
import com.atlassian.faila.exceptions.AsgNotFoundException
import com.atlassian.faila.exceptions.OutdatedScheduledFailaException
import com.atlassian.faila.model.Faila
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import com.fasterxml.jackson.databind.ObjectMapper
import org.slf4j.LoggerFactory
import org.springframework.cloud.servicebroker.exception.ServiceInstanceDoesNotExistException

/**
 * Keeps each faila as one tag on its ASGs: the key is "faila:" and the service instance id, the
 * value the faila's other settings as JSON. A faila's ASGs are the ones that carry its tag.
 */
class TagsServiceInstanceManager(private val cloudManager: CloudManager) : ServiceInstanceManager() {

    companion object {
        private val LOG = LoggerFactory.getLogger(TagsServiceInstanceManager::class.java)
        private val MAPPER = ObjectMapper()
    }

    override fun createFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila {
        LOG.info("Creating new faila resource for $serviceInstanceId, parameters: $parameters")
        val faila = failaFromMap(serviceInstanceId, parameters)
        putFailaTag(faila)
        return faila
    }

    /**
     * An unknown id is only logged, so deleting twice succeeds. The tag comes off exactly the ASGs
     * that carry it now.
     */
    override fun deleteFaila(serviceInstanceId: String) {
        LOG.info("Deleting faila resource for '$serviceInstanceId'")
        val faila = findFaila(serviceInstanceId)
        if (faila == null) {
            LOG.info("Faila '$serviceInstanceId' does not exists, so nothing to delete")
        } else {
            cloudManager.deleteTag(faila.asgs, FAILA_TAG_PREFIX + serviceInstanceId)
        }
    }

    override fun updateFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila {
        val faila = findFaila(serviceInstanceId)
        if (faila == null) {
            LOG.error("Couldn't update service instance '$serviceInstanceId', it doesn't exist")
            throw ServiceInstanceDoesNotExistException(serviceInstanceId)
        }
        val updatedFaila = failaFromMap(serviceInstanceId, parameters)
        // updatedFaila is built from the id and the request parameters alone, taking nothing from
        // the stored faila. When the two are equal, no tag is touched.
        if (faila == updatedFaila) {
            return faila
        }
        // The old tag comes off the old ASGs first, so an ASG dropped from the set loses it. Until
        // the put, no ASG carries the tag and findFaila gives null.
        cloudManager.deleteTag(faila.asgs, FAILA_TAG_PREFIX + serviceInstanceId)
        putFailaTag(updatedFaila)
        return updatedFaila
    }

    override fun listFailas(): Iterable<Faila> {
        val tagsOfAsgs = cloudManager.getTaggedAsgIds().mapNotNull { asg -> cloudManager.getFailaTag(asg)?.let { asg to it } }
        // Groups ASGs by tag key, and the JSON is read from the first ASG of each group. For
        // example, web and worker both tagged faila:f give one faila f with asgs {web, worker}.
        return tagsOfAsgs.groupBy { it.second.first }.values.map { asgTags ->
            failaFromTag(asgTags.first().second, asgTags.map { it.first }.toSet())
        }
    }

    override fun findFailaAndResetNextFire(serviceInstanceId: String, nextFire: String, asgs: Set<String>): Faila {
        val tag = try {
            cloudManager.getFailaTag(asgs)
        } catch (e: AsgNotFoundException) {
            // an ASG that is gone no longer carries the tag this run was scheduled from
            null
        }
        // Any of three cases makes the run outdated: no tag, tags that differ across the ASGs
        // (getFailaTag gives null), or a key for another id.
        if (tag == null || tag.first != FAILA_TAG_PREFIX + serviceInstanceId) {
            throw OutdatedScheduledFailaException()
        }
        val faila = failaFromTag(tag, asgs)
        // Example: stored "100" and message "99" is outdated. "100" matches, is cleared to "" and
        // written back, so a redelivered "100" is outdated too.
        if (faila.nextFire != nextFire) {
            throw OutdatedScheduledFailaException()
        }
        faila.nextFire = ""
        putFailaTag(faila)
        return faila
    }

    override fun setFailaNextFire(serviceInstanceId: String, nextFire: String) {
        val faila = findFaila(serviceInstanceId)
        // An unknown id is skipped without error, for example one deleted before its schedule
        // message was handled.
        if (faila != null) {
            faila.nextFire = nextFire
            putFailaTag(faila)
        }
    }

    override fun findFaila(serviceInstanceId: String): Faila? = listFailas().find { it.id == serviceInstanceId }

    private fun putFailaTag(faila: Faila) {
        // id and asgs stay out of the JSON: the id is in the key, and the asgs are the ASGs that
        // carry it.
        val value = MAPPER.writeValueAsString(mapOf(
            "type" to faila.type,
            "schedule" to faila.schedule,
            "dryRun" to faila.dryRun,
            "probability" to faila.probability,
            "nextFire" to faila.nextFire))
        cloudManager.putTag(faila.asgs, Pair(FAILA_TAG_PREFIX + faila.id, value))
    }

    private fun failaFromTag(tag: Pair<String, String>, asgs: Set<String>): Faila {
        @Suppress("UNCHECKED_CAST")
        val value = MAPPER.readValue(tag.second, Map::class.java) as Map<String, Any>
        return failaFromMap(tag.first.removePrefix(FAILA_TAG_PREFIX), value + ("asgs" to asgs.toList())).also {
            // A tag whose JSON lacks nextFire gives the string "null", because Kotlin's toString
            // on null returns "null".
            it.nextFire = value["nextFire"].toString()
        }
    }
}
