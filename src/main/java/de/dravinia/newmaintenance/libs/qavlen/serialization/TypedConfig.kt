package de.dravinia.newmaintenance.libs.qavlen.serialization

import de.dravinia.newmaintenance.libs.qavlen.config.ConfigException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigMerge
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigSection
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigValidationException
import de.dravinia.newmaintenance.libs.qavlen.config.ConfigViolation
import de.dravinia.newmaintenance.libs.qavlen.config.preserveYamlComments
import de.dravinia.newmaintenance.libs.qavlen.core.backupFile
import de.dravinia.newmaintenance.libs.qavlen.core.createIfMissing
import de.dravinia.newmaintenance.libs.qavlen.core.readBundledResource
import de.dravinia.newmaintenance.libs.qavlen.core.writeAtomically
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import java.util.function.Consumer
import java.util.function.UnaryOperator
import kotlin.concurrent.withLock

/**
 * A configuration file bound to a `config schema` class; get one with [Configs.open].
 *
 * Every read returns the current value of [type]. Change values through [update] or [set] and write
 * them with [save]; listeners are notified of changes. On YAML the file keeps its hand-written
 * comments on write; JSON and TOML are rebuilt on write and keep nothing.
 *
 * Thread-safe: changes are serialized under a lock, and listeners run outside the lock.
 */
