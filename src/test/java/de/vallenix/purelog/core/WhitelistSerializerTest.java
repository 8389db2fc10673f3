/*
 * Feeds hand-written whitelist JSON to ServerWhitelistSerializer.deserializeInto, checks which
 * entries are kept, then serializes the result and reads it back. Of four entries two survive: a
 * role with spaces and lower case is still read, while an OWNER role and a blank uuid each cause
 * their entry to be left out.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The whitelist file keeps valid entries only; roles are read case-insensitively. */
class WhitelistSerializerTest {

    @Test
    void invalidEntriesAreDroppedAndValidOnesRoundTrip() {
        String json = "{\"entries\":["
                + "{\"uuid\":\"069a79f4-44e9-4726-a5be-fca90e38aaf5\",\"name\":\"Notch\",\"role\":\" editor \"},"
                + "{\"uuid\":\"61699b2e-d327-4a01-9f1e-0ea8c3f06bc6\",\"role\":\"ADMIN\"},"
                + "{\"uuid\":\"853c80ef-3c37-49fd-aa49-938b674adae6\",\"name\":\"x\",\"role\":\"OWNER\"},"
                + "{\"uuid\":\" \",\"name\":\"y\",\"role\":\"VIEWER\"}]}";
        List<WhitelistEntry> out = new ArrayList<>();
        ServerWhitelistSerializer.deserializeInto(json, out);

        assertEquals(2, out.size());
        assertEquals(WhitelistRole.EDITOR, out.get(0).role());
        // A missing name is kept as "", which is allowed.
        assertEquals("", out.get(1).name());

        List<WhitelistEntry> back = new ArrayList<>();
        // Serialized output read back keeps order, names and roles.
        ServerWhitelistSerializer.deserializeInto(ServerWhitelistSerializer.serialize(out), back);
        assertEquals("Notch", back.get(0).name());
        assertEquals(WhitelistRole.ADMIN, back.get(1).role());
    }
}
