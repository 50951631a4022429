package de.dravinia.newmaintenance.libs.qavlen.serialization

/**
 * Values laid over a typed configuration's file values, later sources winning. Asked with the
 * model's dotted scalar paths, a source answers path to value and leaves out paths it has nothing for.
 */
internal sealed interface OverrideSource {

    fun values(paths: List<String>): Map<String, Any?>

    /** Environment variables: `server.max-players` under `APP` is `APP_SERVER_MAX_PLAYERS`. */
    class Environment(private val prefix: String, private val variables: Map<String, String>) : OverrideSource {
        override fun values(paths: List<String>): Map<String, Any?> = buildMap {
            for (path in paths) {
                variables["${prefix}_" + path.replace('.', '_').replace('-', '_').uppercase()]?.let { put(path, it) }
            }
        }
    }

    /** System properties: `server.max-players` under `app` is `app.server.max-players`. */
    class Properties(private val prefix: String, private val properties: Map<String, String>) : OverrideSource {
        override fun values(paths: List<String>): Map<String, Any?> = buildMap {
            for (path in paths) properties["$prefix.$path"]?.let { put(path, it) }
        }
    }

    /** Values given by path. */
    class Values(private val values: Map<String, Any?>) : OverrideSource {
        override fun values(paths: List<String>): Map<String, Any?> = values
    }
}
