package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * Three-way merge of two edited copies of the same file - the on-disk copy and the in-memory
 * copy - against their common base. An edit on one side alone wins, identical edits agree, and a
 * key both sides changed differently is a conflict, resolved in favour of the on-disk copy. The
 * merge is recursive per key through sections; conflicts are reported as dot paths.
 */
object ConfigMerge {

    /**
     * Result of a three-way merge.
     *
     * @param values The merged values.
     * @param conflicts Dot paths edited differently on both sides.
     */
    class Result(val values: Map<String, Any?>, val conflicts: List<String>)

    /**
     * Three-way merges two edited copies against their common base.
     *
     * @param base The common base snapshot.
     * @param file The on-disk copy.
     * @param memory The in-memory copy.
     * @return The merge result.
     */
    @JvmStatic
    fun merge(base: Map<String, Any?>, file: Map<String, Any?>, memory: Map<String, Any?>): Result {
        val conflicts = ArrayList<String>()
        return Result(merge(base, file, memory, "", conflicts), conflicts)
    }

    /**
     * Merges the subtree at [prefix], descending per key into sections and resolving leaves. A key
     * is kept in the merged value only where the resolved side still has it.
     */
    private fun merge(
        base: Map<String, Any?>?, // null when the base has no section here
        file: Map<String, Any?>, memory: Map<String, Any?>,
        prefix: String, conflicts: MutableList<String>,
    ): Map<String, Any?> {
        val merged = LinkedHashMap<String, Any?>()
        // Disk keys come first, then memory-only keys, and the set union drops duplicates, so each
        // key is resolved once and merged order follows the disk copy.
        for (key in file.keys + memory.keys) {
            val path = if (prefix.isEmpty()) key else "$prefix.$key"
            // Absent, not null, marks a missing key, so a stored null counts as a real value on
            // every side.
            val ancestor = if (base != null && base.containsKey(key)) base[key] else Absent
            val fileValue = if (file.containsKey(key)) file[key] else Absent
            val memoryValue = if (memory.containsKey(key)) memory[key] else Absent
            // A missing base section recurses with a null base, so every key below it compares
            // against Absent.
            val value = if (areSections(ancestor, fileValue, memoryValue)) {
                merge(ancestor as? Map<String, Any?>, fileValue as Map<String, Any?>,
                    memoryValue as Map<String, Any?>, path, conflicts)
            } else if (memoryValue == ancestor) {
                fileValue // only the disk side edited: disk wins; Absent omits the key
            } else if (fileValue != ancestor && fileValue != memoryValue) {
                conflicts.add(path)
                fileValue // both sides edited this key differently: disk stays on top
            } else {
                memoryValue // identical edits agree; a single memory-side edit wins; Absent omits it
            }
            // A key deleted on the resolved side is dropped instead of being stored as a value.
            if (value != Absent) merged[key] = value
        }
        return merged
    }

    /**
     * If the base holds a non-section value here, both maps are compared as whole leaf values
     * instead of merged per key.
     */
    private fun areSections(ancestor: Any?, fileValue: Any?, memoryValue: Any?): Boolean =
        fileValue is Map<*, *> && memoryValue is Map<*, *> && (ancestor is Map<*, *> || ancestor === Absent)

    /** A marker for a missing key - `null` is a legitimate value and cannot stand in. */
    private object Absent
}
