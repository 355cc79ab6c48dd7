/*
 * Maps a faila type string to a new action object wired with the shared cloud manager and metrics
 * client.
 */
package com.atlassian.faila.failas

import com.atlassian.faila.cloud.CloudManager
import com.timgroup.statsd.StatsDClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class FailaManager @Autowired constructor(private val cloudManager: CloudManager,
                                          private val statsDClient: StatsDClient) {

    /**
     * Only termination is recognised, matched exactly and case-sensitively; any other value throws
     * IllegalArgumentException.
     */
    fun fromType(type: String): AbstractFaila = when(type) {
        "termination" -> TerminationFaila(cloudManager, statsDClient)
        else -> throw IllegalArgumentException("Unknown faila type '$type'")
    }
}
