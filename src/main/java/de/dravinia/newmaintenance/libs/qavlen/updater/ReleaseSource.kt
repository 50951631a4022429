package de.dravinia.newmaintenance.libs.qavlen.updater

import java.util.concurrent.CompletableFuture

/** A source from which newer releases can be discovered. */
public interface ReleaseSource {
    /** Human-readable source description used in failure messages. */
    public val description: String

    /**
     * Fetches this source's releases asynchronously through [http], narrowed by [options].
     */
    public fun releases(http: UpdateHttp, options: UpdateOptions): CompletableFuture<List<Release>>
}
