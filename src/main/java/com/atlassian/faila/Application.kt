/*
 * Boots the Spring application from the command line and passes every argument through to
 * runApplication.
 */
package com.atlassian.faila

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
open class Application

fun main(args: Array<String>) {
    runApplication<Application>(*args)
}
