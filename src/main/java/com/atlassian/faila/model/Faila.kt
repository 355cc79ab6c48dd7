/*
 * Maps one record of the DynamoDB "resources" table: a set of ASG names, a type, a cron schedule,
 * a dry-run flag, a probability, the next fire time and an optimistic-lock version. fromMap builds
 * a record from a loosely typed map and fills in defaults for absent or mistyped optional values.
 * equals and hashCode compare only the five settings fields, so two records with different id,
 * nextFire or version still count as equal.
 */
package com.atlassian.faila.model

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBAttribute
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBVersionAttribute
import java.io.Serializable

@DynamoDBTable(tableName = "resources")
open class Faila : Serializable {

    companion object {
        const val DEFAULT_PROBABILITY = 50
        const val DEFAULT_DRY_RUN = false
        const val DEFAULT_SCHEDULE = "0 0 12 1 1 ? */65" // make this fire rarely
        const val DEFAULT_TYPE = "termination"

        fun fromMap(map: Map<String, Any?>): Faila {
            val faila = Faila()
            // An absent id yields the string "null" here rather than an exception.
            faila.id = map["id"].toString()
            // Throws if asgs is missing or not a List; non-String elements are dropped and
            // duplicates collapse into one.
            faila.asgs = (map["asgs"] as List<*>).filterIsInstance<String>().toSet()
            faila.type = map["type"]?.toString() ?: DEFAULT_TYPE
            faila.schedule = map["schedule"]?.toString() ?: DEFAULT_SCHEDULE
            // A value of the wrong type falls back to the default too, e.g. probability given as
            // "30" becomes 50.
            faila.dryRun = map["dryRun"] as? Boolean ?: DEFAULT_DRY_RUN
            faila.probability = map["probability"] as? Int ?: DEFAULT_PROBABILITY
            return faila
        }
    }

    @DynamoDBHashKey
    lateinit var id: String

    @DynamoDBAttribute
    lateinit var asgs: Set<String>

    @DynamoDBAttribute
    lateinit var type: String

    @DynamoDBAttribute
    lateinit var schedule: String

    @DynamoDBAttribute
    var dryRun: Boolean = false

    @DynamoDBAttribute
    var probability: Int = DEFAULT_PROBABILITY

    @DynamoDBAttribute
    var nextFire: String = ""

    /**
     * DynamoDBMapper uses this for optimistic locking; null means the item has not been saved yet.
     */
    @DynamoDBVersionAttribute
    var version: Long? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Faila) {
            if (asgs != other.asgs) return false
            if (type != other.type) return false
            if (schedule != other.schedule) return false
            if (dryRun != other.dryRun) return false
            if (probability != other.probability) return false
            return true
        }
        return false
    }

    /**
     * Uses the same five fields as equals; calling it before asgs, type or schedule are set throws
     * for the uninitialized lateinit.
     */
    override fun hashCode(): Int {
        var result = asgs.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + schedule.hashCode()
        result = 31 * result + dryRun.hashCode()
        result = 31 * result + probability.hashCode()
        return result
    }

    override fun toString(): String {
        return "id: $id, asgs: $asgs, type: $type, schedule: $schedule, probability: $probability"
    }
}
