/*
 * Checks that AlarmStatus round-trips through kotlinx JSON via its Companion serializer. A known
 * status string parses to its shared object and writes back as the bare string. An unrecognised
 * string becomes an Unknown holding the text and is written out unchanged.
 */
package dssl.client.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import kotlinx.serialization.json.Json;
import org.junit.Test;

/** The cloud sends alarm statuses as strings: known ones map to their objects, others are kept. */
public class AlarmStatusTest {
    private final Json json = new Json();

    @Test
    public void statusStringsReadBackAsTheirValues() {
        // assertSame rather than assertEquals, so the known string must give the single INSTANCE
        // object, not an equal copy.
        assertSame(AlarmStatus.Confirmed.INSTANCE, json.parse(AlarmStatus.Companion, "\"confirmed\""));
        assertEquals("\"read\"", json.stringify(AlarmStatus.Companion, AlarmStatus.Read.INSTANCE));
    }

    @Test
    public void unknownStatusKeepsItsText() {
        AlarmStatus status = json.parse(AlarmStatus.Companion, "\"escalated\"");
        assertEquals(new AlarmStatus.Unknown("escalated"), status);
        assertEquals("\"escalated\"", json.stringify(AlarmStatus.Companion, status));
    }
}
