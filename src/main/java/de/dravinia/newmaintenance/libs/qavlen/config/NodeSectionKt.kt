@file:JvmName("NodeSectionKt")

package de.dravinia.newmaintenance.libs.qavlen.config

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * A standalone section over an in-memory [root] tree, with its own lock and no
 * change listener or message cache.
 */
internal fun detachedSection(root: MutableMap<String, Any?>): ConfigSection =
    NodeSection(ReentrantReadWriteLock(), path = "", root = { root })
