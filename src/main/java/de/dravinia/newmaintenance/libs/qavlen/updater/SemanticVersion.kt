package de.dravinia.newmaintenance.libs.qavlen.updater

import java.math.BigInteger
import kotlin.math.max

/**
 * A pragmatic version comparator for the wild mess of real-world tag names:
 * `26.1`, `v1.2.3`, `2.0.0-beta.1`, `2024.4-rc2`, `1.0.0-SNAPSHOT`.
 *
 * Ordering follows semver where it matters: a pre-release sorts *below* the
 * release with the same core, so a `-beta.1` never masks `1.2.0` and a stable
 * build correctly supersedes every beta of its own version.
 */
public class SemanticVersion private constructor(
    public val text: String,
    private val numbers: List<BigInteger>,
    private val markers: List<Marker>,
) {

    /** `true` when this carries a `snapshot`/`alpha`/`beta`/`rc`-style marker. */
    public val isPrerelease: Boolean get() = markers.isNotEmpty()

    /**
     * The channel this version belongs to, by its first marker (`snapshot`/`dev`/
     * `nightly`/`alpha` → alpha channel, anything else pre-releasey → beta
     * channel); without a marker it is stable.
     */
    public val channel: UpdateChannel get() = when {
        markers.isEmpty() -> UpdateChannel.STABLE
        // Rank 0 (`snapshot`/`dev`/`nightly`) also falls into the alpha channel.
        markers.first().rank <= ALPHA -> UpdateChannel.ALPHA
        else -> UpdateChannel.BETA
    }

    public operator fun compareTo(other: SemanticVersion): Int {
        // Missing core parts count as zero, so `1.2` equals `1.2.0`.
        for (i in 0 until max(numbers.size, other.numbers.size)) {
            val a = numbers.getOrElse(i) { BigInteger.ZERO }
            val b = other.numbers.getOrElse(i) { BigInteger.ZERO }
            a.compareTo(b).let { if (it != 0) return it }
        }

        val shared = max(markers.size, other.markers.size)
        for (i in 0 until shared) {
            val mine = markers.getOrNull(i) ?: return 1 // core equal → release beats pre-release
            val theirs = other.markers.getOrNull(i) ?: return -1
            compareValuesBy(mine, theirs, Marker::rank, Marker::number).let { if (it != 0) return it }
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is SemanticVersion && compareTo(other) == 0

    /**
     * Trailing zero parts are dropped so hashes match `equals`: `1.2` and `1.2.0` both hash from
     * `[1, 2]`.
     */
    override fun hashCode(): Int = 31 * numbers.dropLastWhile { it.signum() == 0 }.hashCode() +
        markers.map { it.rank to it.number }.hashCode()

    override fun toString(): String = text

    private class Marker(val rank: Int, val number: BigInteger)

    public companion object {
        private const val ALPHA = 1

        private val ranks = mapOf(
            "snapshot" to 0, "dev" to 0, "nightly" to 0,
            "alpha" to 1, "a" to 1,
            "beta" to 2, "b" to 2,
            "pre" to 3, "preview" to 3,
            "rc" to 4, "cr" to 4,
        )

        private val core = Regex("^(\\d+(?:\\.\\d+)*)")
        private val identifier = Regex("[a-z]+|\\d+")

        /** Parse [text], or null when it has no leading numeric core. */
        @JvmStatic
        public fun parse(text: String): SemanticVersion? {
            // Build metadata after `+` is dropped and never affects ordering; `text` keeps the
            // input as given.
            val trimmed = text.trim().removePrefix("v").removePrefix("V").substringBefore('+')
            val match = core.find(trimmed) ?: return null
            // Lowercased so `RC` and `SNAPSHOT` match the rank table.
            val rest = trimmed.substring(match.value.length).lowercase()

            val identifiers = identifier.findAll(rest).map { it.value }.toList()
            val markers = buildList {
                identifiers.forEachIndexed { i, word ->
                    val rank = ranks[word] ?: return@forEachIndexed
                    // The marker's number is the identifier right after it when numeric, else
                    // zero: `rc2` gives rank 4, number 2.
                    val number = identifiers.getOrNull(i + 1)?.toBigIntegerOrNull() ?: BigInteger.ZERO
                    add(Marker(rank, number))
                }
            }
            // The regex guarantees digits only, so this never throws; `BigInteger` keeps long
            // parts from overflowing.
            val numbers = match.value.split('.').map { BigInteger(it) }
            return SemanticVersion(text, numbers, markers)
        }

        /** `< 0` / `0` / `> 0`, or null when either side is not a version at all. */
        @JvmStatic
        public fun compare(version: String, other: String): Int? =
            parse(version)?.compareTo(parse(other) ?: return null)
    }
}
