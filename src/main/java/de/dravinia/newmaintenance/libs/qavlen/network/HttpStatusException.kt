package de.dravinia.newmaintenance.libs.qavlen.network

/** Thrown for a non-2xx HTTP response. */
public class HttpStatusException(public val status: Int, public val body: String) : RuntimeException("HTTP $status: ${body.take(200)}")
