package de.dravinia.newmaintenance.libs.qavlen.serialization

/** The length of a string, or the size of a collection or map, must lie between [min] and [max]. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Length(val min: Int = 0, val max: Int = Int.MAX_VALUE)
