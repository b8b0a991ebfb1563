/*
 * Runs KeyReader as a separate program, to check its output and exit code for each option, and in
 * process, to check that read decodes every key field and that decode names the position of a
 * missing dash. TestKeys.layout takes validity days, sequence number, product, version and
 * application data in that order.
 */
package com.hp.ixretia.license.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.license.limits.ApplicationLimits;
import com.hp.ixretia.license.limits.ApplicationLimitsTranslator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyReaderTest {

    private static final byte[] DATA = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /** Runs KeyReader as its own program; returns the exit code followed by its output. */
    private static String run(String... args) throws Exception {
        // Starts the same java binary with the test's own class path, so the child sees the same
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), KeyReader.class.getName()));
        command.addAll(Arrays.asList(args));
        // Errors are merged into the output so a failure message is part of the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so the child cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 and output "Usage: ..." come back as "0\nUsage: ...".
        return process.waitFor() + "\n" + output;
    }

    @Test
    void printsTheKeyFieldsAndCannotCheckWithoutUser() throws Exception {
        // Zero validity days prints as Unlimited; without -u no user is printed and the signature
        // cannot be checked.
        String output = run("-l", TestKeys.layout(0, 7, 6, 1, DATA));
        assertTrue(output.startsWith("0\n"), output);
        assertFalse(output.contains("User:"), output);
        assertTrue(output.contains("Valid for days: Unlimited\nSequence number: 7\nProduct: 6\nVersion: 1\n"
                + "Application data: " + LmUtils.byteArrayToString(DATA) + "\n"), output);
        assertTrue(output.contains("cannot be checked"), output);
    }

    @Test
    void checksTheSignatureWithUserAndExitsOneWhenNotCorrect() throws Exception {
        // With a user the key is checked, and this unsigned key gives exit code 1; null
        // application data prints as none.
        String output = run("-u", "alice", "-l", TestKeys.layout(365, 1, 0, 0, null));
        assertTrue(output.startsWith("1\n"), output);
        assertTrue(output.contains("User: alice\nValid for days: 365\n"), output);
        assertTrue(output.contains("Application data: none\nThe license is not correct."), output);
    }

    @Test
    void helpMissingKeyAndBadCharacter() throws Exception {
        String help = run("-h");
        assertTrue(help.startsWith("0\nUsage: KeyReader"), help);
        String missing = run("-u", "alice");
        assertTrue(missing.startsWith("1\nParameter licenseKey is missing."), missing);
        String bad = run("-l", "ABCDE-aBCDE");
        // Position 6 is the lower-case a, counting from 0 over the whole key with the dash
        // included.
        assertTrue(bad.startsWith("1\n") && bad.contains("unexpected character at position 6."), bad);
    }

    @Test
    void readDecodesEveryFieldAndDecodeRefusesAMissingDash() throws Exception {
        byte[] data = ApplicationLimitsTranslator.encode(new ApplicationLimits(100, 20, 5, true, false, new byte[]{0, 0, 0, 0, 0, 0, 1, -1}));
        LmHolder license = new KeyReader().read("bob", TestKeys.layout(65535, 255, 6, 1, data));
        assertEquals("bob", license.getUserName());
        assertEquals(65535, license.getValidForDays());
        assertEquals(255, license.getSequenceNumber());
        assertEquals(6, license.getProductId());
        assertEquals(1, license.getVersionId());
        assertTrue(Arrays.equals(data, license.getApplicationData()));
        // The string has no dash at index 5, where the bad key above has its dash, so decode fails
        // naming position 5.
        LmException e = assertThrows(LmException.class, () -> KeyReader.decode("ABCDEFGHIJ", 5));
        assertTrue(e.getMessage().contains("position 5"), e.getMessage());
    }
}
