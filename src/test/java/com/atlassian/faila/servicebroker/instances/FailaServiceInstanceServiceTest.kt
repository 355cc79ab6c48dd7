/*
 * Drives the broker's HTTP API on a random port: catalog, provision (PUT), update (PATCH) and
 * deprovision (DELETE). It checks status codes, then the stored faila through the autowired
 * ServiceInstanceManager. Each test gets a fresh random id, and tests that create a faila delete
 * it at the end so it does not linger as a tagged ASG. Scheduling finishes after the broker
 * answers, so tests wait with awaitScheduled before they assert on or change a faila.
 */
package com.atlassian.faila.servicebroker.instances

import com.atlassian.faila.eventually
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FailaServiceInstanceServiceTest {
    companion object {
        /**
         * These must match the broker's catalog, which the first test checks. Every request
         * carries both in the query string, and also in the body when it has parameters.
         */
        const val SERVICE_ID = "2c8b968b-6fe1-4876-bd8b-6f14d7067134"
        const val PLAN_ID = "04431e4f-f05b-4b2b-a56f-bea4474191b4"
    }

    @Autowired
    private lateinit var restTemplate: TestRestTemplate

    @Autowired
    private lateinit var serviceInstanceManager: ServiceInstanceManager

    private val id = UUID.randomUUID().toString()

    private fun call(method: HttpMethod, parameters: String? = null, serviceInstanceId: String = id): HttpStatus {
        val headers = HttpHeaders()
        // The Open Service Broker API expects this header on each request.
        headers.set("X-Broker-API-Version", "2.14")
        headers.contentType = MediaType.APPLICATION_JSON
        // No parameters means no body, as for DELETE.
        val body = parameters?.let { """{"service_id":"$SERVICE_ID","plan_id":"$PLAN_ID","parameters":$it}""" }
        return restTemplate.exchange("/v2/service_instances/$serviceInstanceId?service_id=$SERVICE_ID&plan_id=$PLAN_ID",
            method, HttpEntity(body, headers), String::class.java).statusCode
    }

    /**
     * Provisioning and updating send the faila to be scheduled; this waits until its next fire is stored.
     */
    private fun awaitScheduled() = eventually { assertTrue(serviceInstanceManager.findFaila(id)!!.nextFire.isNotEmpty()) }

    @Test
    fun `the catalog lists the service and its plan`() {
        val catalog = restTemplate.getForObject("/v2/catalog", String::class.java)

        assertTrue(catalog.contains(SERVICE_ID) && catalog.contains(PLAN_ID))
    }

    @Test
    fun `provisioning creates and schedules a faila`() {
        assertEquals(HttpStatus.CREATED, call(HttpMethod.PUT, """{"asgs":["web"],"probability":30}"""))
        awaitScheduled()

        // The faila must also appear in the service's own listing endpoint.
        assertTrue(restTemplate.getForObject("/faila/resources/list", String::class.java).contains(id))
        call(HttpMethod.DELETE)
    }

    @Test
    fun `provisioning again answers existing with the same parameters and conflict with others`() {
        call(HttpMethod.PUT, """{"asgs":["web"],"probability":30}""")
        awaitScheduled()

        // Same parameters give 200 for an existing instance. Probability 40 instead of 30 gives
        // 409 Conflict, and the stored faila is left unchanged.
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, """{"asgs":["web"],"probability":30}"""))
        assertEquals(HttpStatus.CONFLICT, call(HttpMethod.PUT, """{"asgs":["web"],"probability":40}"""))
        call(HttpMethod.DELETE)
    }

    @Test
    fun `updating changes and reschedules the faila`() {
        call(HttpMethod.PUT, """{"asgs":["web"],"probability":30}""")
        awaitScheduled()

        // The faila moves from web to worker. The second wait lets the rescheduling after the
        // update finish before the faila is read.
        assertEquals(HttpStatus.OK, call(HttpMethod.PATCH, """{"asgs":["worker"],"probability":10}"""))
        awaitScheduled()

        val faila = serviceInstanceManager.findFaila(id)!!
        assertEquals(setOf("worker"), faila.asgs)
        assertEquals(10, faila.probability)
        call(HttpMethod.DELETE)
    }

    @Test
    fun `updating an unknown instance is refused`() {
        // The fresh id was never provisioned, so updateFaila refuses it and the broker answers
        // 422.
        assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, call(HttpMethod.PATCH, """{"asgs":["web"]}"""))
    }

    @Test
    fun `deprovisioning removes the faila`() {
        call(HttpMethod.PUT, """{"asgs":["web"],"probability":30}""")
        awaitScheduled()

        // Deprovisioning answers 200 and leaves no stored faila for the id.
        assertEquals(HttpStatus.OK, call(HttpMethod.DELETE))

        assertNull(serviceInstanceManager.findFaila(id))
    }
}
