package com.atlassian.faila.cloud.aws

import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.autoscaling.AmazonAutoScalingAsync
import com.amazonaws.services.autoscaling.AmazonAutoScalingAsyncClientBuilder
import com.amazonaws.services.ec2.AmazonEC2
import com.amazonaws.services.ec2.AmazonEC2AsyncClientBuilder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment

@Configuration
class AWSConfig {
    @Autowired
    private lateinit var environment: Environment

    @Bean
    fun currentRegion(): Region {
        // Compose and integration-test runs happen off EC2, where the region cannot come from
        // instance metadata, so the SDK default region is used.
        val isInCompose = environment.activeProfiles.any { it == "compose" || it == "inttest" }

        return if (isInCompose) {
            Region.getRegion(Regions.DEFAULT_REGION)
        } else {
            // getCurrentRegion() returns null off EC2; the !! makes context startup fail instead
            // of building clients without a region.
            Regions.getCurrentRegion()!!
        }
    }

    @Bean
    fun autoscalingClient(region: Region): AmazonAutoScalingAsync {
        val clientBuilder = AmazonAutoScalingAsyncClientBuilder.standard()
        clientBuilder.withRegion(region.name)
        return clientBuilder.build()
    }

    @Bean
    fun ec2Client(region: Region): AmazonEC2 {
        val clientBuilder = AmazonEC2AsyncClientBuilder.standard()
        clientBuilder.withRegion(region.name)
        return clientBuilder.build()
    }
}
