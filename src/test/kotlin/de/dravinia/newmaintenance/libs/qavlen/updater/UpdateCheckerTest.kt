/*
 * Tests UpdateChecker with Modrinth, GitHub and Hangar sources, each pointed at a LocalServer
 * passed as the endpoint. A checker is built from a source, the running version string,
 * UpdateOptions and an optional Clock. check or checkAsync returns UpdateResult.Available with
 * release, download and notes, UpToDate, or Failed with a reason and an optional retryAfter.
 * Counting recorded requests shows which results come from a cache, a rate-limit back-off or a
 * conditional request. TestClock moves time by hand so those windows are hit exactly, and
 * SemanticVersion orders the compared versions.
 */
package de.dravinia.newmaintenance.libs.qavlen.updater

import de.dravinia.newmaintenance.libs.qavlen.network.LocalServer
import de.dravinia.newmaintenance.libs.qavlen.network.Reply
import de.dravinia.newmaintenance.libs.qavlen.network.Seen
import java.net.URI
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UpdateCheckerTest {
    /** A clock the test moves by hand. */
    private class TestClock(var now: Instant = Instant.parse("2026-01-01T00:00:00Z")) : Clock() {
        override fun instant() = now
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId) = this
    }

    /**
     * Of these three entries, only new1 is a release newer than 1.0.0; old1 equals 1.0.0 and the
     * newer 1.2.0-beta.1 is on the beta channel. new1 marks its second file as primary.
     */
    private val modrinthVersions = """[
        {"id":"new1","project_id":"aXq1wdra","version_number":"1.1.0","version_type":"release","status":"listed",
         "loaders":["paper"],"game_versions":["26.3"],"date_published":"2026-01-02T00:00:00Z","changelog":"fixes",
         "files":[{"url":"https://cdn.modrinth.com/a.jar","primary":false},{"url":"https://cdn.modrinth.com/b.jar","primary":true}]},
        {"id":"old1","project_id":"aXq1wdra","version_number":"1.0.0","version_type":"release",
         "loaders":["paper"],"game_versions":["26.3"],"date_published":"2025-12-01T00:00:00Z","files":[]},
        {"id":"beta","project_id":"aXq1wdra","version_number":"1.2.0-beta.1","version_type":"beta",
         "loaders":["paper"],"game_versions":["26.3"],"date_published":"2026-01-03T00:00:00Z","files":[]}
    ]"""

    /**
     * Fixes project, platform paper and game version 26.3; the options lambda runs last, so a test
     * can add a channel or a cache duration.
     */
    private fun modrinth(server: URI, current: String, clock: Clock = Clock.systemUTC(), options: UpdateOptions.Builder.() -> Unit = {}) =
        UpdateChecker(ModrinthSource("aXq1wdra"), current,
            UpdateOptions.builder().platform("paper").minecraftVersion("26.3").apply(options).build(), server, clock)

    /**
     * getQuery returns the decoded query, so the map holds the JSON arrays as plain text; a
     * repeated name keeps its last value.
     */
    private fun query(seen: Seen): Map<String, String> =
        seen.uri.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

    @Test
    fun `the plugin's Modrinth check finds a newer release and asks with loaders and game version`() {
        LocalServer { Reply(200, modrinthVersions) }.use { server ->
            val result = modrinth(server.uri, "1.0.0").use { it.checkAsync().join() }
            val available = assertIs<UpdateResult.Available>(result)
            assertEquals("1.1.0", available.latestVersion)
            // The release URL is expected to be built from the project id and the version id new1.
            assertEquals(URI("https://modrinth.com/project/aXq1wdra/version/new1"), available.releaseUrl)
            // The primary file is picked, not the first one listed.
            assertEquals(URI("https://cdn.modrinth.com/b.jar"), available.downloadUrl)
            assertEquals("fixes", available.releaseNotes)
            val request = server.requests.single()
            assertEquals("/v2/project/aXq1wdra/version", request.uri.path)
            // Platform paper is expected to widen to the loaders paper, spigot and bukkit.
            assertEquals(mapOf("loaders" to """["paper","spigot","bukkit"]""", "game_versions" to """["26.3"]"""), query(request))
            assertTrue(request.headers.getFirst("User-Agent").contains("aXq1wdra"))

            // The running version v1.1.0 compares equal to 1.1.0, and UpToDate keeps both strings
            // as given.
            assertEquals(UpdateResult.UpToDate("v1.1.0", "1.1.0"), modrinth(server.uri, "v1.1.0").use { it.check() })
            val beta = modrinth(server.uri, "1.1.0") { channel(UpdateChannel.BETA) }.use { it.check() }
            // The beta channel admits 1.2.0-beta.1, which is newer than the running 1.1.0.
            assertEquals("1.2.0-beta.1", assertIs<UpdateResult.Available>(beta).latestVersion)
        }
    }

    @Test
    fun `an unreachable endpoint gives Failed with a reason`() {
        // The server is closed as soon as it is made, so connections to its URI are refused.
        val closed = LocalServer { Reply(200) }.also { it.close() }.uri
        val failed = assertIs<UpdateResult.Failed>(modrinth(closed, "1.0.0").use { it.check() })
        assertTrue(failed.reason.startsWith("Modrinth project 'aXq1wdra': Could not reach 127.0.0.1"), failed.reason)
        // A connection failure sets no retryAfter.
        assertNull(failed.retryAfter)
    }

    @Test
    fun `a 429 backs off until Retry-After and other failures name the cause`() {
        var status = 429
        // The status is read on each request, and every reply carries Retry-After 120.
        LocalServer { Reply(status, if (status == 200) modrinthVersions else "{}", mapOf("Retry-After" to "120")) }.use { server ->
            val clock = TestClock()
            modrinth(server.uri, "1.0.0", clock).use { checker ->
                val limited = assertIs<UpdateResult.Failed>(checker.check())
                // retryAfter is the clock's time plus the 120 seconds from the header.
                assertEquals(clock.now.plusSeconds(120), limited.retryAfter)
                clock.now = clock.now.plusSeconds(119)
                // At 119 seconds the stored Failed result is returned again without a request, as
                // the count of one shows.
                assertEquals(limited, checker.check())
                assertEquals(1, server.requests.size)
                // At 120 seconds the back-off has ended and the next check reaches the server.
                clock.now = clock.now.plusSeconds(1)
                status = 404
                val missing = assertIs<UpdateResult.Failed>(checker.check())
                assertEquals("Modrinth project 'aXq1wdra': Not found on 127.0.0.1; check the project name", missing.reason)
                status = 200
                assertIs<UpdateResult.Available>(checker.check())
                // Three requests: the 429, the 404 and the 200. The 404's Retry-After did not hold
                // back the immediate next check.
                assertEquals(3, server.requests.size)
            }
        }
    }

    @Test
    fun `redirects are followed only within the endpoint's origin`() {
        var foreign = false
        LocalServer {
            when {
                // Every path except /v2/moved redirects there with a 301, so the version query is
                // redirected once.
                it.uri.path != "/v2/moved" -> Reply(301, headers = mapOf("Location" to "/v2/moved"))
                // Once foreign is set, /v2/moved itself redirects to another host.
                foreign -> Reply(302, headers = mapOf("Location" to "https://elsewhere.example/x"))
                else -> Reply(200, modrinthVersions)
            }
        }.use { server ->
            assertIs<UpdateResult.Available>(modrinth(server.uri, "1.0.0").use { it.check() })
            foreign = true
            val failed = assertIs<UpdateResult.Failed>(modrinth(server.uri, "1.0.0").use { it.check() })
            assertEquals("Modrinth project 'aXq1wdra': 127.0.0.1 redirected to an unexpected location", failed.reason)
            // Two requests per check: the original and /v2/moved. The foreign location is never
            // requested.
            assertEquals(4, server.requests.size)
        }
    }

    @Test
    fun `a result is cached for the cache duration and then revalidated with its ETag`() {
        LocalServer {
            // The server answers 304 only when the request carries the ETag it handed out.
            if (it.headers.getFirst("If-None-Match") == "\"v1\"") Reply(304)
            else Reply(200, modrinthVersions, mapOf("ETag" to "\"v1\""))
        }.use { server ->
            val clock = TestClock()
            modrinth(server.uri, "1.0.0", clock) { cacheDuration(Duration.ofMinutes(30)) }.use { checker ->
                val first = assertIs<UpdateResult.Available>(checker.check())
                // 29 minutes is inside the 30-minute cache, so no request is made.
                clock.now = clock.now.plus(Duration.ofMinutes(29))
                assertEquals(first, checker.check())
                assertEquals(1, server.requests.size)
                // At 31 minutes the cache has expired; the checker revalidates with If-None-Match,
                // and the 304 yields the same result.
                clock.now = clock.now.plus(Duration.ofMinutes(2))
                assertEquals(first, checker.check())
                assertEquals("\"v1\"", server.requests[1].headers.getFirst("If-None-Match"))
                // invalidate also drops the stored ETag, so the next request is unconditional and
                // gets a full 200.
                checker.invalidate()
                assertEquals(first, checker.check())
                assertNull(server.requests[2].headers.getFirst("If-None-Match"))
            }
        }
    }

    @Test
    fun `GitHub and Hangar answers give their newest release`() {
        LocalServer {
            // The draft v2.0.0 and the prerelease v1.6.0-rc1 are expected to be skipped, leaving
            // v1.5.0 as newest, whose r-paper.jar asset is chosen over the first-listed
            // r-velocity.jar.
            Reply(200, """[
              {"tag_name":"v2.0.0","draft":true,"html_url":"https://github.com/o/r/releases/v2.0.0"},
              {"tag_name":"v1.6.0-rc1","prerelease":true,"html_url":"https://github.com/o/r/releases/v1.6.0-rc1"},
              {"tag_name":"v1.5.0","html_url":"https://github.com/o/r/releases/v1.5.0","body":"notes","published_at":"2026-01-01T00:00:00Z",
               "assets":[{"name":"r-velocity.jar","browser_download_url":"https://github.com/v.jar"},
                         {"name":"r-paper.jar","browser_download_url":"https://github.com/p.jar"}]},
              {"tag_name":"v1.4.0","html_url":"https://github.com/o/r/releases/v1.4.0"}]""")
        }.use { server ->
            val options = UpdateOptions.builder().platform("paper").githubToken { "secret" }.build()
            val result = UpdateChecker(GitHubSource("o/r"), "1.4.0", options, server.uri).use { it.check() }
            val available = assertIs<UpdateResult.Available>(result)
            // latestVersion keeps the tag's v prefix.
            assertEquals(listOf("v1.5.0", "https://github.com/o/r/releases/v1.5.0", "https://github.com/p.jar"),
                listOf(available.latestVersion, available.releaseUrl.toString(), available.downloadUrl.toString()))
            val request = server.requests.single()
            // Releases are requested 30 per page.
            assertEquals("/repos/o/r/releases" to "per_page=30", request.uri.path to request.uri.query)
            assertEquals(listOf("application/vnd.github+json"), request.headers["Accept"])
            // The value from the githubToken supplier is sent as a Bearer Authorization header.
            assertEquals("Bearer secret", request.headers.getFirst("Authorization"))
        }
        LocalServer {
            // The project lookup supplies the owner and slug used in the release URL; every other
            // path gets the version list.
            if (it.uri.path == "/api/v1/projects/Demo") Reply(200, """{"namespace":{"owner":"Dev","slug":"Demo"}}""")
            else Reply(200, """{"pagination":{"count":3},"result":[
              {"name":"1.3 Beta","channel":{"name":"Beta"},"downloads":{"PAPER":{}},"platformDependencies":{"PAPER":["26.3"]}},
              {"name":"1.2.0","channel":{"name":"Release"},"createdAt":"2026-01-01T00:00:00Z",
               "downloads":{"PAPER":{"downloadUrl":"https://hangarcdn.papermc.io/d.jar"}},"platformDependencies":{"PAPER":["26.3"]}},
              {"name":"1.1.0","channel":{"name":"Release"},"downloads":{"PAPER":{}},"platformDependencies":{"PAPER":["26.3"]}}]}""")
        }.use { server ->
            val options = UpdateOptions.builder().platform("purpur").minecraftVersion("26.3").build()
            val available = assertIs<UpdateResult.Available>(UpdateChecker(HangarSource("Demo"), "1.1.0", options, server.uri).use { it.check() })
            // 1.3 Beta is on the Beta channel and is skipped, leaving 1.2.0 as the newest release.
            assertEquals("1.2.0", available.latestVersion)
            // The release URL is built from the owner Dev, the slug Demo and the version name.
            assertEquals(URI("https://hangar.papermc.io/Dev/Demo/versions/1.2.0"), available.releaseUrl)
            assertEquals(URI("https://hangarcdn.papermc.io/d.jar"), available.downloadUrl)
            val versions = server.requests.last()
            // The first page is requested: 25 versions from offset 0.
            assertEquals("/api/v1/projects/Demo/versions" to "limit=25&offset=0&platform=PAPER", versions.uri.path to versions.uri.query)
        }
    }

    @Test
    fun `SemanticVersion orders pre-releases below their release`() {
        // Each pair must rise: SNAPSHOT below alpha, beta and rc, all below the plain release; 1.2
        // sorts as 1.2.0; and 1.10.0 is above 1.2.1 because parts compare as numbers.
        val ordered = listOf("1.0", "v1.2.0-SNAPSHOT", "1.2.0-alpha.2", "1.2.0-beta.1", "1.2.0-rc2", "1.2", "1.2.1", "1.10.0")
        ordered.zipWithNext().forEach { (lower, higher) -> assertTrue(SemanticVersion.compare(lower, higher)!! < 0, "$lower < $higher") }
        // The v prefix and the build metadata after the plus sign are ignored, and a missing patch
        // counts as 0.
        assertEquals(0, SemanticVersion.compare("v1.2+build.5", "1.2.0"))
        // An rc pre-release falls on the beta channel, even with a year-style major number.
        assertEquals(UpdateChannel.BETA, SemanticVersion.parse("2024.4-rc2")!!.channel)
        // A string with no version numbers parses to null, which is why compare's result needs the
        // not-null assertion above.
        assertNull(SemanticVersion.parse("latest"))
    }
}
