package de.dravinia.newmaintenance.libs.qavlen.serialization

/** Comment lines written above a key of a typed configuration's file. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Comment(vararg val value: String)
