package de.dravinia.newmaintenance.libs.qavlen.updater

import java.time.Duration
import java.util.function.Supplier

/** Immutable configuration for update checks. */
class UpdateOptions private constructor(builder: Builder) {
    /**
     * Each value is copied from the builder at construction, so later builder calls do not change
     * an instance that was already built.
     */
    val channel: UpdateChannel = builder.channel
    val minecraftVersion: String? = builder.minecraftVersion
    val platform: String? = builder.platform
    val cacheDuration: Duration = builder.cacheDuration
    val timeout: Duration = builder.timeout
    val userAgent: String? = builder.userAgent
    /**
     * Internal, so the token supplier is not exposed to callers; both the supplier and the value
     * it returns may be null.
     */
    internal val githubToken: Supplier<String?>? = builder.githubToken

    class Builder {
        internal var channel = UpdateChannel.STABLE
        internal var minecraftVersion: String? = null
        internal var platform: String? = null
        /**
         * An options object left unset uses the STABLE channel, no filters, a 30-minute cache and
         * a 10-second timeout.
         */
        internal var cacheDuration: Duration = Duration.ofMinutes(30)
        internal var timeout: Duration = Duration.ofSeconds(10)
        internal var userAgent: String? = null
        internal var githubToken: Supplier<String?>? = null

        /** Selects the release channel to inspect. */
        fun channel(channel: UpdateChannel): Builder = apply { this.channel = channel }

        /** Sets the Minecraft version filter. The value is trimmed. */
        fun minecraftVersion(version: String): Builder = apply {
            // The blank check runs before trimming, so "  " is rejected instead of being stored as
            // an empty filter.
            require(version.isNotBlank()) { "The Minecraft version must not be blank" }
            this.minecraftVersion = version.trim()
        }

        /** Sets the platform filter. The value is trimmed and lowercased. */
        fun platform(platform: String): Builder = apply {
            require(platform.isNotBlank()) { "The platform must not be blank" }
            // lowercase() ignores the default locale, so " Paper " becomes "paper".
            this.platform = platform.trim().lowercase()
        }

        /** Sets how long results are cached. Must not be negative. */
        fun cacheDuration(duration: Duration): Builder = apply {
            // Zero is accepted here, unlike the timeout.
            require(!duration.isNegative) { "The cache duration must not be negative" }
            this.cacheDuration = duration
        }

        /** Sets the request timeout. Must be positive. */
        fun timeout(timeout: Duration): Builder = apply {
            require(!timeout.isNegative && !timeout.isZero) { "The timeout must be positive" }
            this.timeout = timeout
        }

        /** Sets the User-Agent. */
        fun userAgent(userAgent: String): Builder = apply {
            require(userAgent.isNotBlank()) { "The user agent must not be blank" }
            // Not trimmed, unlike the filters.
            this.userAgent = userAgent
        }

        /** Provides an optional GitHub token supplier. */
        fun githubToken(token: Supplier<String?>): Builder = apply {
            this.githubToken = token
        }

        fun build(): UpdateOptions = UpdateOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun defaults(): UpdateOptions = builder().build()
    }
}
