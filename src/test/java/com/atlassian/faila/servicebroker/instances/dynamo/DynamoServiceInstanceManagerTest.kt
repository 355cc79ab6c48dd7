package com.atlassian.faila.servicebroker.instances.dynamo

import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import com.atlassian.faila.servicebroker.instances.tags.assertOutdated
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.annotation.DirtiesContext
import org.springframework.test.context.junit4.SpringRunner

/**
 * A context of its own against the same local DynamoDB as the other tests' context, so whichever
 * of the two starts second finds the table that the first one made.
 */
@RunWith(SpringRunner::class)
@SpringBootTest(properties = ["faila.instance.manager.backend=dynamo"])
@DirtiesContext
class DynamoServiceInstanceManagerTest {
    @Autowired
    private lateinit var serviceInstanceManager: ServiceInstanceManager

    @Test
    fun `a stored faila's run is claimed once, then it is deleted`() {
        val id = UUID.randomUUID().toString()
        // The ASG "cron" is the one the tags tests use too.
        serviceInstanceManager.createFaila(id, mapOf("asgs" to listOf("cron")))
        // Set by hand instead of waiting for the scheduler, so the claim below knows the value to
        // give.
        serviceInstanceManager.setFailaNextFire(id, "100")

        serviceInstanceManager.findFailaAndResetNextFire(id, "100", setOf("cron"))
        // A successful claim stores an empty nextFire.
        assertEquals("", serviceInstanceManager.findFaila(id)!!.nextFire)
        // A second claim with the same value must be refused as outdated.
        assertOutdated { serviceInstanceManager.findFailaAndResetNextFire(id, "100", setOf("cron")) }
        serviceInstanceManager.deleteFaila(id)
        assertNull(serviceInstanceManager.findFaila(id))
    }
}
