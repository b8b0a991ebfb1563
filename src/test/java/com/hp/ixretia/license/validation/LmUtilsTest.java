/*
 * Tests that LmUtils renders HTML license documents and lists field differences between two keys.
 * TestKeys.layout builds the keys with a signature block of filler bytes, so these tests check
 * field parsing and rendering, not signature checking. The limits helper supplies encoded
 * application data for the product licenses. The registry test instead encodes entity limits with
 * LicenseLimitTranslator.
 */
package com.hp.ixretia.license.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.license.limits.ApplicationLimits;
import com.hp.ixretia.license.limits.ApplicationLimitsTranslator;
import com.ixretia.uddi.util.limit.EntitiesLimits;
import com.ixretia.uddi.util.limit.LicenseLimitTranslator;

import java.util.List;

import org.junit.jupiter.api.Test;

class LmUtilsTest {

    /**
     * Encodes application limits in which only licensed users, concurrent users and one feature
     * flag vary; the other constructor arguments stay fixed for every test.
     */
    private static byte[] limits(int lus, int cnc, boolean contractManagement) throws LmException {
        return ApplicationLimitsTranslator.encode(new ApplicationLimits(lus, 20, cnc, contractManagement, true, new byte[8]));
    }

    @Test
    void licenseDocumentShowsFieldsLimitsFeaturesAndEscapedUser() throws Exception {
        // Integer.MAX_VALUE as the concurrent-user limit must be shown as "unlimited", and the
        // user name carries &, < and > to check HTML escaping.
        String key = TestKeys.layout(90, 3, 6, 1, limits(100, Integer.MAX_VALUE, false));
        String html = LmUtils.createLicenseDocument("Tom & <Jerry>", key, "paid by R&D <beta>");
        // Rows come in a fixed order, and the key is printed exactly as passed in.
        assertTrue(html.contains("<tr><td>Product</td><td>6</td></tr>\n<tr><td>Version</td><td>1</td></tr>\n"
                + "<tr><td>Valid for days</td><td>90</td></tr>\n<tr><td>Concurrent users</td><td>unlimited</td></tr>\n"
                + "<tr><td>Licensed users</td><td>100</td></tr>\n<tr><td>User name</td><td>Tom &amp; &lt;Jerry&gt;</td></tr>\n"
                + "<tr><td>License key</td><td>" + key + "</td></tr>"), html);
        // Features appear in a preformatted block with dot-padded names.
        assertTrue(html.contains("<pre>Policy Management...........: enabled\n</pre>"), html);
        // The note is escaped the same way as the user name.
        assertTrue(html.contains("<p>Note: paid by R&amp;D &lt;beta&gt;</p>"), html);
    }

    @Test
    void registryDocumentShowsEntityLimitsAndDate() throws Exception {
        // Binding templates set to Integer.MAX_VALUE must be rendered as "unlimited".
        byte[] data = LicenseLimitTranslator.encode(new EntitiesLimits(100, 500, Integer.MAX_VALUE, 10));
        String key = TestKeys.layout(365, 1, 0, 0, data);
        String html = LmUtils.createRegistryLicenseDocument("alice", key, "R&D");
        // A fixed date row comes first, then the four entity counts in the order they were
        // encoded.
        assertTrue(html.contains("<tr><td>Date</td><td>01.01.2004</td></tr>\n<tr><td>Business entities</td><td>100</td></tr>\n"
                + "<tr><td>Business services</td><td>500</td></tr>\n<tr><td>Binding templates</td><td>unlimited</td></tr>\n"
                + "<tr><td>tModels</td><td>10</td></tr>"), html);
        // The escaped note is the last element before the body closes.
        assertTrue(html.contains("</table>\n<p>Note: R&amp;D</p>\n</body>"), html);
    }

    @Test
    void differencesNameEachDifferingFieldAndFeature() throws Exception {
        // The two keys differ in sequence number, licensed users and the feature flag.
        String key0 = TestKeys.layout(30, 1, 6, 1, limits(100, 10, true));
        String key1 = TestKeys.layout(30, 2, 6, 1, limits(250, 10, false));
        // Comparing a key with itself under the same user yields an empty list.
        assertTrue(LmUtils.getDifferencies("alice", key0, "alice", key0).isEmpty());

        // With both users null, no user-name difference is reported, so the sequence number comes
        // first.
        assertEquals(LmUtils.LicenseDifference.FN_SEQUENCE_NUMBER, LmUtils.getDifferencies(null, key0, null, key1).get(0).getFieldName());
        List<LmUtils.LicenseDifference> differences = LmUtils.getDifferencies("alice", key0, "bob", key1);
        // Differences are listed in a fixed order: user name, sequence number, licensed users,
        // feature, then application data. The application data is reported with null values on
        // both sides.
        assertEquals("[username: license0 = alice, license1 = bob, sequnce number: license0 = 1, license1 = 2, "
                + "LUS: license0 = 100, license1 = 250, feature: license0 = true, license1 = false, "
                + "application data: license0 = null, license1 = null]", differences.toString());
    }
}
