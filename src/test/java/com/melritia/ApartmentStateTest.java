/*
 * Checks that the apartment state chosen before first use reaches the .NET thread. It writes a
 * configuration file and a leftover licence file into the working directory, and the licence file
 * should disappear on activation.
 */
package com.melritia;

import com.melritia.api.NEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The .NET side runs its calls in the apartment state set before the first use.
 */
class ApartmentStateTest {

    @Test
    void staNeedsFramework40AndReachesTheDotNetThread() throws Exception {
        // An empty hardware-key licence that a successful activation is expected to remove.
        Path leftover = Files.write(Paths.get("melritia_hk.lic"), new byte[0]);
        Path config = Files.write(Paths.get("melritia.xml"), ("<melritia><activation><email>user@example.com</email>"
                + "<licencekey>not-a-key</licencekey></activation>"
                + "<settings><apartmentState>Sta</apartmentState></settings></melritia>").getBytes());
        config.toFile().deleteOnExit();
        // Melritia loads here and prints the misspelled setting's error.
        Melritia.setApartmentState(MelritiaApartmentState.STA);
        // STA with framework 3.5 is refused and leaves nothing activated.
        assertThrows(MelritiaException.class, () -> Melritia.activate("user@example.com", "not-a-key", "proxy", MelritiaFramework.v35));
        assertFalse(Melritia.isActivated());

        // Activation with framework 4.0 returns false for this key, yet the .NET side starts and
        // the leftover licence is removed.
        assertFalse(Melritia.activate("user@example.com", "not-a-key", "proxy", "user", "password", "domain", MelritiaFramework.v40));
        assertFalse(Files.exists(leftover));
        // Reads the apartment state of the .NET thread that runs the call.
        NEnum state = Melritia.getType("System.Threading.Thread").getRef("CurrentThread").invoke("GetApartmentState");
        assertEquals(new NEnum("ApartmentState", "STA"), state);
        // Once the .NET side has started, the apartment state can no longer change.
        assertThrows(MelritiaException.class, () -> Melritia.setApartmentState(MelritiaApartmentState.MTA));
    }
}
