package de.dravinia.newmaintenance.libs.qavlen.updater

/**
 * How adventurous a user opted to be when picking updates: picking [BETA] also
 * takes stable, picking [ALPHA] also takes everything.
 */
public enum class UpdateChannel {
    /**
     * `includes` relies on this declaration order; reordering changes which channels see which
     * updates.
     */
    STABLE, BETA, ALPHA;

    /** Whether this channel sees an update published in [channel]. */
    public fun includes(channel: UpdateChannel): Boolean = channel.ordinal <= ordinal
}
