/*
 * Boots the whole application on a random port and requires the actuator health body to be exactly
 * {"status":"UP"}, so any extra health detail in the body also fails the test.
 */
package com.atlassian.faila

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {
    @Autowired
    private lateinit var restTemplate: TestRestTemplate

    @Test
    fun `the service starts and is healthy`() {
        assertEquals("""{"status":"UP"}""", restTemplate.getForObject("/actuator/health", String::class.java))
    }
}
