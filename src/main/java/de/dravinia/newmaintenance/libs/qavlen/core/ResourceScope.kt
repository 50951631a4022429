/*
 * Gathers closeable resources and closes them all once. own() pushes each resource onto the front
 * of a deque under a lock, so close() drains the newest first.
 */
package de.dravinia.newmaintenance.libs.qavlen.core

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deterministically closes child resources in reverse registration order. Closing
 * is irreversible, so a resource can never be registered after its scope closed.
 */
class ResourceScope : AutoCloseable {
    private val closed = AtomicBoolean()
    private val lock = Any()
    private val resources = ArrayDeque<AutoCloseable>()

    fun <T : AutoCloseable> own(resource: T): T {
        // Checking the flag and adding happen under one lock, so close() cannot drain the deque
        // between them. A resource that arrives late is closed at once, outside the lock.
        val alreadyClosed = synchronized(lock) {
            if (closed.get()) true
            else {
                resources.addFirst(resource)
                false
            }
        }
        if (alreadyClosed) resource.close()
        return resource
    }

    override fun close() {
        // Only the first caller gets past this; later calls close nothing.
        if (!closed.compareAndSet(false, true)) return
        val owned = synchronized(lock) {
            ArrayList<AutoCloseable>().also {
                while (resources.isNotEmpty()) it.add(resources.removeFirst())
            }
        }
        var failure: Throwable? = null
        owned.forEach { resource ->
            try {
                resource.close()
            } catch (exception: Throwable) {
                // The first failure is rethrown with later ones added as suppressed, so every
                // resource is still closed.
                val primary = failure
                if (primary == null) failure = exception
                else primary.addSuppressed(exception)
            }
        }
        failure?.let { throw it }
    }
}
