/*
 * Supplies the StatsD client bean: a no-op client when no host is configured, so metric calls need
 * no null checks, and otherwise a non-blocking client that prefixes metrics with faila.
 */
package com.atlassian.faila.datadog

import com.timgroup.statsd.NoOpStatsDClient
import com.timgroup.statsd.NonBlockingStatsDClient
import com.timgroup.statsd.StatsDClient
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class DatadogConfig {
    @Value("\${DATADOG_STATSD_HOST:}")
    private val statsdHost: String = ""

    @Value("\${DATADOG_STATSD_PORT:8125}")
    private var statsdPort: Int = 0

    @Value("\${DATADOG_STATSD_TAGS:}")
    private val statsdTags: String = ""

    /**
     * Tags are read as a comma-separated list, so an empty tag setting splits into one empty
     * string.
     */
    @Bean
    fun statsDClient(): StatsDClient =
            if (statsdHost.isEmpty())
                NoOpStatsDClient()
            else
                NonBlockingStatsDClient("faila", statsdHost, statsdPort, *statsdTags.split(",").toTypedArray())
}
