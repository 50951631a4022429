package de.dravinia.newmaintenance.libs.qavlen.serialization

/** The key must be present and not null. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Required
