/*
 * Carries out the cloud operations through Spring-injected AWS Auto Scaling and EC2 clients. A
 * random group is picked, then a random instance in it, and both names are put in the logging MDC.
 * terminateInstance then logs under that context, and AWS client errors in these two steps become
 * PerformFailaException. Groups are marked by tags whose key starts with the faila prefix. Listing
 * reads every page of groups, while lookups by name describe one group at a time and throw when it
 * is missing.
 */
package com.atlassian.faila.cloud.aws

import com.amazonaws.AmazonClientException
import com.amazonaws.services.autoscaling.AmazonAutoScalingAsync
import com.amazonaws.services.autoscaling.model.AutoScalingGroup
import com.amazonaws.services.autoscaling.model.CreateOrUpdateTagsRequest
import com.amazonaws.services.autoscaling.model.DeleteTagsRequest
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest
import com.amazonaws.services.autoscaling.model.Instance
import com.amazonaws.services.autoscaling.model.Tag
import com.amazonaws.services.autoscaling.model.TagDescription
import com.amazonaws.services.ec2.AmazonEC2
import com.amazonaws.services.ec2.model.TerminateInstancesRequest
import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.exceptions.AsgNotFoundException
import com.atlassian.faila.exceptions.EmptyAsgException
import com.atlassian.faila.exceptions.PerformFailaException
import java.util.Random
import org.slf4j.LoggerFactory
import org.slf4j.MDC
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class AWSCloudManager @Autowired constructor(
        private val autoScalingClient: AmazonAutoScalingAsync,
        private val ec2Client: AmazonEC2
) : CloudManager {

    /**
     * Picks a group uniformly from asgs, then a random instance of it. An empty set fails inside
     * random because the bound is zero. Only AmazonClientException is translated; the not-found
     * and empty-group exceptions from the helpers leave unchanged.
     */
    override fun getRandomInstanceFromAsgs(asgs: Set<String>): String {
        val asg = random(asgs.toList())
        // The MDC entry is not removed on return, so later log lines on this thread, such as
        // terminateInstance's, still carry the group name.
        MDC.put("ASG", asg)
        LOG.info("Getting random instance to perform faila")
        return try {
            val group = getAsgById(asg)

            // apply returns the id unchanged while also recording it in the MDC.
            getRandomInstance(group).instanceId.apply {
                MDC.put("instanceId", this)
            }
        } catch (amazonClientException: AmazonClientException) {
            throw PerformFailaException("Failed to get ASG instances from AWS", amazonClientException)
        }
    }

    /**
     * Sends one terminate request for the single id. The result is not inspected, so only a client
     * exception signals failure.
     */
    override fun terminateInstance(instanceId: String) {
        LOG.info("Terminating instance")
        try {
            ec2Client.terminateInstances(TerminateInstancesRequest().withInstanceIds(instanceId))
        } catch (amazonClientException: AmazonClientException) {
            throw PerformFailaException("Failed to terminate instance", amazonClientException)
        }
    }

    /**
     * Returns the names of all describable groups that carry a faila-prefixed tag. A describe
     * failure is logged and yields an empty list rather than an exception, so callers see it as no
     * tagged groups.
     */
    override fun getTaggedAsgIds(): List<String> {
        LOG.debug("Looking for tagged ASGs")
        // The try is an expression whose value is the flattened group list, while a client error
        // returns from the whole method. generateSequence is lazy: each further page is fetched
        // only as toList consumes the previous one, and a null token ends it.
        val asgList: List<AutoScalingGroup> =
                try {
                    // Every page of the describe call is read, following its next token.
                    generateSequence(autoScalingClient.describeAutoScalingGroups(DescribeAutoScalingGroupsRequest())) { page ->
                        page.nextToken?.let { autoScalingClient.describeAutoScalingGroups(DescribeAutoScalingGroupsRequest().withNextToken(it)) }
                    }.flatMap { it.autoScalingGroups }.toList()
                } catch (amazonClientException: AmazonClientException) {
                    LOG.error("Failed to get ASG list from AWS", amazonClientException)
                    return emptyList()
                }

        // A group counts as tagged when any tag key starts with the prefix; the tag's value is not
        // checked.
        return asgList.filter { getFailaTag(it.tags) != null }
            .map { it.autoScalingGroupName }
            .apply {
                LOG.debug("${this.size} tagged ASGs found")
            }
    }

    /**
     * Builds one tag per group with the same key and value and sends all of them in a single
     * request. For example, groups {a, b} give two tags. propagateAtLaunch makes instances
     * launched later carry the tag. Client exceptions are not caught here.
     */
    override fun putTag(asgs: Set<String>, tag: Pair<String, String>) {
        LOG.debug("Tagging ASGs '$asgs' with tag key: '${tag.first}' and value: '${tag.second}'")
        val tagsToPut = tagsForAsgs(asgs) {
            Tag()
                .withKey(tag.first)
                .withValue(tag.second)
                .withResourceId(it)
                .withResourceType(ASG_RESOURCE_TYPE)
                .withPropagateAtLaunch(true)
        }

        autoScalingClient.createOrUpdateTags(CreateOrUpdateTagsRequest().withTags(tagsToPut))
    }

    /**
     * Removes the key from every listed group in one request. No value is set, so the key alone
     * selects the tag. Other faila-prefixed keys stay in place.
     */
    override fun deleteTag(asgs: Set<String>, key: String) {
        LOG.debug("Deleting tag '$key' from ASGs '$asgs'")
        val tagsToDelete = tagsForAsgs(asgs) {
            Tag()
                .withKey(key)
                .withResourceId(it)
                .withResourceType(ASG_RESOURCE_TYPE)
        }

        autoScalingClient.deleteTags(DeleteTagsRequest().withTags(tagsToDelete))
    }

    /**
     * Collects each ASG's faila tag into a set, so equal tags collapse. Returns the one tag, or null
     * when no ASG has a tag or the tags differ. An unknown ASG throws AsgNotFoundException.
     */
    override fun getFailaTag(asgs: Set<String>) = asgs.mapNotNull { getFailaTag(getAsgById(it).tags) }.toSet()
        .apply {
            // Example: tags (faila:x, 1) and (faila:x, 2) make a set of two, so this line logs and
            // singleOrNull gives null. An empty asgs set gives null without logging.
            if (size > 1) LOG.info("Faila parameters differs between ASGs, it's probably an update happening")
        }.singleOrNull()

    /**
     * Single-group form: returns the group's faila tag or null, and an unknown name throws from
     * getAsgById.
     */
    override fun getFailaTag(asg: String) = getAsgById(asg).tags.let { getFailaTag(it) }

    /**
     * Only the first matching tag in list order is used, so a group with two faila-prefixed keys
     * yields just one pair.
     */
    private fun getFailaTag(tags: List<TagDescription>) =
            tags.firstOrNull { it.key.startsWith(FAILA_TAG_PREFIX) }?.let {
                Pair(it.key, it.value)
            }

    private fun tagsForAsgs(asgs: Set<String>, tagFactory: (String) -> Tag) = asgs.map(tagFactory)

    /**
     * Describes only the named group and takes the first entry. Client exceptions pass through
     * uncaught, so callers handle AmazonClientException themselves.
     */
    private fun getAsgById(asgId: String): AutoScalingGroup {
        LOG.debug("Getting ASG by id: '$asgId'")
        val asgList = autoScalingClient.describeAutoScalingGroups(
            DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(asgId))
                .autoScalingGroups

        // A name that matches nothing yields an empty list rather than an error.
        if (asgList.isNotEmpty()) {
            return asgList[0]
        } else {
            LOG.warn("Failed to find ASG '$asgId'")
            throw AsgNotFoundException()
        }
    }

    /**
     * Checking for emptiness first gives EmptyAsgException instead of a failure from random on a
     * zero bound.
     */
    private fun getRandomInstance(asg: AutoScalingGroup): Instance {
        if (asg.instances.isEmpty()) {
            LOG.warn("No instances in ASG '${asg.autoScalingGroupName}'")
            throw EmptyAsgException()
        }

        return random(asg.instances)
    }

    /**
     * Draws an index from 0 until size with a new Random on each call, so a list of three yields
     * index 0, 1 or 2. An empty list makes nextInt throw IllegalArgumentException.
     */
    private fun <E> random(list: List<E>): E {
        return list[Random().nextInt(list.size)]
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AWSCloudManager::class.java)
        /**
         * A key beginning with this prefix marks a group. The full key and its value are what
         * getFailaTag returns as the pair.
         */
        const val FAILA_TAG_PREFIX = "faila:"
        /**
         * Sent as the resource type on every tag built here, so each resource id is read as a
         * group name.
         */
        const val ASG_RESOURCE_TYPE = "auto-scaling-group"
    }
}
