/*
 * Builds the JMS objects for one SQS tasks queue as Spring beans, each fed into the next: an SQS
 * client, a connection over it, one session, the queue, then a producer and a consumer that share
 * that session. Two client beans, both named sqsClient, are split by profile annotations. The
 * local one targets the configured endpoint with fixed credentials and creates the queue if it is
 * missing. The consumer bean starts message delivery.
 */
package com.atlassian.faila.sqs.config

import com.amazon.sqs.javamessaging.ProviderConfiguration
import com.amazon.sqs.javamessaging.SQSConnection
import com.amazon.sqs.javamessaging.SQSConnectionFactory
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.services.sqs.AmazonSQS
import com.amazonaws.services.sqs.AmazonSQSClientBuilder
import com.amazonaws.services.sqs.model.QueueDoesNotExistException
import com.atlassian.faila.annotations.LocalProfile
import com.atlassian.faila.annotations.NonLocalProfile

import javax.jms.Connection
import javax.jms.MessageConsumer
import javax.jms.MessageListener
import javax.jms.MessageProducer
import javax.jms.Queue
import javax.jms.Session

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SQSConfig {

    companion object {
        private val LOG = LoggerFactory.getLogger(SQSConfig::class.java)
    }

    /**
     * Region defaults to us-east-1, while the queue name and endpoint default to an empty string
     * when their properties are unset.
     */
    @Value("\${SQS_TASKS_QUEUE_REGION:us-east-1}")
    private var sqsTasksQueueRegion: String? = null

    @Value("\${SQS_TASKS_QUEUE_NAME:}")
    private var sqsTasksQueueName: String? = null

    @Value("\${SQS_TASKS_QUEUE_ENDPOINT:}")
    private var sqsTasksQueueEndpoint: String? = null


    @Bean(name = arrayOf("sqsClient"))
    @NonLocalProfile
    open fun sqsClient(): AmazonSQS {
        val sqsClientBuilder = AmazonSQSClientBuilder.standard()

        // The region is applied only when non-empty, so setting the property blank leaves region
        // selection to the builder's own defaults.
        if (!sqsTasksQueueRegion.isNullOrEmpty()) {
            LOG.debug("Setting SQS region to: $sqsTasksQueueRegion")
            sqsClientBuilder.withRegion(sqsTasksQueueRegion)
        }

        return sqsClientBuilder.build()
    }

    @Bean(name = arrayOf("sqsClient"))
    @LocalProfile
    open fun localSqsClient(): AmazonSQS {
        val sqsClientBuilder = AmazonSQSClientBuilder.standard()

        LOG.debug("Building local SQS client with endpoint: $sqsTasksQueueEndpoint")
        // The region given here is the signing region paired with the custom endpoint URL.
        val endpointConfiguration = AwsClientBuilder.EndpointConfiguration(sqsTasksQueueEndpoint, sqsTasksQueueRegion)

        sqsClientBuilder.withEndpointConfiguration(endpointConfiguration)
        sqsClientBuilder.withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials("test", "test")))

        val localSqsClient = sqsClientBuilder.build()
        // This runs before the client is returned, so the beans that build the queue from this
        // client find it already existing.
        initLocalSqs(localSqsClient)
        return localSqsClient
    }

    // Creates the tasks queue on the local SQS endpoint if it does not exist yet
    private fun initLocalSqs(localSqsClient: AmazonSQS) {
        try {
            // Only the missing-queue exception leads to createQueue; any other failure propagates
            // and fails bean creation.
            localSqsClient.getQueueUrl(sqsTasksQueueName)
        } catch (e: QueueDoesNotExistException) {
            localSqsClient.createQueue(sqsTasksQueueName)
        }
    }

    @Bean
    open fun sqsConnection(
            sqsClient: AmazonSQS
    ): SQSConnection {
        val sqsConnectionFactory = SQSConnectionFactory(ProviderConfiguration(), sqsClient)
        return sqsConnectionFactory.createConnection()
    }

    @Bean
    open fun sqsSession(sqsConnection: SQSConnection): Session {
        // The session is non-transacted with CLIENT_ACKNOWLEDGE, so consumed messages are
        // acknowledged only when the receiving code calls acknowledge().
        return sqsConnection.createSession(false, Session.CLIENT_ACKNOWLEDGE)
    }

    @Bean
    open fun sqsQueue(session: Session): Queue {
        return session.createQueue(sqsTasksQueueName)
    }

    @Bean
    open fun messageProducer(
            queue: Queue,
            session: Session
    ): MessageProducer {
        return session.createProducer(queue)
    }

    @Bean
    open fun messageConsumer(
            queue: Queue,
            session: Session,
            connection: Connection,
            messageListener: MessageListener
    ): MessageConsumer {
        val consumer = session.createConsumer(queue)
        consumer.messageListener = messageListener
        // The connection is started after the listener is attached; under JMS, no messages reach
        // the listener until the connection starts.
        connection.start()
        return consumer
    }
}
