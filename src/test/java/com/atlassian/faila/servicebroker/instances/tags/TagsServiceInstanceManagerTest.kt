/*
 * Exercises TagsServiceInstanceManager directly against the test context's CloudManager. The
 * manager is built lazily because the autowired field is set only after construction, and reading
 * it earlier would throw. assertOutdated, at the end, is also used by the DynamoDB test.
 */
package com.atlassian.faila.servicebroker.instances.tags

import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.exceptions.OutdatedScheduledFailaException
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.cloud.servicebroker.exception.ServiceInstanceDoesNotExistException
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TagsServiceInstanceManagerTest {
    @Autowired
    private lateinit var cloudManager: CloudManager

    private val manager by lazy { TagsServiceInstanceManager(cloudManager) }

    private val id = UUID.randomUUID().toString()

    @Test(expected = ServiceInstanceDoesNotExistException::class)
    fun `updating an unknown id is refused`() {
        manager.updateFaila(id, mapOf("asgs" to listOf("cron")))
    }

    @Test
    fun `an update that moves ASGs moves the tag`() {
        // Only asgs change, from cron to empty; a group with no instances can still carry the tag.
        manager.createFaila(id, mapOf("asgs" to listOf("cron"), "probability" to 30))

        manager.updateFaila(id, mapOf("asgs" to listOf("empty"), "probability" to 30))

        assertNull(cloudManager.getFailaTag("cron"))
        assertEquals("faila:$id", cloudManager.getFailaTag("empty")!!.first)
        assertEquals(setOf("empty"), manager.findFaila(id)!!.asgs)
        manager.deleteFaila(id)
    }

    @Test
    fun `a run is claimed once and only with the stored next fire`() {
        manager.createFaila(id, mapOf("asgs" to listOf("cron")))
        manager.setFailaNextFire(id, "100")

        // The stored value is "100". "99" is outdated and changes nothing; "100" claims the run
        // and clears it to ""; a repeated "100" is then outdated.
        assertOutdated { manager.findFailaAndResetNextFire(id, "99", setOf("cron")) }
        manager.findFailaAndResetNextFire(id, "100", setOf("cron"))
        assertEquals("", manager.findFaila(id)!!.nextFire)
        assertOutdated { manager.findFailaAndResetNextFire(id, "100", setOf("cron")) }
        manager.deleteFaila(id)
    }
}

fun assertOutdated(call: () -> Unit) {
    try {
        call()
        // fail throws AssertionError, which the catch does not take, so a call that returns
        // normally fails the test; any other exception escapes as well.
        fail("expected OutdatedScheduledFailaException")
    } catch (e: OutdatedScheduledFailaException) {
    }
}
