/*
 * Exercises activation with a hardware key, starting from a fresh state with no configuration
 * file. It captures the welcome message, then activates a refused key into a temporary licence
 * directory.
 */
package com.melritia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Activation with a hardware key; the licence server's stand-in refuses every key.
 */
class ActivationTest {

    @Test
    void activationWithHardwareKey(@TempDir Path licences) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures standard output; it is restored before the asserts so a failure prints to the
        // real console.
        System.setOut(new PrintStream(printed, true));
        Melritia.showWelcomeMessage();
        System.setOut(console);
        assertTrue(printed.toString().contains("'melritia.xml': not detected."));
        assertTrue(printed.toString().contains("State: Melritia is not initialized"));

        // Set before activation so the licence file lands in the temporary directory.
        Melritia.setLicenseDirectory(licences.toString());
        Melritia.setUseHardwareKey(true);
        assertFalse(Melritia.isActivated());
        // A refused key still returns false, yet writes melritia_hk.lic and counts as activated.
        assertFalse(Melritia.activate("user@example.com", "not-a-key", MelritiaFramework.v45));
        assertTrue(Files.exists(licences.resolve("melritia_hk.lic")));
        assertTrue(Melritia.isActivated());
        assertEquals(MelritiaFramework.v45, Melritia.getFramework());
        // Once activated, another activation and turning the hardware key off both throw.
        assertThrows(MelritiaException.class, () -> Melritia.activate("not-a-key", MelritiaFramework.v45));
        assertThrows(MelritiaException.class, () -> Melritia.setUseHardwareKey(false));
    }
}
