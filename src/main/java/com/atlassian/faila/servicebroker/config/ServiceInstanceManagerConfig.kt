/*
 * Chooses the ServiceInstanceManager backend from the faila.instance.manager.backend property.
 * Only the exact, case-sensitive value "dynamo" selects the DynamoDB-backed manager. Any other
 * value, including an unset property, selects the tag-based manager.
 */
package com.atlassian.faila.servicebroker.config

import com.atlassian.faila.cloud.CloudManager
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import com.atlassian.faila.servicebroker.instances.dynamo.DynamoServiceInstanceManager
import com.atlassian.faila.servicebroker.instances.dynamo.FailaDAO
import com.atlassian.faila.servicebroker.instances.tags.TagsServiceInstanceManager
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ServiceInstanceManagerConfig {
    @Value("\${faila.instance.manager.backend:}")
    private var failaInstanceManagerBackend: String? = null

    /**
     * Both dependencies are injected whichever backend is chosen, so each must be available as a
     * bean.
     */
    @Autowired
    private lateinit var failaDAO: FailaDAO

    @Autowired
    private lateinit var cloudManager: CloudManager

    @Bean
    open fun serviceInstanceManager(): ServiceInstanceManager {
        // The comparison is null-safe, so an unset or blank property falls through to the
        // tag-based manager.
        return if(failaInstanceManagerBackend == "dynamo") {
            DynamoServiceInstanceManager(failaDAO)
        } else {
            TagsServiceInstanceManager(cloudManager)
        }
    }
}
