/*
 * Checks how CommandLine validates and parses arguments, with no device involved. Each test builds
 * a CommandLine from a string array and asserts IsValid or one getter. The tests cover the
 * argument count of each action, the different tail of the CAC and card workflows, credential
 * decoding and exact enum matching.
 */
package mps.client.smartsdk.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandLineTest {
    /**
     * Three Base64 fields separated by colons, read as the username, password and remote-install
     * password, as credentialsAreDecodedAndMissingFieldsAreEmpty checks.
     */
    private static final String CREDS = "dQ==:cA==:cg==";

    private static boolean valid(String... args) {
        return new CommandLine(args).IsValid();
    }

    @Test
    void eachActionTakesItsArgumentCount() {
        assertTrue(valid("install-servlet", "host", CREDS));
        assertFalse(valid("install-servlet", "host", CREDS, "extra"));
        assertTrue(valid("uninstall", "host", CREDS, "Legacy"));
        assertFalse(valid("uninstall", "host", CREDS));
        // install-apps needs one more argument after the workflow; without it the command is
        // invalid.
        assertFalse(valid("install-apps", "host", CREDS, "Legacy", "dev", "site", "print", "Card"));
        assertTrue(valid("install-apps", "host", CREDS, "Legacy", "dev", "site", "print", "Card", "login"));
        assertFalse(valid("certgen"));
        // The action name matches in any case, and certgen needs at least one path.
        assertTrue(valid("CERTGEN", "a.pem"));
        assertFalse(valid("reboot", "host"));
    }

    @Test
    void cacWorkflowTakesTheJwtSecretInsteadOfTheLogin() {
        // With workflow cac, the argument after the workflow is the JWT secret, and the remaining
        // arguments are certificate paths.
        CommandLine cac = new CommandLine(new String[] { "install-apps", "host", CREDS, "SecurePrintCAC", "dev", "site",
            "print", "cac", "secret", "a.pem", "b.pem" });
        assertEquals("secret", cac.getJWTSecret());
        assertNull(cac.getNonExistUserLogin());
        assertEquals(List.of("a.pem", "b.pem"), cac.getCertificates());

        CommandLine card = new CommandLine(new String[] { "install-apps", "host", CREDS, "Legacy", "dev", "site",
            "print", "Card", "ghost" });
        // A card workflow leaves the JWT secret as an empty string, while the CAC case leaves the
        // login null.
        assertEquals("", card.getJWTSecret());
        assertEquals("ghost", card.getNonExistUserLogin());
    }

    @Test
    void credentialsAreDecodedAndMissingFieldsAreEmpty() {
        CommandLine full = new CommandLine(new String[] { "install-servlet", "host", CREDS });
        assertEquals("u", full.getDeviceUsername());
        assertEquals("p", full.getDevicePassword());
        assertEquals("r", full.getRemoteInstallPassword());

        // An empty trailing field gives an empty remote-install password.
        CommandLine noRemote = new CommandLine(new String[] { "install-servlet", "host", "dQ==:cA==:" });
        assertEquals("p", noRemote.getDevicePassword());
        assertEquals("", noRemote.getRemoteInstallPassword());
    }

    @Test
    void applicationTargetMustMatchExactly() {
        assertEquals(ApplicationTarget.CommonClient, new CommandLine(new String[] { "uninstall", "host", CREDS, "CommonClient" }).getAppTarget());
        assertFalse(valid("uninstall", "host", CREDS, "commonclient"));
        assertFalse(valid("uninstall", "host", CREDS, "Modern"));
    }
}
