/*
 * Runs the test context's AWSCloudManager against its Auto Scaling and EC2 endpoints. It expects
 * groups named web, worker and empty (the last with no instances) to exist and unknown not to. The
 * paging case uses a mocked client instead. Tags added here are removed in finally blocks, because
 * any faila: tag left behind would show up as a faila in other tests.
 */
package com.atlassian.faila.cloud.aws

import com.amazonaws.services.autoscaling.AmazonAutoScalingAsync
import com.amazonaws.services.autoscaling.model.AutoScalingGroup
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsResult
import com.amazonaws.services.autoscaling.model.TagDescription
import com.amazonaws.services.ec2.AmazonEC2
import com.atlassian.faila.exceptions.AsgNotFoundException
import com.atlassian.faila.exceptions.EmptyAsgException
import com.atlassian.faila.exceptions.PerformFailaException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AWSCloudManagerTest {
    @Autowired
    private lateinit var cloudManager: AWSCloudManager

    @Autowired
    private lateinit var autoScalingClient: AmazonAutoScalingAsync

    @Test
    fun `a random instance of a tagged group is one of its instances`() {
        // The faila: prefix of the key is what makes getTaggedAsgIds report worker.
        cloudManager.putTag(setOf("worker"), Pair("faila:picked", "{}"))
        try {
            assertTrue("worker" in cloudManager.getTaggedAsgIds())
            val instances = autoScalingClient.describeAutoScalingGroups(
                DescribeAutoScalingGroupsRequest().withAutoScalingGroupNames("worker")).autoScalingGroups[0].instances
            val picked = cloudManager.getRandomInstanceFromAsgs(setOf("worker"))
            assertTrue(instances.any { it.instanceId == picked })
        } finally {
            cloudManager.deleteTag(setOf("worker"), "faila:picked")
        }
    }

    @Test
    fun `groups whose faila tags differ give no tag`() {
        // The two groups get the same key with different JSON, so getFailaTag over both gives
        // null, which findFailaAndResetNextFire treats as outdated.
        cloudManager.putTag(setOf("web"), Pair("faila:differs", "{\"probability\":1}"))
        cloudManager.putTag(setOf("worker"), Pair("faila:differs", "{\"probability\":2}"))
        try {
            assertNull(cloudManager.getFailaTag(setOf("web", "worker")))
        } finally {
            cloudManager.deleteTag(setOf("web", "worker"), "faila:differs")
        }
    }

    @Test
    fun `tagged groups are found on every page`() {
        val client = mock(AmazonAutoScalingAsync::class.java)
        // Mockito matches the requests by equality. The token-less first request gets web, which
        // is untagged, and NextToken "2". Only a manager that sends that token sees the tagged
        // worker, and the expected list holds worker alone.
        `when`(client.describeAutoScalingGroups(DescribeAutoScalingGroupsRequest())).thenReturn(DescribeAutoScalingGroupsResult()
            .withAutoScalingGroups(AutoScalingGroup().withAutoScalingGroupName("web")).withNextToken("2"))
        `when`(client.describeAutoScalingGroups(DescribeAutoScalingGroupsRequest().withNextToken("2"))).thenReturn(DescribeAutoScalingGroupsResult()
            .withAutoScalingGroups(AutoScalingGroup().withAutoScalingGroupName("worker").withTags(TagDescription().withKey("faila:f").withValue("{}"))))

        assertEquals(listOf("worker"), AWSCloudManager(client, mock(AmazonEC2::class.java)).getTaggedAsgIds())
    }

    @Test(expected = EmptyAsgException::class)
    fun `an empty group has no instance to pick`() {
        // A group that exists with no instances raises a different exception from one that does
        // not exist. ExecuteService treats both as skippable.
        cloudManager.getRandomInstanceFromAsgs(setOf("empty"))
    }

    @Test(expected = AsgNotFoundException::class)
    fun `an unknown group is not found`() {
        cloudManager.getRandomInstanceFromAsgs(setOf("unknown"))
    }

    @Test(expected = PerformFailaException::class)
    fun `a failed termination is a failed perform`() {
        // A termination the cloud rejects must come back wrapped as PerformFailaException.
        cloudManager.terminateInstance("i-unknown")
    }
}
