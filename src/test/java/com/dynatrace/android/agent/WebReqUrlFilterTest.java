/*
 * Checks that parseFilterType ignores letter case and returns null, not a default type, for a name
 * it does not know.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dynatrace.android.agent.WebReqUrlFilter.FilterType;

import org.junit.Test;

public class WebReqUrlFilterTest {

    @Test
    public void parseFilterTypeIgnoresCaseAndGivesNullForUnknown() {
        assertEquals(FilterType.SERVER_PLUS_FILE, FilterType.parseFilterType("Server+FILE"));
        assertEquals(FilterType.NONE, FilterType.parseFilterType("none"));
        assertNull(FilterType.parseFilterType("server file"));
    }
}
