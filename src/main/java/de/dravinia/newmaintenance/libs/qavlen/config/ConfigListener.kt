package de.dravinia.newmaintenance.libs.qavlen.config

/**
 * Callback notified when a watched [ConfigFile] changes.
 */
fun interface ConfigListener {

    /**
     * Reacts to a [ConfigChange].
     *
     * @param change What changed and on which file, including the reported paths.
     */
    fun onChange(change: ConfigChange)
}
