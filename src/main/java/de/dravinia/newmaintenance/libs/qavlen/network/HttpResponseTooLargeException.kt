package de.dravinia.newmaintenance.libs.qavlen.network

/** Thrown when a response body exceeds [limit] bytes. */
public class HttpResponseTooLargeException(public val limit: Long) : RuntimeException("Response body exceeds $limit bytes")
