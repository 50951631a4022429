package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * A change to a watched [ConfigFile], delivered to the file's [ConfigListener]s.
 *
 * @property config The file that changed.
 * @property paths The changed keys as dot paths.
 * @property reload Whether the change came from a reload.
 */
class ConfigChange(val config: ConfigFile, val paths: Set<String>, val reload: Boolean) {

    /**
     * Reports whether the change affects [path]: it does when some reported key is [path] itself,
     * one of its descendants, or one of its ancestors.
     *
     * @param path The dot path to test.
     * @return `true` when the path is affected.
     */
    fun affects(path: String): Boolean =
        paths.any { it == path || it.startsWith("$path.") || path.startsWith("$it.") }

    /**
     * Leaves out [config], so changes with equal paths and reload flag print the same text even
     * when they come from different files.
     */
    override fun toString(): String = "ConfigChange(paths=$paths, reload=$reload)"
}