public class TypedConfig<T : Any> internal constructor(
    /** The configuration class, the type behind [value]. */
    public val type: Class<T>,

    /** The file this configuration reads and writes, or `null` for in-memory ones. */
    public val file: Path?,

    /** The serialization format of the file. */
    public val format: ConfigFileFormat,

    public val options: TypedConfigOptions<T>,

    text: String?,

    ) {

    private val lock = ReentrantLock()
    private val codec = options.codec
    private val model = ConfigModel.of(type, codec)
    private val listeners = CopyOnWriteArrayList<Consumer<in T>>()
    private var persisted: Map<String, Any?>? = null
    private var stamp: FileStamp? = null
    private val bundled: String? = options.bundled?.let { loader ->
        val target = file ?: throw ConfigException(
            "A bundled default file needs a configuration file; use Configs.open",
        )
        try {
            readBundledResource(target, loader)
        } catch (e: IOException) {
            throw ConfigException("Could not read the bundled resource '${target.fileName}'", e)
        } ?: throw ConfigException(
            "No bundled resource '${target.fileName}' for $target; " +
                "add src/main/resources/${target.fileName} or remove bundled(...)",
        )
    }
    private val bundledTree = bundled?.let { format.read(it, "bundled resource ${file?.fileName}") }

    @Volatile
    private var state: State<T>

    init {
        state = if (file != null) {
            // Loading may write the file and sets persisted and stamp, so it runs under the same
            // lock as later changes.
            lock.withLock { load(file, bundled != null && createFromBundled(file, bundled)) }
        } else {
            val root = if (text != null) format.read(text, "input") else emptyMap()
            // In-memory text without a file is migrated like a file; without text the new tree is
            // stamped with the current version.
            resolve(root, "input", isNew = text == null)
        }
    }

    /** The current configuration. */
    public val value: T
        get() = state.value

    /**
     * Keys found in the file that the class does not recognize, as paths like `server.hots`.
     *
     * If this keeps coming back nonempty you likely have a typo; [update] keeps these keys
     * unless the unknown-key policy removes them.
     */
    public val unknownKeys: Set<String> get() = state.unknown

    /** Applies [transform] to the current value and makes the result the current value; [save] writes it. */
    public fun update(transform: UnaryOperator<T>): T {
        val (previous, next) = lock.withLock {
            val current = state
            val updated = transform.apply(current.value)

            // Overridden paths keep what the file had, so override values never end up in the file.
            val byField = ConfigSection.of(ConfigBinding.toMap(updated, codec))
            val currentSection = ConfigSection.of(current.section)
            // Overridden paths come from the environment, not from the file, so the file's
            // previous entry is restored, or dropped when the file had none.
            for (path in current.overridden) {
                if (currentSection.contains(path)) {
                    byField[path] = currentSection[path]
                } else {
                    byField.remove(path)
                }
            }

            // Keys the class does not know survive unless the policy drops them.
            if (options.unknownKeys != UnknownKeys.REMOVE) {
                // Unknown keys are not part of the decoded class, so they would be lost without
                // copying them back from the current section.
                for (path in current.unknown) byField[path] = currentSection[path]
            }

            // The version key is excluded from the unknown keys and is not a field, so it must be
            // put back explicitly or the next load would treat the file as version 1.
            options.version?.let { byField[options.versionKey] = it }
            // isNew = false makes migrate read the stored version, which equals the current one
            // here, so no migration runs again.
            val next = resolve(withSection(current.root, byField.toMap()), "update", isNew = false)
            state = next
            current to next
        }
        // Listeners run after the lock is released, so they may call update or set without
        // blocking other threads.
        notify(previous.value, next.value)
        return next.value
    }

    /** Applies [transform] to the current value and makes the result the current value. */
    public fun update(transform: T.() -> T): T = update(UnaryOperator { it.transform() })

    /** Replaces the current value with [value]. */
    public fun set(value: T): T = update { value }

    /**
     * Writes the current value to the file.
     *
     * On YAML, hand-written comments of the file are kept; JSON and TOML are rebuilt on write and
     * keep nothing. Entries the class does not know are dropped according to the unknown-key policy.
     *
     * Unless [overwriteExternalChanges] is set, anything changed on disk since the last read or write
     * is merged in first: the file's values win on conflicts, and listeners are notified.
     *
     * @return `true` if the file was written, `false` if it was already up to date
     *
     * @throws ConfigException on a memory-based configuration, or when the file cannot be read or written
     * @throws ConfigConflictException when the file was changed and can no longer be read, so
     *   its edits would be lost; fix the file or overwrite with `true`
     */
    @JvmOverloads
    public fun save(overwriteExternalChanges: Boolean = false): Boolean {
        val target = file ?: throw ConfigException(
            "This configuration has no file; use encode() to get its text",
        )
        var changed: T? = null
        val written = lock.withLock {
            // When the file's modification time or size differs from the last read or write,
            // someone else edited it, so those edits are merged in before writing. A file that is
            // missing now and was missing before gives two null stamps and counts as unchanged.
            if (!overwriteExternalChanges && FileStamp.of(target) != stamp) {
                changed = takeOverEdits(target)
            }
            val current = state
            // Nothing changed since the last write and the file still exists, unedited or with its
            // edits taken over.
            if (current.root == persisted && Files.exists(target) && FileStamp.of(target) == stamp) {
                return@withLock false
            }
            write(target, current.root)
            true
        }
        // The listeners see the value before the merge and the merged value, and only when the
        // file's edits changed it.
        changed?.let { notify(it, state.value) }
        return written
    }

    /**
     * Merges edits made to the file into the current value; the file's values win on conflicts.
     *
     * Returns the previous value when the file's values changed, else `null` (file missing or unchanged).
     *
     * @throws ConfigConflictException when the file was changed and can no longer be read; fix the
     *   file or overwrite with `true`
     */
    private fun takeOverEdits(target: Path): T? {
        val text = try {
            // A deleted file has nothing to take over; save then writes it again because the file
            // no longer exists.
            if (!Files.exists(target)) return null
            Files.readString(target)
        } catch (e: IOException) {
            throw ConfigException("Could not read $target", e)
        }
        val disk = try {
            format.read(text, target.toString())
        } catch (e: ConfigException) {
            throw ConfigConflictException(
                "$target was edited and can no longer be read, so the edits cannot be kept; " +
                    "fix the file or call save(true)",
                e,
            )
        }
        // The stamp is refreshed when the comparison finds nothing to take over, so a file that
        // changed only in comments or formatting is not read again on every save; after a merge,
        // only once the merged value was accepted.
        val seen = FileStamp.of(target)
        if (disk == (persisted ?: emptyMap<String, Any?>())) {
            // Only comments or formatting changed: nothing to take over.
            stamp = seen
            return null
        }
        // Three-way merge: the last written or read tree is the common base, the disk tree holds
        // the external edits, and the in-memory root holds the local ones. Conflicting paths take
        // the disk value.
        val merge = ConfigMerge.merge(persisted ?: emptyMap(), disk, state.root)
        if (merge.conflicts.isNotEmpty()) {
            System.getLogger(TypedConfig::class.java.name).log(
                System.Logger.Level.WARNING,
                "$target was edited while the value in memory changed; " +
                    "kept the file's values for ${merge.conflicts.joinToString()}",
            )
        }
        val previous = state
        state = resolve(merge.values, target.toString(), isNew = false)
        stamp = seen
        // The disk tree becomes the baseline, so the merged root differs from it and the following
        // write in save goes ahead.
        persisted = disk
        return previous.value
    }

    /**
     * Reloads the file into the current value, overriding any in-memory change.
     *
     * Listeners are notified only when the value changed, and a failed reload keeps the old value.
     *
     * @throws ConfigException when there is no file, the file cannot be read or is invalid
     */
    public fun reload(): T {
        val target = file ?: throw ConfigException("Cannot reload a configuration without a file")
        val (previous, next) = lock.withLock {
            val old = state
            val new = load(target)
            state = new
            old to new
        }
        notify(previous.value, next.value)
        return next.value
    }

    /** Like [reload], but a no-op when nothing changed on disk. */
    public fun reloadIfModified(): Boolean {
        val target = file ?: throw ConfigException("Cannot reload a configuration without a file")
        // The lock is released before reload, which takes it again, so the stamp can change in
        // between; reload then reads the newer file.
        if (lock.withLock { FileStamp.of(target) == stamp }) return false
        reload()
        return true
    }

    /** Renders the current value in this file's format. */
    public fun encode(): String {
        val current = state.root
        // The model is used only without a prefix, since the root then holds only this class's
        // section.
        return format.write(current, if (options.prefix == null) model else null)
    }

    /**
     * Registers a listener that is notified with the new value after each change, and returns a
     * registration to remove it.
     *
     * The callback runs outside the lock, so it may call [update] or [set].
     * An exception it throws is logged and does not affect other listeners or the change.
     */
    public fun addListener(listener: Consumer<in T>): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    /** Reads the file, migrates it, applies defaults, and writes it back when that changed anything. */
    private fun load(target: Path, created: Boolean = false): State<T> {
        // The stamp is taken before reading, so an edit made between the stat and the read leaves
        // a stale stamp and is picked up by the next save or reloadIfModified.
        val before = FileStamp.of(target)
        val text = try {
            if (Files.exists(target)) Files.readString(target) else null
        } catch (e: IOException) {
            throw ConfigException("Could not read $target", e)
        }
        val parsed = text?.let { format.read(it, "$target") } ?: emptyMap()
        val input = bundledTree?.let { resource ->
            val merged = ConfigSection.of(parsed)
            // TOML cannot hold null, so null entries of the bundled default are not copied in.
            addMissing(merged, resource, "", skipNulls = format == ConfigFileFormat.TOML)
            merged.toMap()
        } ?: parsed
        // A missing file, or one just created from the bundled resource, is treated as new: it
        // gets the current version number instead of being migrated.
        val resolved = resolve(input, "$target", isNew = text == null || created)
        val changed = text == null || resolved.root != parsed
        val remove = options.unknownKeys == UnknownKeys.REMOVE && resolved.unknown.isNotEmpty()
        // A changed tree is written only when defaults are to be written, a migration ran, or
        // unknown keys must be removed; otherwise the file on disk stays untouched.
        if (changed && (options.writeDefaults || resolved.migratedFrom != null || remove)) {
            // A backup only makes sense when there was a file to migrate.
            if (resolved.migratedFrom != null && options.backups && text != null) {
                try {
                    backupFile(target, "v${resolved.migratedFrom}")
                } catch (e: IOException) {
                    throw ConfigException("Could not back up $target before migrating it", e)
                }
            }
            write(target, resolved.root)
        } else {
            // Nothing to write: the file as read is the baseline for change detection.
            persisted = parsed
            stamp = before
        }
        if (options.unknownKeys == UnknownKeys.WARN && resolved.unknown.isNotEmpty()) {
            System.getLogger(TypedConfig::class.java.name).log(
                System.Logger.Level.WARNING,
                "Unknown keys in $target: ${resolved.unknown.joinToString()}",
            )
        }
        return resolved
    }

    /** Migrates, fills defaults in, applies overrides, validates and decodes [root], without writing. */
    private fun resolve(root: Map<String, Any?>, source: String, isNew: Boolean): State<T> {
        val section = ConfigSection.of(section(root, source))
        val migratedFrom = migrate(section, isNew, source)
        val environmentOverrides = buildMap {
            val paths = model?.scalarPaths() ?: emptyList()
            for (source in options.sources) putAll(source.values(paths))
        }
        // The file is decoded on its own only when overrides exist, so that unknown keys and the
        // written file are judged without override values. If that decode fails, null falls back
        // to the raw section.
        val fileValue = if (environmentOverrides.isEmpty()) {
            null
        } else {
            runCatching { codec.convert(section.toMap(), type) }.getOrNull()
        }
        val overridden = if (fileValue != null) {
            // Round-tripping through the class gives the file's values in field form, with
            // defaults filled in, before the overrides are laid on top.
            ConfigBinding.toMap(fileValue, codec)
        } else {
            section.toMap()
        }
        val withEnvironment = ConfigSection.of(overridden)
        for ((path, value) in environmentOverrides) withEnvironment[path] = value
        val value = decode(withEnvironment.toMap(), source)
        validate(value, source)
        // Overridden keys never come back to the file, unknownness is judged on the file's own keys.
        val fileSide = if (environmentOverrides.isEmpty()) value else fileValue
        val known = fileSide?.let { ConfigBinding.toMap(it, codec) }
        // A key is unknown when the decoded value does not cover it and it is not the version key.
        val unknown = if (known == null) {
            emptySet()
        } else {
            // Only leaf paths are checked; for example, `server.hots` is unknown when `server` has
            // no `hots` field, while a path below a list or scalar counts as known.
            section.keys(deep = true).filterTo(sortedSetOf()) { path ->
                !covered(known, path) && path != (if (options.version != null) options.versionKey else null)
            }
        }
        val output = ConfigSection.of(section.toMap())
        // Only entries the file lacks are added, so hand-written values are never replaced by
        // defaults.
        if (options.writeDefaults && known != null) {
            addMissing(output, known, "", skipNulls = format == ConfigFileFormat.TOML)
        }
        if (options.unknownKeys == UnknownKeys.REMOVE) {
            unknown.forEach(output::remove)
        }
        val outputTree = output.toMap()
        return State(
            value,
            withSection(root, outputTree),
            outputTree,
            environmentOverrides.keys.toSet(),
            unknown,
            migratedFrom,
        )
    }

    /** The section of [root] this file uses, or an empty one when it does not exist yet. */
    private fun section(root: Map<String, Any?>, source: String): Map<String, Any?> {
        val prefix = options.prefix ?: return root
        return when (val section = ConfigSection.of(root)[prefix]) {
            null -> emptyMap()
            is Map<*, *> -> section as Map<String, Any?>
            else -> throw ConfigException("'$prefix' in $source must be a section")
        }
    }

    /** [root] with [section] placed back at this configuration's prefix. */
    private fun withSection(root: Map<String, Any?>, section: Map<String, Any?>): Map<String, Any?> {
        val prefix = options.prefix ?: return section
        val updated = ConfigSection.of(root)
        updated[prefix] = section
        return updated.toMap()
    }

    /** Runs the matching migrations and returns the version that was migrated away from, if any. */
    private fun migrate(section: ConfigSection, isNew: Boolean, source: String): Int? {
        val current = options.version ?: return null
        if (isNew) {
            section[options.versionKey] = current
            return null
        }
        val stored = when (val raw = section[options.versionKey]) {
            // A file without a version key is taken to be version 1.
            null -> 1
            is Int -> raw
            else -> throw ConfigException(
                "'${qualify(options.versionKey)}' in $source must be an integer, was $raw",
            )
        }
        if (stored > current) {
            throw ConfigException("$source has version $stored, but only versions up to $current are supported")
        }
        if (stored == current) return null
        // Every migration from the stored version upward runs, in list order; for example, stored
        // 2 and current 4 run the migrations from 2 and from 3 but skip the one from 1.
        for (migration in options.migrations.filter { it.fromVersion >= stored }) {
            try {
                migration.migrate(section)
            } catch (e: RuntimeException) {
                throw ConfigException(
                    "Migration from version ${migration.fromVersion} failed for $source", e,
                )
            }
        }
        // The new version is stamped only after all migrations succeeded, so a failed migration
        // leaves the section's version as it was.
        section[options.versionKey] = current
        return stored
    }

    private fun decode(tree: Map<String, Any?>, source: String): T = try {
        codec.convert(tree, type)
    } catch (e: SerializationException) {
        val path = e.path?.let(::qualify)
        // The message without Jackson's location text, since the path is reported separately.
        val reason = (e.cause as? JacksonException)?.originalMessage ?: e.message
        val location = if (path != null) " at '$path'" else ""
        throw ConfigException("Invalid configuration in $source$location: $reason", e)
    }

    private fun validate(value: T, source: String) {
        val violations = mutableListOf<ConfigViolation>()
        model?.validate(ConfigBinding.toMap(value, codec), "", violations)
        for (validator in options.validators) {
            violations += validator.validate(value)
        }
        if (violations.isNotEmpty()) {
            throw ConfigValidationException(
                violations.map { ConfigViolation(qualify(it.path), it.message) },
            ).apply { addSuppressed(ConfigException("Configuration source: $source")) }
        }
    }

    private fun write(target: Path, root: Map<String, Any?>) {
        // TOML cannot store null; refuse values that would not read back the same.
        if (format == ConfigFileFormat.TOML) checkToml(root)
        try {
            val rewritten = format.write(root, if (options.prefix == null) model else null)

            // On YAML, the comments of the previous file (and of the bundled default) are carried over.
            val previous = if (format == ConfigFileFormat.YAML && Files.exists(target)) Files.readString(target) else null
            // The bundled default is passed along so its comments can also be carried into the
            // rewritten file.
            val text = previous?.let { old ->
                bundled?.let { resource -> preserveYamlComments(old, rewritten, resource) }
                    ?: preserveYamlComments(old, rewritten)
            } ?: rewritten
            writeAtomically(target, text)
        } catch (e: IOException) {
            throw ConfigException("Could not write $target", e)
        }
        // Both baselines follow every successful write, so the next save sees no external change
        // and no pending local change.
        persisted = root
        stamp = FileStamp.of(target)
    }

    /** Verifies [root] survives a TOML round trip, because TOML cannot store null at all. */
    private fun checkToml(root: Map<String, Any?>) {
        // Only trees holding nulls need the round trip; without nulls TOML reads back the same
        // tree.
        val nulls = ConfigFileFormat.nullPaths(section(root, "TOML"))
        if (nulls.isEmpty()) return
        val round = section(format.read(format.write(root, null), "TOML"), "TOML")
        // Decoded values are compared rather than trees, so a dropped null on a property whose
        // default is null still passes.
        if (decode(round, "TOML") != decode(section(root, "TOML"), "TOML")) {
            throw ConfigException(
                "TOML cannot store null at ${nulls.joinToString { "'${qualify(it)}'" }}: reading " +
                    "the file back would give a different value. Use a non-null value, a property " +
                    "whose default is null, or YAML or JSON.",
            )
        }
    }

    private fun notify(previous: T, next: T) {
        // Equal values notify nobody, so a no-op update or a reload of an unchanged file is
        // silent.
        if (previous == next) return
        // Iteration runs over a snapshot, so listeners added or removed during a callback do not
        // disturb this pass.
        for (listener in listeners) {
            try {
                listener.accept(next)
            } catch (e: RuntimeException) {
                System.getLogger(TypedConfig::class.java.name)
                    .log(System.Logger.Level.ERROR, "A configuration listener failed", e)
            }
        }
    }

    private fun createFromBundled(target: Path, resource: String): Boolean =
        try {
            createIfMissing(target, resource)
        } catch (e: IOException) {
            throw ConfigException("Could not create $target from its bundled resource", e)
        }

    /** `$prefix.$path`, the user-facing path of a [path] read from this file's section. */
    private fun qualify(path: String): String {
        val prefix = options.prefix ?: return path
        return if (path.isEmpty()) prefix else "$prefix.$path"
    }

    /** The type and the file, without the value. */
    override fun toString(): String = "TypedConfig(${type.simpleName}, ${file ?: "memory"})"

    /** Modification time and size of a file, the baseline for change detection. */
    private data class FileStamp(val modified: FileTime, val size: Long) {
        companion object {
            /**
             * A missing or unreadable file yields null, which is also the stamp before any read.
             */
            fun of(path: Path): FileStamp? = try {
                FileStamp(Files.getLastModifiedTime(path), Files.size(path))
            } catch (e: IOException) {
                null
            }
        }
    }

    /** The decoded value plus everything needed to keep writing the file. */
    private class State<T>(
        val value: T,
        val root: Map<String, Any?>,
        val section: Map<String, Any?>,
        val overridden: Set<String>,
        val unknown: Set<String>,
        val migratedFrom: Int?,
    )

    private companion object {
        /**
         * Whether [path] exists in [known].
         *
         * A path that runs into a value that is not a section (a list, scalar or null) cannot be
         * checked further and counts as known.
         */
        fun covered(known: Map<String, Any?>, path: String): Boolean {
            var node: Any? = known
            for (segment in path.split('.')) {
                // A list, scalar or null cannot be descended, so the rest of the path counts as
                // covered.
                val map = node as? Map<*, *> ?: return true
                if (!map.containsKey(segment)) return false
                node = map[segment]
            }
            return true
        }

        /** Adds missing [known] entries to [target], descending into existing sections. */
        fun addMissing(
            target: ConfigSection,
            known: Map<String, Any?>,
            prefix: String,
            skipNulls: Boolean,
        ): Unit = known.forEach { (key, value) ->
            val path = if (prefix.isEmpty()) key else "$prefix.$key"
            if (value == null && skipNulls) return@forEach
            when {
                // An existing non-section value is never replaced, and sections are merged one
                // entry at a time.
                !target.contains(path) -> target[path] = value

                // Existing sections get their missing entries too.
                value is Map<*, *> && target[path] is Map<*, *> ->
                    addMissing(target, value as Map<String, Any?>, path, skipNulls)
            }
        }
    }
}
