/*
 * Checks the ids of each license audit event enum. Every constant's id must equal its family's
 * first id plus its ordinal, and the event text built by EventFactory must begin with that id.
 */
package com.hp.ixretia.license.validation.audit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.audit.EventBaseDescriptor;
import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.audit.EventResult;

import java.util.function.ToLongFunction;

import org.junit.jupiter.api.Test;

class LicenseEventsTest {

    /**
     * Works for any enum given its base descriptor and id accessor.
     */
    private static <E extends Enum<E>> void assertIds(EventBaseDescriptor base, E[] events, ToLongFunction<E> id, long first) {
        for (E event : events) {
            // The user is null and the message empty, because only the id prefix of the text is
            // checked.
            String text = EventFactory.getInstance().createEvent(base, event, EventResult.ERROR, null, "").toString();
            assertTrue(text.startsWith("event " + id.applyAsLong(event) + " "), text);
            // For example, the constant with ordinal 2 in the family starting at 10120 must have
            // id 10122.
            assertTrue(id.applyAsLong(event) == first + event.ordinal(), text);
        }
    }

    @Test
    void eventsCarryTheirBaseIdPlusOrdinal() {
        assertIds(LicenseInvalidEvent.getBaseDescriptor(), LicenseInvalidEvent.values(), LicenseInvalidEvent::getEventId, 10100);
        assertIds(LicenseGeneralEvent.getBaseDescriptor(), LicenseGeneralEvent.values(), LicenseGeneralEvent::getEventId, 10120);
        assertIds(LicenseUserSeatEvent.getBaseDescriptor(), LicenseUserSeatEvent.values(), LicenseUserSeatEvent::getEventId, 10140);
        assertIds(LicenseUduEvent.getBaseDescriptor(), LicenseUduEvent.values(), LicenseUduEvent::getEventId, 10150);
        assertIds(LicenseCncEvent.getBaseDescriptor(), LicenseCncEvent.values(), LicenseCncEvent::getEventId, 10160);
    }
}
