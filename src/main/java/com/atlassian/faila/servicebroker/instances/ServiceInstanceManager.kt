package com.atlassian.faila.servicebroker.instances

import com.atlassian.faila.model.Faila

/**
 * Storage contract for Faila records keyed by service instance id; subclasses decide where they
 * live.
 */
abstract class ServiceInstanceManager {

    /**
     * Creates ASG parameters object to store in DynamoDB
     */
    abstract fun createFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila

    /**
     * Deletes Faila from DynamoDB
     */
    abstract fun deleteFaila(serviceInstanceId: String)

    /**
     * Updates Faila in Dynamo with new parameters and returns it
     */
    abstract fun updateFaila(serviceInstanceId: String, parameters: Map<String, Any>): Faila

    /**
     * Gets a list of all Failas from Dynamo
     */
    abstract fun listFailas(): Iterable<Faila>

    /**
     * If Faila's getNextFire() and getAsgs() match the ones passed to this method - it's not outdated and its nextFire is reset. Otherwise, the thrown
     * exception OutdatedScheduledFailaException will be caught by scheduler and it won't dispatch the message.
     */
    abstract fun findFailaAndResetNextFire(serviceInstanceId: String, nextFire: String, asgs: Set<String>): Faila

    /**
     * Updates nextFire attribute of this scheduled faila which is used later to check if it's outdated or not
     */
    abstract fun setFailaNextFire(serviceInstanceId: String, nextFire: String)

    /**
     * Retrieves A Faila
     */
    abstract fun findFaila(serviceInstanceId: String): Faila?

    /**
     * Checks if a given Faila is present
     */
    fun hasFaila(serviceInstanceId: String): Boolean {
        return findFaila(serviceInstanceId) != null
    }

    /**
     * Returns false when no Faila exists, so a missing record is never reported as a parameter
     * conflict.
     */
    fun hasFailaWithDifferentParameters(serviceInstanceId: String, parameters: Map<String, Any>): Boolean {
        val existingFaila = findFaila(serviceInstanceId) ?: return false
        // Builds the candidate with the same id as the stored one, so equality compares parameters
        // rather than ids.
        val newFaila = failaFromMap(serviceInstanceId, parameters)
        return existingFaila != newFaila
    }

    /**
     * The id is set after parsing, so an id inside the parameters map never decides which record
     * this is.
     */
    protected fun failaFromMap(serviceInstanceId: String, parameters: Map<String, Any>) = Faila.fromMap(parameters).also {
        it.id = serviceInstanceId
    }

}
