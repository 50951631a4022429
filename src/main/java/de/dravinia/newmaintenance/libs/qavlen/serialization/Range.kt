package de.dravinia.newmaintenance.libs.qavlen.serialization

/** A number must lie between [min] and [max], both included; a side left open is unbounded. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Range(val min: Double = -Double.MAX_VALUE, val max: Double = Double.MAX_VALUE)
