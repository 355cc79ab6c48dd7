/*
 * Stores service-broker Faila records in DynamoDB through the FailaDAO repository, keyed by
 * service instance id. Every lookup goes through findFaila, and new or updated records are built
 * by failaFromMap, so their id is always the instance id. The nextFire field links two scheduling
 * calls: setFailaNextFire stamps a value, and findFailaAndResetNextFire accepts only a caller
 * holding that same value and the same asgs, then blanks it. For example, with nextFire stored as
 * X, the first reset with X succeeds and stores an empty value, so a repeat with X throws
 * OutdatedScheduledFailaException.
 */
package com.atlassian.faila.servicebroker.instances.dynamo

import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException
import com.atlassian.faila.exceptions.OutdatedScheduledFailaException
import com.atlassian.faila.model.Faila
import com.atlassian.faila.servicebroker.instances.ServiceInstanceManager
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cloud.servicebroker.exception.ServiceInstanceDoesNotExistException

class DynamoServiceInstanceManager @Autowired constructor(
        private val failaDAO: FailaDAO
) : ServiceInstanceManager() {

    companion object {
        private val LOG = LoggerFactory.getLogger(DynamoServiceInstanceManager::class.java)
    }

    override fun createFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila {
        LOG.info("Creating new faila resource for $serviceInstanceId, parameters: $parameters")
        val faila = failaFromMap(serviceInstanceId, parameters)

        LOG.info("Saving new faila resource to db")
        return failaDAO.save(faila)
    }

    override fun deleteFaila(serviceInstanceId: String) {
        LOG.info("Deleting faila resource for '$serviceInstanceId'")
        val faila = findFaila(serviceInstanceId)
        // A missing record is only logged, so deleting the same instance twice does not throw.
        if (faila == null) {
            LOG.info("Faila '$serviceInstanceId' does not exists, so nothing to delete")
        } else {
            failaDAO.delete(faila)
        }
    }

    override fun updateFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila {
        val faila = findFaila(serviceInstanceId)
        if (faila == null) {
            LOG.error("Couldn't update service instance '$serviceInstanceId', it doesn't exist")
            throw ServiceInstanceDoesNotExistException(serviceInstanceId)
        } else {
            val updatedFaila = failaFromMap(serviceInstanceId, parameters)
            // When the parameters are unchanged, nothing is written and the stored record is
            // returned. Otherwise the stored record is deleted and the rebuilt one is saved under
            // the same id.
            if (faila == updatedFaila) {
                return faila
            } else {
                failaDAO.delete(faila)
                failaDAO.save(updatedFaila)
                return updatedFaila
            }
        }
    }

    override fun listFailas(): Iterable<Faila> {
        return failaDAO.findAll()
    }

    override fun findFailaAndResetNextFire(serviceInstanceId: String, nextFire: String, asgs: Set<String>): Faila {
        val faila = findFaila(serviceInstanceId)
        if (faila == null || faila.nextFire != nextFire || faila.asgs != asgs) {
            throw OutdatedScheduledFailaException()
        }
        // Blanking nextFire here is what makes a second fire carrying the same value fail the
        // comparison above.
        faila.nextFire = ""
        try {
            failaDAO.save(faila)
            return faila
        } catch (conditionalCheckFail: ConditionalCheckFailedException) {
            // the stored faila changed in the meantime, so this schedule is outdated
            throw OutdatedScheduledFailaException()
        }
    }

    override fun setFailaNextFire(serviceInstanceId: String, nextFire: String) {
        val faila = findFaila(serviceInstanceId)
        // A missing record is ignored without error.
        if (faila != null) {
            faila.nextFire = nextFire
            failaDAO.save(faila)
        }
    }

    override fun findFaila(serviceInstanceId: String): Faila? {
        // Turns the repository's Optional into null to match the nullable return type.
        return failaDAO.findById(serviceInstanceId).orElse(null)
    }
}
