/*
 * Schedules work for a service instance and its ASGs from a schedule string.
 */
package com.atlassian.faila.scheduler

interface JobScheduler {
    fun scheduleJob(schedule: String, serviceInstanceId: String, asgs: Set<String>): String
}
