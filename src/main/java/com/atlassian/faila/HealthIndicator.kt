/*
 * Reports the service as up on every actuator health check, without consulting any dependency or
 * condition first.
 */
package com.atlassian.faila

import org.springframework.boot.actuate.health.AbstractHealthIndicator
import org.springframework.boot.actuate.health.Health
import org.springframework.stereotype.Component

@Component
class HealthIndicator: AbstractHealthIndicator() {

    override fun doHealthCheck(builder: Health.Builder) {
        builder.up()
    }
}
