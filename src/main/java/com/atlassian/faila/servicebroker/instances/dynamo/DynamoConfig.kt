/*
 * Builds the DynamoDB client and mapper settings used by the Spring Data DynamoDB repositories
 * under com.atlassian.faila. The table name comes from DYNAMO_RESOURCES_TABLE_NAME and reaches the
 * mapper through tableNameOverrider and the primary dynamoDBMapperConfig bean, so entities are
 * stored in that table whatever table name they declare. Two factory methods share the bean name
 * amazonDynamoDB, and the LocalProfile and NonLocalProfile annotations decide which one is
 * registered. The local one points at a configured endpoint with static keys and creates the table
 * if it is absent; the remote one relies on the SDK's default credentials and an optional region.
 */
package com.atlassian.faila.servicebroker.instances.dynamo

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig.TableNameOverride
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement
import com.amazonaws.services.dynamodbv2.model.KeyType
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput
import com.atlassian.faila.annotations.LocalProfile
import com.atlassian.faila.annotations.NonLocalProfile
import org.slf4j.LoggerFactory
import org.socialsignin.spring.data.dynamodb.repository.config.EnableDynamoDBRepositories
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary

@Configuration
@EnableDynamoDBRepositories(basePackages = arrayOf("com.atlassian.faila"))
class DynamoConfig {

    companion object {
        private val LOG = LoggerFactory.getLogger(DynamoConfig::class.java)
    }

    /**
     * Empty when the property is unset; only the local client reads it, as its endpoint.
     */
    @Value("\${amazon.dynamodb.endpoint:}")
    private var amazonDynamoDBEndpoint: String? = null

    @Value("\${amazon.aws.accesskey:null}")
    private var amazonAWSAccessKey: String? = null

    @Value("\${amazon.aws.secretkey:null}")
    private var amazonAWSSecretKey: String? = null

    /**
     * This has no default, so Spring cannot resolve the placeholder and startup fails if
     * DYNAMO_RESOURCES_TABLE_NAME is not set.
     */
    @Value("\${DYNAMO_RESOURCES_TABLE_NAME}")
    private var dynamoResourcesTableName: String? = null

    /**
     * Defaults to empty. The local client passes it as the endpoint's signing region, and the
     * remote client skips it when it is empty.
     */
    @Value("\${DYNAMO_RESOURCES_TABLE_REGION:}")
    private var dynamoResourcesTableRegion: String? = null

    /**
     * Marked primary so this config, which carries the table-name override, is the
     * DynamoDBMapperConfig picked when more than one is available.
     */
    @Bean
    @Primary
    fun dynamoDBMapperConfig(tableNameOverrider: TableNameOverride): DynamoDBMapperConfig {
        return DynamoDBMapperConfig.Builder().apply {
            withTableNameOverride(tableNameOverrider)
        }.build()
    }

    @LocalProfile
    @Bean(name = arrayOf("amazonDynamoDB"))
    @Qualifier("localAmazonDynamoDB")
    fun localAmazonDynamoDB(): AmazonDynamoDB {
        LOG.info("Building local dynamoDB client with endpoint: $amazonDynamoDBEndpoint")

        val builder = AmazonDynamoDBClientBuilder.standard().apply {
            setEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(amazonDynamoDBEndpoint, dynamoResourcesTableRegion))
        }

        // static credentials from the configured properties for the local client
        val creds = AWSStaticCredentialsProvider(BasicAWSCredentials(amazonAWSAccessKey, amazonAWSSecretKey))
        builder.withCredentials(creds)

        // initLocalDynamoDB runs on the new client before the bean is handed out, so the table
        // exists before any repository call.
        return builder.build().also { initLocalDynamoDB(it) }
    }

    private fun initLocalDynamoDB(localAmazonDynamoDB: AmazonDynamoDB) {
        // Lists from the first table, so a table that already exists is found and not created again.
        if (!localAmazonDynamoDB.listTables().tableNames.contains(dynamoResourcesTableName)) {
            // The only key is a string hash key named id, matching the String id type of FailaDAO.
            // Throughput is fixed at 5 read and 5 write units.
            localAmazonDynamoDB.createTable(CreateTableRequest().withTableName(dynamoResourcesTableName)
                .withAttributeDefinitions(AttributeDefinition().withAttributeName("id").withAttributeType("S"))
                .withKeySchema(KeySchemaElement().withKeyType(KeyType.HASH).withAttributeName("id"))
                .withProvisionedThroughput(ProvisionedThroughput().withReadCapacityUnits(5L).withWriteCapacityUnits(5L))
            )
        }
    }

    @NonLocalProfile
    @Bean(name = arrayOf("amazonDynamoDB"))
    @Qualifier("amazonDynamoDB")
    fun remoteAmazonDynamoDB(): AmazonDynamoDB {
        LOG.info("Building remote dynamoDB client")

        // If the region property is set, use it.
        val clientBuilder = AmazonDynamoDBClientBuilder.standard()
        val region = dynamoResourcesTableRegion
        if (!region.isNullOrEmpty()) {
            LOG.info("Setting dynamoDB table region to " + dynamoResourcesTableRegion)
            clientBuilder.withRegion(region)
        }

        // No credentials are set here, so the SDK's default credential provider chain supplies
        // them. With no region set, the SDK's own region lookup decides.
        return clientBuilder.build()
    }

    /**
     * Set the dynamo table name programmatically
     */
    @Bean
    fun tableNameOverrider(): TableNameOverride {
        LOG.info("Overriding table name with $dynamoResourcesTableName")
        return TableNameOverride(dynamoResourcesTableName)
    }
}
