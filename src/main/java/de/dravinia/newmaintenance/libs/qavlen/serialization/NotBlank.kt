package de.dravinia.newmaintenance.libs.qavlen.serialization

/** The value must not be null, empty or whitespace only. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class NotBlank
