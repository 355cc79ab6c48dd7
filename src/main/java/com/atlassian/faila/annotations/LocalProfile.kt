/*
 * Marks beans or methods that Spring creates only while the compose profile or the inttest profile
 * is active; the annotation is kept at runtime for reflection.
 */
package com.atlassian.faila.annotations

import org.springframework.context.annotation.Profile

@Target(AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.CLASS, AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Profile("compose | inttest")
annotation class LocalProfile
