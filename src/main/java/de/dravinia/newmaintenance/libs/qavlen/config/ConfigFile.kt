package de.dravinia.newmaintenance.libs.qavlen.config

import de.dravinia.newmaintenance.libs.qavlen.core.backupFile
import de.dravinia.newmaintenance.libs.qavlen.core.createIfMissing
import de.dravinia.newmaintenance.libs.qavlen.core.readBundledResource
import de.dravinia.newmaintenance.libs.qavlen.core.writeAtomically
import java.io.IOException
import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

/**
 * The document itself. Thread-safe; reads take a shared lock, writes are exclusive.
 *
 * [save] takes edits made to the file while it was loaded into memory instead of writing over
 * them, unless its `overwriteExternalChanges` flag is set.
 */
public sealed class ConfigFile(
    public val file: Path?,
    public val format: ConfigFormat,
    options: ConfigOptions,
) : ConfigSection {

    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    /** Replaced wholesale on [reload]; guarded by [lock]. */
    private var root: MutableMap<String, Any?> = LinkedHashMap()

    /** Encoded form of the content last read from or written to disk; [isDirty] compares against it. */
    private var persisted: String? = null
    private var fileStamp: FileStamp? = null

    public val options: ConfigOptions = options

    private val listeners: CopyOnWriteArrayList<ConfigListener> = CopyOnWriteArrayList()

    internal val messages: MessageCache = MessageCache(this)

    /** Reads [root] through a lambda, so it follows the reassignment on [reload]. */
    private val view: NodeSection = NodeSection(lock, "", { changed(it) }, messages, { root })

    /** The stamp a previous edit-detected [reload] failed on, so it is not retried until the file changes again. */
    @Volatile
    private var failedStamp: FileStamp? = null

    /** File text as last seen on disk, kept so [save] can tell whether the user edited the file. */
    private var diskText: String? = null

    /** Bundled resource the file was created from, so saving can restore comments dropped by the YAML writer. */
    private var bundled: String? = null

    override val path: String
        get() = ""

    override operator fun contains(path: String): Boolean = view.contains(path)
    override operator fun get(path: String): Any? = view[path]
    override operator fun set(path: String, value: Any?): Unit = view.set(path, value)
    override fun remove(path: String): Boolean = view.remove(path)
    override fun keys(deep: Boolean): Set<String> = view.keys(deep)
    override fun toMap(): Map<String, Any?> = view.toMap()
    override fun getSection(path: String): ConfigSection? = view.getSection(path)

    private inline fun <T> withReadLock(block: () -> T): T = lock.read(block)

    /** Take the write lock even when this thread holds read locks, by releasing them first. */
    private inline fun <T> writeLocked(block: () -> T): T {
        // ReentrantReadWriteLock cannot upgrade a read lock, so taking the write lock while this
        // thread holds read locks would deadlock. Those holds are released first, which lets
        // another writer run in between.
        val readLock = lock.readLock()
        // Under the write lock, read holds are already allowed reentrantly, so nothing needs
        // releasing.
        val held = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(held) { readLock.unlock() }
        lock.writeLock().lock()
        try {
            return block()
        } finally {
            // The read holds are retaken before the write lock is released, as a downgrade, so no
            // other writer runs before the caller is back under its read lock.
            repeat(held) { readLock.lock() }
            lock.writeLock().unlock()
        }
    }

    /** Whether the in-memory content differs from what was last read from or written to disk. */
    public val isDirty: Boolean
        get() = withReadLock { format.encode(root) != persisted }

    /**
     * Re-read the backing file, replacing in-memory values. The bundled defaults and any
     * [ConfigOptions.migrations] run again; with [ConfigOptions.writeDefaults] the file is
     * rewritten to include any keys the new version introduced.
     *
     * @return the dotted paths of keys that the defaults added.
     */
    public fun reload(): List<String> = reload(false)

    private fun reload(created: Boolean): List<String> {
        val target = file ?: throw ConfigException("Cannot reload a configuration that was not loaded from a file")
        val (added, changed) = writeLocked {
            // Stamp before reading: if the file changes mid-read, the next check must see
            // it again rather than adopting the contents we actually loaded.
            val stamp = FileStamp.of(target)
            // A missing file reads as null and is treated as new.
            val text = try {
                if (Files.exists(target)) Files.readString(target) else null
            } catch (exception: IOException) {
                throw ConfigException("Could not read $target", exception)
            }
            val before = root
            // If this throws, root and fileStamp keep their previous values.
            val addedKeys = apply(text, target.toString(), created, stamp)
            // Re-stamp after applying: a reload that wrote the file must record what it wrote,
            // or the next edit check mistakes that write for an external edit.
            fileStamp = if (Files.exists(target)) FileStamp.of(target) else stamp
            addedKeys to changedPaths(before, root)
        }
        if (changed.isNotEmpty()) notify(changed, reloaded = true)
        return added
    }

    /** Re-read the backing file only if it changed on disk. */
    public fun reloadIfModified(): Boolean {
        val target = file ?: throw ConfigException("Cannot reload a configuration that was not loaded from a file")
        // The stamp is null for a missing file, so deleting a loaded file counts as a change.
        if (withReadLock { FileStamp.of(target) == fileStamp }) return false
        reload()
        return true
    }

    /**
     * Listen for changes. Notifications fire after every [set]/[remove] and for reloads that
     * changed values, with the changed dotted paths. Listeners run synchronously on the mutating thread.
     */
    public fun addListener(listener: ConfigListener): AutoCloseable {
        listeners.add(listener)
        // Removes one registration. A listener added twice stays registered once after one close.
        return AutoCloseable { listeners.remove(listener) }
    }

    /** A program change (set/remove) happened: the message cache is stale and listeners need to hear it. */
    private fun changed(path: String) {
        messages.invalidate()
        notify(setOf(path), reloaded = false)
    }

    /**
     * Pick up an edit made to the file while loaded. Best effort: skipped when memory has unsaved
     * changes, and an edit that cannot be reloaded is logged once rather than thrown.
     */
    internal fun reloadIfEditedOnDisk() {
        val target = file ?: return
        val stamp = FileStamp.of(target) ?: return
        // failedStamp is volatile and read outside the lock. A later, different edit clears the
        // block by having a different stamp.
        if (withReadLock { stamp == fileStamp } || stamp == failedStamp) return
        // Reloading now would discard unsaved in-memory changes.
        if (isDirty) return
        try {
            reload()
        } catch (exception: ConfigException) {
            failedStamp = stamp
            System.getLogger(ConfigFile::class.java.name).log(
                System.Logger.Level.WARNING,
                "$target was edited but could not be reloaded; keeping the previous values",
                exception,
            )
        }
    }

    /** A throwing listener must neither roll back the mutation it reports nor cancel the other listeners. */
    private fun notify(paths: Set<String>, reloaded: Boolean) {
        if (listeners.isEmpty()) return
        val change = ConfigChange(this, paths, reloaded)
        // CopyOnWriteArrayList iterates a snapshot, so listeners added or removed during
        // notification take effect from the next change.
        for (listener in listeners) {
            try {
                listener.onChange(change)
            } catch (exception: RuntimeException) {
                System.getLogger(ConfigFile::class.java.name).log(
                    System.Logger.Level.ERROR,
                    "A configuration listener failed for $this",
                    exception,
                )
            }
        }
    }

    /**
     * Write to the backing file. Edits made to the file since it was last read are taken into
     * memory first, unless [overwriteExternalChanges] is `true`.
     *
     * @return whether anything was written.
     */
    @JvmOverloads
    public fun save(overwriteExternalChanges: Boolean = false): Boolean {
        val target = file ?: throw ConfigException("This configuration has no backing file; use saveTo(path)")
        var adopted: Set<String> = emptySet()
        val saved = writeLocked {
            val current = readOrNull(target)
            // Anything the user typed since we last loaded or wrote would be lost here, so re-read
            // it and fold the edits in rather than writing over them. overwriteExternalChanges skips
            // this, which is the way out when an edit has left the file unreadable.
            val edited = !overwriteExternalChanges && current != null && current != diskText
            val onDisk = if (edited) {
                val (text, paths) = takeOverEdits(target, checkNotNull(current))
                adopted = paths
                text
            } else {
                persisted
            }
            // If an edit was taken over above, memory keeps the merged values even when validation
            // or the write then throws.
            validate(root)
            val content = format.encode(root)
            // A missing file is always written, even when the encoded content matches, and so is a
            // file edited since it was last read when its edits are overwritten.
            if (content == onDisk && current != null && current == diskText) return@writeLocked false
            write(target, withComments(previous = current, content))
            persisted = content
            fileStamp = FileStamp.of(target)
            true
        }
        // Listeners hear about the values taken over from the file's edits.
        if (adopted.isNotEmpty()) notify(adopted, reloaded = true)
        return saved
    }

    /**
     * Adopt the user's edits into memory, so they survive instead of being written over.
     *
     * Merges against the text last read from disk; where both the file and memory changed a key,
     * the file's value is kept and the key is logged.
     */
    private fun takeOverEdits(target: Path, text: String): Pair<String, Set<String>> {
        val edited = try {
            format.decode(text, target.toString())
        } catch (exception: ConfigException) {
            throw ConfigConflictException(
                "$target was edited and can no longer be read, so the edits cannot be kept; fix the " +
                    "file or call save(true)",
                exception,
            )
        }
        // This is the merge base. With no text ever read from disk it is empty, so every key in
        // the file counts as edited.
        val base = diskText?.let { format.decode(it, "$target as last read") } ?: LinkedHashMap()
        val merge = ConfigMerge.merge(base, edited, root)
        if (merge.conflicts.isNotEmpty()) {
            System.getLogger(ConfigFile::class.java.name).log(
                System.Logger.Level.WARNING,
                "$target was edited while values in memory changed; kept the file's values for " +
                    merge.conflicts.joinToString(),
            )
        }
        // The copy keeps the new root from sharing nested maps with the merge inputs. If
        // validation fails on the next line, root is left untouched.
        val merged = deepCopy(merge.values)
        validate(merged)
        val changed = changedPaths(root, merged)
        root = merged
        messages.invalidate()
        diskText = text
        // Record the file's content, not ours, so a save that changes nothing leaves the file
        // and its comments alone.
        val encoded = format.encode(edited)
        persisted = encoded
        fileStamp = FileStamp.of(target)
        return encoded to changed
    }

    /** Write to a different path. */
    public fun saveTo(target: Path) {
        withReadLock {
            validate(root)
            write(target, format.encode(root))
        }
    }

    /** Write to any [Writer]. */
    public fun writeTo(writer: Writer) {
        // The writer is neither flushed nor closed here; that stays with the caller.
        withReadLock { writer.write(format.encode(root)) }
    }

    public fun saveToString(): String = withReadLock { format.encode(root) }

    /** Load [text] read from [source]: migrate it and apply defaults. */
    internal fun initialize(text: String?, source: String): List<String> =
        writeLocked { apply(text, source) }

    /** Create the file from [resource] if missing, remember the resource for restoring comments on save, and load it. */
    internal fun loadBundled(resource: String) {
        bundled = resource
        val target = checkNotNull(file)
        val created = try {
            createIfMissing(target, resource)
        } catch (exception: IOException) {
            throw ConfigException("Could not create $target from its bundled resource", exception)
        }
        // A file just created from the resource is passed on as new, so it is version-stamped
        // rather than migrated.
        reload(created)
    }

    private fun apply(
        text: String?,
        source: String,
        created: Boolean = false,
        stamp: FileStamp? = null,
    ): List<String> {
        val candidate: MutableMap<String, Any?> = when {
            text == null -> LinkedHashMap()
            else -> format.decode(text, source).toMutableMap()
        }
        // The re-encoded text is normalised, so differences in formatting alone never trigger a
        // write.
        val parsed = text?.let { format.encode(candidate) }
        // A file whose migration changed nothing is not rewritten: avoids clobbering the
        // user's comments on upgrades that touch no values.
        val migrated = migrate(candidate, isNew = text == null || created, source)
        // This is captured before defaults are merged, so with writeDefaults off the defaults live
        // only in memory.
        val migratedText = if (!options.writeDefaults && migrated != null) format.encode(candidate) else null
        val added = mergeDefaults(candidate, options.defaults)
        validate(candidate)
        // With writeDefaults off, only the migrated content is written, and only after a migration.
        val target = file
        val content = migratedText ?: format.encode(candidate)
        // Content that matches what was read is not written back.
        val persist = target != null && content != parsed && (options.writeDefaults || migrated != null)
        if (target != null && persist) {
            // Last point where the file can still be refused: every step below writes to it.
            // Checked here so a file edited between reading it and deciding to persist changes is
            // neither backed up over nor overwritten.
            if (stamp != null && FileStamp.of(target) != stamp) {
                throw ConfigException("$target was changed while it was loaded; nothing was written")
            }
            // Only a file that already existed holds user data worth backing up.
            if (migrated != null && options.backups && text != null) backup(target, migrated)
            write(target, withComments(text, content))
        }
        // Assigned only after decoding, migration, validation and any write have succeeded. Any
        // exception keeps the previous root.
        root = candidate
        messages.invalidate()
        // Without a write, persisted is the file's encoding, so isDirty is true when defaults were
        // added or the file was missing.
        persisted = if (persist) content else if (target == null) format.encode(candidate) else parsed
        // A write already recorded the text it wrote.
        if (!persist) diskText = text
        return added
    }

    /** @return the version that was migrated from, or `null` if nothing had to change. */
    private fun migrate(root: MutableMap<String, Any?>, isNew: Boolean, source: String): Int? {
        val target = options.version ?: return null
        val key = segments(options.versionKey)
        if (isNew) {
            put(root, key, target)
            return null
        }
        val stored = when (val value = lookup(root, key)) {
            // A missing or null version key counts as version 1.
            Missing, null -> 1
            is Int -> value
            else -> throw ConfigException("'${options.versionKey}' in $source must be an integer, was $value")
        }
        if (stored > target) {
            throw ConfigException("$source has version $stored, but only versions up to $target are supported")
        }
        if (stored == target) return null

        val section = detachedSection(root)
        // Every migration whose fromVersion is at least the stored one runs, in list order. For
        // example, stored 2 runs the from-2 and from-3 migrations. They edit the candidate map
        // directly.
        options.migrations.filter { it.fromVersion >= stored }.forEach { migration ->
            try {
                migration.migrate(section)
            } catch (exception: RuntimeException) {
                throw ConfigException("Migration from version ${migration.fromVersion} failed for $source", exception)
            }
        }
        // The version is written only after every migration succeeded. A failure throws before
        // apply replaces root.
        put(root, key, target)
        return stored
    }

    /** Runs against a copy, because validation must not write the values it coerces as a side effect. */
    private fun validate(candidate: Map<String, Any?>) {
        if (options.validators.isEmpty()) return
        val section = detachedSection(deepCopy(candidate))
        val violations = options.validators.flatMap { it.validate(section) }
        if (violations.isNotEmpty()) throw ConfigValidationException(violations)
    }

    private fun backup(target: Path, version: Int) {
        try {
            backupFile(target, "v$version")
        } catch (exception: IOException) {
            throw ConfigException("Could not back up $target before migrating it", exception)
        }
    }

    /**
     * The YAML writer drops comments, so they are carried over from the previous text, with the
     * bundled resource as a further source. JSON has no comments.
     */
    private fun withComments(previous: String?, content: String): String {
        if (format != ConfigFormat.YAML || previous == null) return content
        val bundledText = bundled
        if (bundledText != null) {
            // The bundled resource also gives the comments of keys the previous text lacks.
            return preserveYamlComments(previous, content, bundledText)
        }
        return preserveYamlComments(previous, content)
    }

    private fun readOrNull(target: Path): String? = try {
        if (Files.exists(target)) Files.readString(target) else null
    } catch (e: IOException) {
        null
    }

    private fun write(target: Path, text: String) {
        try {
            writeAtomically(target, text)
            // Updated only after the atomic write succeeded, and only for the backing file.
            if (target == file) diskText = text
        } catch (exception: IOException) {
            throw ConfigException("Could not write $target", exception)
        }
    }

    override fun toString(): String = "${this::class.java.simpleName}(${file ?: "detached"})"

    /**
     * An edit that leaves both the modification time and the size unchanged is not seen as a
     * change.
     */
    private data class FileStamp(val modified: FileTime, val size: Long) {
        companion object {
            fun of(path: Path): FileStamp? = try {
                FileStamp(Files.getLastModifiedTime(path), Files.size(path))
            } catch (e: IOException) {
                null
            }
        }
    }
}

/**
 * Reads the text of the resource bundled for [path] through [loader].
 *
 * @throws ConfigException wrapping any I/O failure while reading, or when no such resource is bundled.
 */
fun bundledResource(path: Path, loader: ClassLoader): String =
    try {
        // A null result means nothing is bundled for this path and falls through to the elvis
        // throw below.
        readBundledResource(path, loader)
    } catch (exception: IOException) {
        // Only IOException is wrapped, keeping the file name in the message; other exceptions
        // propagate unchanged.
        throw ConfigException("Could not read the bundled resource '${path.fileName}'", exception)
    } ?: throw ConfigException(
        "No bundled resource '${path.fileName}' for $path; add src/main/resources/${path.fileName} " +
            "or load the file without a class loader",
    )

/** The class loader of [owner], or the system class loader when it has none. */
fun resourceLoader(owner: Class<*>): ClassLoader = owner.classLoader ?: ClassLoader.getSystemClassLoader()

/** Returns these options with their defaults decoded from the bundled [resource] text in [format]. */
fun ConfigOptions.withBundled(format: ConfigFormat, resource: String, path: Path): ConfigOptions =
    toBuilder().defaults(format.decode(resource, "bundled resource ${path.fileName}")).build()
