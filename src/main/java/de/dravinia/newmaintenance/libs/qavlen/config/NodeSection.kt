package de.dravinia.newmaintenance.libs.qavlen.config

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A tree-backed [ConfigSection] addressing the node at its dot-[path] from the root
 * of a shared tree.
 *
 * @param lock guards the tree this section reads and writes.
 * @param changed called with the full dot-path after a write or removal that changed the tree.
 * @param root supplies the tree's root map.
 */
internal class NodeSection(
    private val lock: ReentrantReadWriteLock,
    override val path: String,
    private val changed: ((String) -> Unit)? = null,
    val messages: MessageCache? = null,
    private val root: () -> MutableMap<String, Any?>,
) : ConfigSection {

    /**
     * An empty path addresses the root itself, so it adds no segments to the paths this section
     * builds.
     */
    private val prefix: List<String> = if (path.isEmpty()) emptyList() else segments(path)

    override fun contains(path: String): Boolean =
        lock.read { lookup(root(), absolute(path)) !== Missing }

    override fun get(path: String): Any? =
        lock.read { lookup(root(), absolute(path)).let { if (it === Missing) null else normalize(it) } }

    /**
     * Writes [value], normalized to neutral form. [changed] is notified only when
     * the stored value differs from the previous one.
     */
    override fun set(path: String, value: Any?) {
        // Normalizing before taking the write lock keeps only the lookup and put inside the locked
        // region.
        val copy = normalize(value)
        val absolute = absolute(path)
        val modified = lock.write {
            val previous = lookup(root(), absolute)
            put(root(), absolute, copy)
            // On a first write, previous is Missing, so the write counts as a change.
            previous != copy
        }
        // The listener runs after the write lock is released, so a callback that touches the tree
        // is not run under this write lock.
        if (modified) {
            changed?.invoke(absolute.joinToString("."))
        }
    }

    override fun remove(path: String): Boolean {
        val absolute = absolute(path)
        val removed = lock.write {
            delete(root(), absolute)
        }
        // As in set, notification happens outside the lock.
        if (removed) {
            changed?.invoke(absolute.joinToString("."))
        }
        return removed
    }

    override fun keys(deep: Boolean): Set<String> = lock.read {
        val node = own() ?: return@read emptySet()
        if (deep) leafPaths(node) else node.keys.toSet()
    }

    override fun toMap(): Map<String, Any?> = lock.read {
        val node = own() ?: return@read emptyMap()
        deepCopy(node)
    }

    override fun getSection(path: String): ConfigSection? {
        return lock.read {
            val absolute = absolute(path)
            if (lookup(root(), absolute) is Map<*, *>) {
                // The new section shares lock, listener, cache and root, so its writes land in the
                // same tree.
                NodeSection(lock, absolute.joinToString("."), changed, messages, root)
            } else null
        }
    }

    /**
     * The nearest `prefix` string declared by an enclosing section, probed from the
     * innermost enclosing group outwards to the root; null when none declares one.
     */
    fun enclosingPrefix(): String? = lock.read {
        // For path "a.b.c" this probes "a.b.prefix", then "a.prefix", then "prefix"; the section's
        // own "prefix" key is never probed.
        for (i in prefix.size - 1 downTo 0) {
            val value = lookup(root(), prefix.take(i) + MESSAGE_PREFIX_KEY) as? String
            if (value != null) return@read value
        }
        null
    }

    /** The map at this section's path, or null when there is no map there. */
    private fun own(): MutableMap<String, Any?>? =
        if (prefix.isEmpty()) root() else lookup(root(), prefix) as? MutableMap<String, Any?>

    /** [relative] appended to this section's own path, as full-tree segments. */
    private fun absolute(relative: String): List<String> = prefix + segments(relative)

    override fun toString(): String = "ConfigSection(path='$path')"
}

/**
 * A standalone section over an in-memory [root] tree, with its own lock and no
 * change listener or message cache.
 */
internal fun detachedSection(root: MutableMap<String, Any?>): ConfigSection =
    NodeSection(ReentrantReadWriteLock(), path = "", root = { root })
