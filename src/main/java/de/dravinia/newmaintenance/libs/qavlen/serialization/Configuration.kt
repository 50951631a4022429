package de.dravinia.newmaintenance.libs.qavlen.serialization

/** Header comment lines written above the first key of a typed configuration's file. */
@Target(AnnotationTarget.CLASS)
annotation class Configuration(vararg val header: String)
