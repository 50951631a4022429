package de.dravinia.newmaintenance.libs.qavlen.updater

import java.net.URI
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.AtomicReference

/**
 * The release-update checker.
 *
 * Construct one per project through a factory such as [modrinth], [github] or [hangar]. The instance
 * caches its result, deduplicates concurrent checks and backs off while the source reports a rate
 * limit. Every outcome of a check arrives as an [UpdateResult].
 *
 * ### Result types
 *
 * [checkAsync] completes with [UpdateResult.UpToDate] when the installed version is already the
 * newest release the channel allows, [UpdateResult.Available] when something newer was published,
 * and [UpdateResult.Failed] when the query could not be answered.
 *
 * ### Safeguards
 *
 * Failures of the source query, including unexpected runtime errors, are converted into
 * [UpdateResult.Failed]. A failure that carries a retry time is kept as a backoff until that time.
 */
public class UpdateChecker internal constructor(
    private val source: ReleaseSource,
    public val currentVersion: String,
    public val options: UpdateOptions,
    endpoint: URI,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {

    /**
     * When options.userAgent is null, the header names the source via its description.
     */
    private val http = UpdateHttp(
        base = endpoint,
        userAgent = options.userAgent ?: "Qavlen-Updater (+https://qavlen.example/) ${source.description}",
        timeout = options.timeout,
        clock = clock,
    )

    private val running = AtomicReference<CompletableFuture<UpdateResult>?>()

    @Volatile
    private var cached: Cached? = null

    @Volatile
    private var limited: UpdateResult.Failed? = null

    private class Cached(val result: UpdateResult, val until: Instant)

    /** The most recently delivered result, or null if no check has run yet. */
    @Volatile
    public var lastResult: UpdateResult? = null
        private set

    /**
     * Starts a check (or joins the one already running) and completes with its outcome.
     *
     * A second call while a check is running receives a copy of the same future. While a cached
     * result is still fresh or a rate limit has not yet expired, that result is returned without
     * asking the source again.
     */
    public fun checkAsync(): CompletableFuture<UpdateResult> {
        val now = clock.instant()
        // A fresh cached result wins over the backoff and over joining a running check.
        cached?.let { entry -> if (now.isBefore(entry.until)) return CompletableFuture.completedFuture(entry.result) }
        // The stored Failed itself is returned until retryAfter passes. It is never cleared, only
        // outdated by time.
        limited?.let { backoff -> if (now.isBefore(backoff.retryAfter)) return CompletableFuture.completedFuture(backoff) }

        // Between the get and the compareAndSet another thread may install its own future. The
        // loop then repeats and joins that one, so only one query runs at a time.
        while (true) {
            // Callers get a copy(), so completing or cancelling their future leaves the shared one
            // untouched.
            running.get()?.let { return it.copy() }
            val future = CompletableFuture<UpdateResult>()
            if (running.compareAndSet(null, future)) {
                start(future)
                return future.copy()
            }
        }
    }

    /**
     * The result of a check, blocking the calling thread until it is available.
     */
    public fun check(): UpdateResult = checkAsync().join()

    /**
     * Drops the cached result, so the next check asks the source again. Pending checks are not
     * cancelled.
     */
    public fun invalidate() {
        // The rate-limit backoff in limited is kept. Only the cached result is dropped.
        cached = null
        http.forget()
    }

    private fun start(future: CompletableFuture<UpdateResult>) {
        // A synchronous throw from releases becomes a failed future and takes the same path as an
        // async failure. Otherwise running would keep pointing at a future that never completes,
        // and every later call would join it.
        val query = try {
            source.releases(http, options)
        } catch (failure: RuntimeException) {
            CompletableFuture.failedFuture(failure)
        }
        query.handle { releases, failure ->
            if (failure != null) failed(failure) else evaluate(releases)
        }.whenComplete { result, _ ->
            if (result is UpdateResult.Failed) {
                // Only failures carrying a retry time are remembered. A plain failure is neither
                // cached nor backed off, so the next call asks the source again.
                if (result.retryAfter != null) limited = result
            } else {
                // Freshness counts from completion, not from the start of the query.
                cached = Cached(result, clock.instant().plus(options.cacheDuration))
            }
            lastResult = result
            // The cache or backoff is stored before running is cleared, so a call arriving after
            // this point finds that result and does not start a second query.
            running.set(null)
            future.complete(result)
        }
    }

    private fun evaluate(releases: List<Release>): UpdateResult {
        // An empty list after the channel filter yields UpToDate with no latest version.
        val latest = newest(releases.filter { options.channel.includes(it.effectiveChannel) })
            ?: return UpdateResult.UpToDate(currentVersion, null)

        // Equal text after normalizing counts as up to date without parsing, e.g. " v1.2.0" and
        // "1.2.0" both become "1.2.0".
        if (normalize(latest.version) == normalize(currentVersion)) {
            return UpdateResult.UpToDate(currentVersion, latest.version)
        }

        // A null comparison fails without a retry time, so it is neither cached nor backed off.
        return when (val comparison = SemanticVersion.compare(latest.version, currentVersion)) {
            null -> UpdateResult.Failed(
                currentVersion = currentVersion,
                reason = "Cannot compare the installed version '$currentVersion' with the published "
                        + "version '${latest.version}' of ${source.description}",
            )
            else -> if (comparison > 0) {
                UpdateResult.Available(
                    currentVersion = currentVersion,
                    latestVersion = latest.version,
                    channel = latest.effectiveChannel,
                    releaseUrl = latest.releaseUrl,
                    downloadUrl = latest.downloadUrl,
                    releaseNotes = latest.notes,
                    publishedAt = latest.publishedAt,
                )
            } else {
                // The installed build is not older than anything published. That is not an
                // available update.
                UpdateResult.UpToDate(currentVersion, latest.version)
            }
        }
    }

    private fun failed(failure: Throwable): UpdateResult.Failed {
        // Dependent stages wrap failures in CompletionException, so the wrapped cause is unwrapped
        // first.
        val cause = when (failure) {
            is CompletionException -> failure.cause ?: failure
            else -> failure
        }
        return when (cause) {
            is UpdateCheckException -> UpdateResult.Failed(
                currentVersion = currentVersion,
                reason = "${source.description}: ${cause.reason}",
                cause = cause.cause,
                retryAfter = cause.retryAfter,
            )
            // A parse bug or an unexpected runtime error must not carry through: it becomes a Failed
            // result with a generic detail, the internal type and the original throwable kept as debug
            // facts only.
            else -> UpdateResult.Failed(
                currentVersion = currentVersion,
                reason = "${source.description}: unexpected response (${cause.javaClass.simpleName})",
                cause = cause,
            )
        }
    }

    /**
     * This picks the highest version that SemanticVersion can parse. If none parse, it falls back
     * to the first release in the source's order, and null on an empty list.
     */
    private fun newest(releases: List<Release>): Release? {
        val parsed = releases.mapNotNull { release ->
            SemanticVersion.parse(release.version)?.let { release to it }
        }
        return parsed.maxWithOrNull { left, right -> left.second.compareTo(right.second) }?.first
            ?: releases.firstOrNull()
    }

    /**
     * Only one leading "v" and then one leading "V" are stripped, after trimming whitespace.
     */
    private fun normalize(version: String): String = version.trim().removePrefix("v").removePrefix("V")

    override fun close() {
        http.close()
    }

    override fun toString(): String = "UpdateChecker(${source.description}, current=$currentVersion)"

    public companion object {

        private val projectName = Regex("[A-Za-z0-9_.-]+")
        private val repositoryName = Regex("[A-Za-z0-9-]+/[A-Za-z0-9_.-]+")
        private val hangarProject = Regex("([A-Za-z0-9_.-]+/)?[A-Za-z0-9_.-]+")

        internal val MODRINTH: URI = URI.create("https://api.modrinth.com/")
        internal val GITHUB: URI = URI.create("https://api.github.com/")
        internal val HANGAR: URI = URI.create("https://hangar.papermc.io/")

        /**
         * Creates a checker for a Modrinth project.
         *
         * @param projectId the Modrinth project id or slug, e.g. `qavlen`
         * @param currentVersion the installed version
         */
        @JvmStatic
        @JvmOverloads
        public fun modrinth(
            projectId: String,
            currentVersion: String,
            options: UpdateOptions = UpdateOptions.defaults(),
        ): UpdateChecker {
            // matches requires the whole string to fit. A bad id fails here with
            // IllegalArgumentException, before any checker exists.
            require(projectId.matches(projectName)) { "Invalid Modrinth project '$projectId'" }
            return UpdateChecker(
                source = ModrinthSource(projectId),
                currentVersion = currentVersion,
                options = options,
                endpoint = MODRINTH,
            )
        }

        /** Kotlin-friendly form of [modrinth] with a DSL configuration block. */
        public fun modrinth(
            projectId: String,
            currentVersion: String,
            configure: UpdateOptions.Builder.() -> Unit,
        ): UpdateChecker = modrinth(projectId, currentVersion, UpdateOptions.builder().apply(configure).build())

        /**
         * Creates a checker for a GitHub repository, via the GitHub API.
         *
         * @param repository the `owner/repo` slug
         * @param currentVersion the installed version
         */
        @JvmStatic
        @JvmOverloads
        public fun github(
            repository: String,
            currentVersion: String,
            options: UpdateOptions = UpdateOptions.defaults(),
        ): UpdateChecker {
            // Exactly one slash is required: owner of letters, digits or hyphens, then repo.
            require(repository.matches(repositoryName)) { "Invalid GitHub repository '$repository'; use owner/repo" }
            return UpdateChecker(
                source = GitHubSource(repository),
                currentVersion = currentVersion,
                options = options,
                endpoint = GITHUB,
            )
        }

        /** Kotlin-friendly form of [github] with a DSL configuration block. */
        public fun github(
            repository: String,
            currentVersion: String,
            configure: UpdateOptions.Builder.() -> Unit,
        ): UpdateChecker = github(repository, currentVersion, UpdateOptions.builder().apply(configure).build())

        /**
         * Creates a checker for a Hangar project on PaperMC.
         *
         * @param project the project to look up, either an `owner/slug` pair or a bare slug
         * @param currentVersion the installed version
         */
        @JvmStatic
        @JvmOverloads
        public fun hangar(
            project: String,
            currentVersion: String,
            options: UpdateOptions = UpdateOptions.defaults(),
        ): UpdateChecker {
            // The owner prefix with its slash is optional, so a bare slug also passes.
            require(project.matches(hangarProject)) {
                "Invalid Hangar project '$project'; use owner/slug or slug"
            }
            return UpdateChecker(
                source = HangarSource(project),
                currentVersion = currentVersion,
                options = options,
                endpoint = HANGAR,
            )
        }

        /** Kotlin-friendly form of [hangar] with a DSL configuration block. */
        public fun hangar(
            project: String,
            currentVersion: String,
            configure: UpdateOptions.Builder.() -> Unit,
        ): UpdateChecker = hangar(project, currentVersion, UpdateOptions.builder().apply(configure).build())
    }
}
