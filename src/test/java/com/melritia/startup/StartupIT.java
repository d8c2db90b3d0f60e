/*
 * Captures the welcome message printed to System.out, then checks the framework, a type from a
 * configured assembly, the apartment state of the current .NET thread and a rejected activation
 * key. The captured text is checked last, against what the configuration file and the running
 * state report.
 */
package com.melritia.startup;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;
import com.melritia.api.NEnum;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the packaged jar in src/test/startup, whose melritia.xml starts Melritia. It stays
 * out of the package com.melritia, whose version then comes from the jar's manifest.
 */
class StartupIT {

    @Test
    void startsFromMelritiaXml() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The autoflushing stream sends all printed text into the buffer, and the original stream
        // is restored right after.
        System.setOut(new PrintStream(printed, true));
        Melritia.showWelcomeMessage();
        System.setOut(console);

        assertEquals(MelritiaFramework.v40, Melritia.getFramework());
        assertEquals("Black", Melritia.getType("System.Drawing.Color").getRef("Black").get("Name"));
        // The current thread's apartment state comes back as an NEnum, compared by enum type name
        // and value.
        NEnum state = Melritia.getType("System.Threading.Thread").getRef("CurrentThread").invoke("GetApartmentState");
        assertEquals(new NEnum("ApartmentState", "STA"), state);
        // An invalid key passed to activate is expected to fail even though Melritia is already
        // running.
        assertThrows(MelritiaException.class, () -> Melritia.activate("not-a-key", MelritiaFramework.v40));

        String welcome = printed.toString();
        assertTrue(welcome.contains("Version: 1.0"), welcome);
        assertTrue(welcome.contains("Implementation Version: 1.0"), welcome);
        // The newline-separated block must appear in this order, listing System.Drawing, which
        // matches the Color lookup above made without any addReference call.
        assertTrue(welcome.contains("'melritia.xml': detected.\nReference libraries specified in configuration file:\nSystem.Drawing\n"), welcome);
        assertTrue(welcome.contains("State: Melritia is initialized"), welcome);
        assertTrue(welcome.contains("Loaded apartment state: STA"), welcome);
        assertTrue(welcome.contains("VC++ Runtime: vc100"), welcome);
    }
}
