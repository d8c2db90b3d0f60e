/*
 * Exercises the Melritia API against a running .NET runtime: assemblies loaded by name and from
 * compiled bytes, instances, methods, properties, static members, closed generic types and
 * indexers on lists, dictionaries and arrays. The tests go through the static Melritia entry
 * points and the NObject and NType handles they return, with one direct call on the gateway. The
 * failure cases expect unknown assemblies, members and types, out-of-range arguments and
 * unconvertible Java arguments to surface as MelritiaException.
 */
package com.melritia;

import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Assemblies, types, instances and their members through the gateway and the .NET stand-in.
 */
class MembersTest {

    /** A typed wrapper as a user writes one. */
    static class StringBuilder extends NObject {
        StringBuilder(String text) throws MelritiaException {
            // Passes the .NET type name and the constructor arguments straight to NObject, so a
            // subclass builds its instance the same way Melritia.New is called.
            super("System.Text.StringBuilder", text);
        }
    }

    @Test
    void assembliesLoadByNameAndFromBytes() throws Exception {
        NAssembly drawing = Melritia.reference("System.Drawing");
        // A .NET full name starts with the simple name and a comma, followed by version, culture
        // and key token.
        assertTrue(drawing.<String>get("FullName").startsWith("System.Drawing,"));
        // addReference takes several names at once; System.Xml is loaded here so that XmlDocument
        // resolves.
        Melritia.addReference("System", "System.Xml");
        // The explicit NObject type keeps the created element as a handle, whose OuterXml is then
        // read as a string.
        assertEquals("<a />", Melritia.New("System.Xml.XmlDocument").<NObject>invoke("CreateElement", "a").get("OuterXml"));

        Path dir = Files.createTempDirectory("melritia");
        Path source = dir.resolve("Greeter.cs");
        Files.write(source, "public class Greeter { public string Greet(string who) { return \"Hello \" + who; } }".getBytes());
        // Compiles a one-class library with the mcs compiler found on the PATH, inheriting its
        // output so compiler errors show in the test log.
        Process mcs = new ProcessBuilder("mcs", "-target:library", "-out:" + dir.resolve("Greeter.dll"), source.toString()).inheritIO().start();
        assertEquals(0, mcs.waitFor());
        // Loads the assembly from raw bytes under the name Greeter rather than from a file path.
        Melritia.addReference("Greeter", Files.readAllBytes(dir.resolve("Greeter.dll")));
        assertEquals("Hello Java", Melritia.New("Greeter").invoke("Greet", "Java"));

        MelritiaException unknown = assertThrows(MelritiaException.class, () -> Melritia.reference("No.Such.Assembly"));
        assertTrue(unknown.getMessage().contains("No.Such.Assembly"));
    }

    @Test
    void instancesAndTheirMembers() throws Exception {
        NObject builder = Melritia.New("System.Text.StringBuilder", "abc");
        // Java int, char and boolean reach the matching Append overloads; .NET prints true as
        // "True", giving "abc" + "42" + "x" + "True".
        builder.invoke("Append", 42);
        builder.invoke("Append", 'x');
        builder.invoke("Append", true);
        assertEquals("abc42xTrue", builder.invoke("ToString"));
        // That string has 3 + 2 + 1 + 4 = 10 characters.
        assertEquals(10, (int) builder.get("Length"));
        // Setting Length to 2 truncates the buffer to "ab".
        builder.set("Length", 2);
        assertEquals("ab", builder.invoke("ToString"));
        assertEquals("ab", new StringBuilder("ab").invoke("ToString"));
        // create with no arguments calls the parameterless constructor, so the builder starts
        // empty.
        assertEquals(0, (int) Melritia.create("System.Text.StringBuilder").get("Length"));

        Melritia.addReference("System.Drawing");
        NObject point = Melritia.New("System.Drawing.Point", 3, 4);
        point.set("X", 7);
        assertEquals(7, (int) point.get("X"));
        // The String(char, int) constructor repeats 'z' three times.
        NObject text = Melritia.New("System.String", 'z', 3);
        assertEquals("zzz", text.invoke("ToString"));

        // Remove(5, 9) on the two-character "ab" is out of range, and the test expects a non-empty
        // message.
        MelritiaException thrown = assertThrows(MelritiaException.class, () -> builder.invoke("Remove", 5, 9));
        assertTrue(thrown.getMessage().length() > 0);
        assertThrows(MelritiaException.class, () -> builder.get("NoSuchProperty"));
        assertThrows(MelritiaException.class, () -> builder.invoke("Append", new Object()));
        assertThrows(MelritiaException.class, () -> Melritia.getType("NoSuchType"));
    }

    @Test
    void staticMembersAndGenericTypes() throws Exception {
        Melritia.addReference("System.Drawing");
        NType math = Melritia.getType("System.Math");
        assertEquals(7, (int) math.invoke("Max", 3, 7));
        // With 3 and 7.5 the result comes back as a double.
        assertEquals(7.5, (double) math.invoke("Max", 3, 7.5));
        assertEquals(Math.PI, (double) math.get("PI"));
        // getRef returns the static property Color.Black as a handle, whose Name is then read.
        assertEquals("Black", Melritia.getType("System.Drawing.Color").getRef("Black").get("Name"));

        // Closes List with an NType argument; the Dictionary below passes type names as strings
        // instead.
        NType list = Melritia.getType("System.Collections.Generic.List", Melritia.getType("System.Int32"));
        NObject numbers = Melritia.getType("System.Activator").invoke("CreateInstance", list);
        numbers.invoke("Add", 5);
        // The Java int[] goes where AddRange expects Int32 values, and ToArray comes back as boxed
        // Integer elements.
        numbers.invoke("AddRange", new int[] {6, 7});
        assertArrayEquals(new Integer[] {5, 6, 7}, numbers.invoke("ToArray"));
        NType map = Melritia.getType("System.Collections.Generic.Dictionary", "System.String", "System.Int32");
        NObject counts = Melritia.getType("System.Activator").invoke("CreateInstance", map);
        counts.setIndex("a", 1);
        assertEquals(1, (int) counts.getIndex("a"));
        // loadClass on the gateway reaches the same static member without the NType wrapper.
        assertEquals(3, (int) Melritia.getGateway().loadClass("System.Math").invoke("Abs", -3));
    }

    @Test
    void indexers() throws Exception {
        // Uses the .NET name syntax, a backtick with the arity and bracketed arguments, instead of
        // getType.
        NObject numbers = Melritia.New("System.Collections.Generic.List`1[System.String]");
        numbers.invoke("Add", "a");
        // Index 0 exists only because of the Add just before; setIndex replaces that element.
        numbers.setIndex(0, "b");
        assertEquals("b", numbers.getIndex(0));
        NObject map = Melritia.New("System.Collections.Generic.Dictionary`2[System.String,System.Object]");
        map.setIndex("key", Melritia.New("System.Text.StringBuilder", "v"));
        assertEquals("v", map.getIndexRef("key").invoke("ToString"));
        // System.Int32[] with argument 3 makes a zero-filled array of length three, so the clone
        // reads 0, 0, 9.
        NObject array = Melritia.New("System.Int32[]", 3);
        array.setIndex(2, 9);
        assertEquals(9, (int) array.getIndex(2));
        assertArrayEquals(new Integer[] {0, 0, 9}, array.invoke("Clone"));
    }
}
