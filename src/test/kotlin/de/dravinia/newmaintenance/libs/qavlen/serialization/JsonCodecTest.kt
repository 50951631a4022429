/*
 * Checks that JsonCodec round-trips nested data classes, with missing fields taken from defaults
 * and lists decoded by element class. A SerializationException's path gives the list index and
 * field for a type mismatch, is null when the JSON is cut off, and holds the unknown field's name
 * under failOnUnknownProperties. toBuilder is expected to carry over the custom Duration string
 * mapping, so the strict variant still writes 90s.
 */
package de.dravinia.newmaintenance.libs.qavlen.serialization

import org.junit.jupiter.api.Test
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

data class Item(val id: Int, val name: String = "")
data class Order(val items: List<Item>, val wait: Duration = Duration.ofSeconds(90))

class JsonCodecTest {
    @Test
    fun `values round-trip through JSON and a wrong type names its field path`() {
        val codec = JsonCodec.default
        val order = Order(listOf(Item(1, "a"), Item(2)))
        assertEquals(order, codec.decode<Order>(codec.encode(order)))
        assertEquals(listOf(Item(3)), codec.decodeList("""[{"id":3}]""", Item::class.java))

        val error = assertFailsWith<SerializationException> { codec.decode<Order>("""{"items":[{"id":1},{"id":"x"}]}""") }
        assertEquals("items[1].id", error.path)
        // Truncated input fails before any field is reached, so no path is reported.
        assertNull(assertFailsWith<SerializationException> { codec.decode<Order>("""{"items":[""") }.path)
    }

    @Test
    fun `a variant built from a codec keeps its string types`() {
        val codec = JsonCodec.builder()
            .stringType(Duration::class.java, { "${it.seconds}s" }, { Duration.ofSeconds(it.removeSuffix("s").toLong()) })
            .build()
        val strict = codec.toBuilder().failOnUnknownProperties(true).build()
        assertEquals("""{"items":[],"wait":"90s"}""", strict.encode(Order(emptyList())))
        assertEquals(Order(emptyList(), Duration.ofSeconds(3)), strict.decode<Order>("""{"items":[],"wait":"3s"}"""))
        assertEquals("extra", assertFailsWith<SerializationException> { strict.decode<Order>("""{"items":[],"extra":1}""") }.path)
    }
}
