package com.atlassian.faila.exceptions

/**
 * A cloud call failed while performing a faila; the message is what the client is answered.
 */
class PerformFailaException(message: String, cause: Throwable): Exception(message, cause)
