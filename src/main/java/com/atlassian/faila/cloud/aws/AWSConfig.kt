/*
 * Provides the AWS region and the Auto Scaling and EC2 client beans. Spring injects the region
 * bean into both client factories. Both factories go through one helper that sets either the
 * region alone or a custom endpoint with that region, so the two clients are addressed the same
 * way.
 */
package com.atlassian.faila.cloud.aws

import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.autoscaling.AmazonAutoScalingAsync
import com.amazonaws.services.autoscaling.AmazonAutoScalingAsyncClientBuilder
import com.amazonaws.services.ec2.AmazonEC2
import com.amazonaws.services.ec2.AmazonEC2AsyncClientBuilder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment

@Configuration
class AWSConfig {
    @Autowired
    private lateinit var environment: Environment

    /**
     * Local runs only: points the Auto Scaling and EC2 clients at a stand-in; empty uses AWS.
     */
    @Value("\${amazon.aws.endpoint:}")
    private var amazonAWSEndpoint: String? = null

    @Bean
    fun currentRegion(): Region {
        // Either the compose or the inttest profile switches to the SDK default region instead of
        // looking one up.
        val isInCompose = environment.activeProfiles.any { it == "compose" || it == "inttest" }

        return if (isInCompose) {
            Region.getRegion(Regions.DEFAULT_REGION)
        } else {
            // getCurrentRegion yields null when not running on EC2, and the !! then fails startup
            // with a NullPointerException.
            Regions.getCurrentRegion()!!
        }
    }

    @Bean
    fun autoscalingClient(region: Region): AmazonAutoScalingAsync {
        val clientBuilder = AmazonAutoScalingAsyncClientBuilder.standard()
        clientBuilder.withRegionOrEndpoint(region)
        return clientBuilder.build()
    }

    @Bean
    fun ec2Client(region: Region): AmazonEC2 {
        val clientBuilder = AmazonEC2AsyncClientBuilder.standard()
        clientBuilder.withRegionOrEndpoint(region)
        return clientBuilder.build()
    }

    /**
     * The builder accepts a region or an endpoint configuration but not both, so when an endpoint
     * is set the region name goes in as its signing region.
     */
    private fun <B : AwsClientBuilder<B, *>> B.withRegionOrEndpoint(region: Region): B =
        if (amazonAWSEndpoint.isNullOrEmpty()) withRegion(region.name)
        else withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(amazonAWSEndpoint, region.name))
}
