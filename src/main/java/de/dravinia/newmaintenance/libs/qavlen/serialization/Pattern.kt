package de.dravinia.newmaintenance.libs.qavlen.serialization

/** A string must match [regex] as a whole. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Pattern(val regex: String)
