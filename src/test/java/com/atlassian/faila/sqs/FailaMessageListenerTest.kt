/*
 * Runs the full loop through the message queue. A faila is stored directly, scheduling is started
 * over HTTP, and the test waits for a stored next fire and then for the batch group to have two
 * fewer instances. The schedule "0/2 * * * * ?" fires every two seconds, and probability 100
 * without dry run makes each run terminate one instance. A drop of two therefore means a run
 * executed and the faila was scheduled again.
 */
package com.atlassian.faila.sqs

import com.amazonaws.services.autoscaling.AmazonAutoScalingAsync
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest
import com.atlassian.faila.eventually
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FailaMessageListenerTest {
    @Autowired
    private lateinit var restTemplate: TestRestTemplate

    @Autowired
    private lateinit var serviceInstanceManager: ServiceInstanceManager

    @Autowired
    private lateinit var autoScalingClient: AmazonAutoScalingAsync

    private fun instanceCount(asg: String) = autoScalingClient.describeAutoScalingGroups(
        DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames(asg)).autoScalingGroups[0].instances.size

    @Test
    fun `a scheduled faila is executed at its next fire and scheduled again`() {
        val id = UUID.randomUUID().toString()
        // The count is taken first so the check is relative to the group's size at the start.
        val before = instanceCount("batch")
        serviceInstanceManager.createFaila(id, mapOf(
            "asgs" to listOf("batch"), "schedule" to "0/2 * * * * ?", "probability" to 100, "dryRun" to false))

        restTemplate.getForObject("/faila/schedule/$id", String::class.java)

        eventually { assertTrue(serviceInstanceManager.findFaila(id)!!.nextFire.isNotEmpty()) }
        eventually { assertEquals(before - 2, instanceCount("batch")) }
        // Removing the faila makes any run still queued outdated.
        serviceInstanceManager.deleteFaila(id)
    }
}
