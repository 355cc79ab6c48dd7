package com.atlassian.faila

import org.springframework.boot.autoconfigure.SpringBootApplication

/**
 * Spring Boot entry point; component scanning starts from this package.
 */
@SpringBootApplication
open class Application
