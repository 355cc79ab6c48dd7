/*
 * Turns a PerformFailaException that escapes any controller into an HTTP 424 Failed Dependency
 * response carrying the exception message. Each occurrence is counted as perform.failed and logged
 * with its stack trace first.
 */
package com.atlassian.faila.exceptions

import com.timgroup.statsd.StatsDClient
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cloud.servicebroker.model.error.ErrorMessage
import org.springframework.core.annotation.Order
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * Order 1 gives this advice precedence over advice with a higher order value, so it handles
 * PerformFailaException before any broader handler does.
 */
@ControllerAdvice
@Order(1)
class FailaExceptionHandler {
    companion object {
        val LOG = LoggerFactory.getLogger(FailaExceptionHandler::class.java)
    }

    @Autowired
    lateinit var statsDClient: StatsDClient

    @ExceptionHandler(PerformFailaException::class)
    @ResponseStatus(HttpStatus.FAILED_DEPENDENCY)
    @ResponseBody
    fun handlePerformFailaException(ex: PerformFailaException): ErrorMessage {
        statsDClient.increment("perform.failed")
        LOG.error("Unexpected exception while performing faila", ex)
        // The response body holds only the message, while the full stack trace goes to the log.
        return ErrorMessage(ex.message)
    }
}
