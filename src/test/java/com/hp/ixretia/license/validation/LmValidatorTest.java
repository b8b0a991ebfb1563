/*
 * Checks that a key whose signature block does not verify is refused. LmValidator refuses it by
 * throwing, and LmKeyChecker refuses it by returning false.
 */
package com.hp.ixretia.license.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LmValidatorTest {

    @Test
    void refusesAKeyNotSignedWithTheVendorKey() throws Exception {
        // The signature bytes are filler from TestKeys, not a vendor signature.
        String key = TestKeys.layout(30, 1, 6, 1, new byte[12]);
        LmValidator validator = new LmValidator();
        LmException e = assertThrows(LmException.class, () -> validator.validate(new KeyReader().read("alice", key)));
        assertEquals("The license is not correct.", e.getMessage());

        LmKeyChecker checker = new LmKeyChecker();
        checker.setValidator(validator);
        assertFalse(checker.validateKey("alice", key));
        // Text that cannot be read as a key also gives false instead of an exception.
        assertFalse(checker.validateKey("alice", "not a key"));
    }
}
