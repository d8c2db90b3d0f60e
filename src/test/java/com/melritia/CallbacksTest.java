/*
 * Runs round trips through the gateway for features that need more than plain values: generic
 * methods, enums, typed nulls, out and ref arguments, events and delegates. Each test builds .NET
 * objects by type name and checks the results, which rely on readValue's rules, such as arrays
 * returning as boxed Integer[] or String[]. Listeners and delegates run while the outer call
 * waits, so their effects are visible as soon as it returns.
 */
package com.melritia;

import com.melritia.api.INEventListener;
import com.melritia.api.INEventWithResultListener;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;
import com.melritia.api.keywords.NRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NullArgumentException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Generic methods, enums, typed nulls, out/ref arguments, events and delegates.
 */
class CallbacksTest {

    @Test
    void genericMethods() throws Exception {
        NType builderType = Melritia.getType("System.Text.StringBuilder");
        // Activator.CreateInstance<T> closed over StringBuilder; 16 is a new StringBuilder's
        // default capacity.
        NObject builder = Melritia.getType("System.Activator").generic(builderType).invoke("CreateInstance");
        assertEquals(16, (int) builder.get("Capacity"));

        // Generic types are named with a backtick arity and bracketed type arguments.
        NObject numbers = Melritia.New("System.Collections.Generic.List`1[System.Int32]");
        numbers.invoke("Add", 4);
        // ConvertAll<String> with a converter delegate that the Java side answers: 4 becomes "#4".
        NObject texts = numbers.generic(Melritia.getType("System.String")).invoke("ConvertAll",
                new NDelegateWithResult("System.Converter`2[System.Int32,System.String]") {
                    @Override
                    public Object delegateCalled(Object[] arguments) {
                        return "#" + arguments[0];
                    }
                });
        // The returned array holds only strings, so readValue builds a String[].
        assertArrayEquals(new String[] {"#4"}, texts.invoke("ToArray"));
    }

    @Test
    void enumsAsArgumentsPropertiesAndResults() throws Exception {
        NObject text = Melritia.New("System.String", 'a', 2);
        // 'a' repeated 2 times gives "aa"; OrdinalIgnoreCase makes it equal to "AA", and the enum
        // name works without its namespace.
        assertEquals(true, text.invoke("Equals", "AA", new NEnum("StringComparison", "OrdinalIgnoreCase")));
        assertEquals(false, text.invoke("Equals", "AA", new NEnum("System.StringComparison", "Ordinal")));

        Melritia.addReference("System");
        NObject info = Melritia.New("System.Diagnostics.ProcessStartInfo");
        // ProcessStartInfo needs the System reference added above.
        info.set("WindowStyle", new NEnum("ProcessWindowStyle", "Hidden"));
        NEnum style = info.get("WindowStyle");
        assertEquals(new NEnum("ProcessWindowStyle", "Hidden"), style);
        // Equal enums must hash alike for the set lookup to find the one read back.
        assertTrue(new HashSet<>(Arrays.asList(new NEnum("ProcessWindowStyle", "Hidden"))).contains(style));
        // The numeric value comes after the two names: Hidden is 1.
        assertEquals(1, (int) style.getValue());
    }

    @Test
    void typedNullsChooseTheOverload() throws Exception {
        NType convert = Melritia.getType("System.Convert");
        // A null typed as String selects ToString(String), which returns null; typed as Object it
        // selects ToString(Object), which returns an empty string.
        assertNull(convert.invoke("ToString", new NNull("System.String")));
        assertEquals("", convert.invoke("ToString", new NNull(Melritia.getType("System.Object"))));
    }

    @Test
    void outAndRefArguments() throws Exception {
        NType int32 = Melritia.getType("System.Int32");
        AtomicReference<Integer> parsed = new AtomicReference<>(0);
        // The OK reply pairs argument index 1 with 42, and NOut stores 42 into the reference.
        assertEquals(true, int32.invoke("TryParse", "42", new NOut(parsed)));
        assertEquals(42, (int) parsed.get());
        assertEquals(false, int32.invoke("TryParse", "x", new NOut(parsed)));

        NObject map = Melritia.New("System.Collections.Generic.Dictionary`2[System.String,System.Text.StringBuilder]");
        map.setIndex("k", Melritia.New("System.Text.StringBuilder", "v"));
        // A null handle with a type name, so the .NET side knows the out parameter's type.
        NOut found = new NOut((NObject) null, "System.Text.StringBuilder");
        assertEquals(true, map.invoke("TryGetValue", "k", found));
        assertEquals("v", ((NObject) found.getArgument()).invoke("ToString"));

        NRef counter = new NRef(new AtomicReference<>(5));
        // Interlocked.Increment returns 6 and also writes 6 back through the ref.
        assertEquals(6, (int) Melritia.getType("System.Threading.Interlocked").invoke("Increment", counter));
        assertEquals(6, (int) counter.getArgument());

        // A null handle without a type name, a null enum, an empty reference and a null array are
        // each refused at construction.
        assertThrows(MelritiaException.class, () -> new NOut((NObject) null));
        assertThrows(NullArgumentException.class, () -> new NOut((NEnum) null));
        assertThrows(MelritiaException.class, () -> new NOut(new AtomicReference<>()));
        assertThrows(MelritiaException.class, () -> new NRef((NObject[]) null));
    }

    @Test
    void eventsReachTheirListeners() throws Exception {
        Melritia.addReference("System");
        NObject collection = Melritia.New("System.Collections.ObjectModel.ObservableCollection`1[System.Int32]");
        List<Object> actions = new ArrayList<>();
        // A checked failure is rethrown unchecked so it reaches the gateway, which sends runtime
        // exceptions back to .NET as ERROR.
        INEventListener listener = arguments -> {
            try {
                // A call into .NET from inside the event.
                actions.add(((NObject) arguments[1]).get("Action"));
            } catch (MelritiaException e) {
                throw new IllegalStateException(e);
            }
        };
        collection.addEventListener("CollectionChanged", listener);
        collection.invoke("Add", 1);
        // The event ran during Add, so it is counted by the time Add returns.
        assertEquals(1, actions.size());
        assertEquals(new NEnum("NotifyCollectionChangedAction", "Add"), actions.get(0));
        collection.removeEventListener("CollectionChanged", listener);
        collection.invoke("Add", 2);
        // After removal, the second Add reaches no listener.
        assertEquals(1, actions.size());

        NObject domain = Melritia.getType("System.AppDomain").getRef("CurrentDomain");
        Object drawing = Melritia.reference("System.Drawing");
        // The listener's return value becomes the handler's result, here an assembly handle.
        INEventWithResultListener resolver = arguments -> drawing;
        domain.addEventListener("AssemblyResolve", resolver);
        // Loading an unknown name raises AssemblyResolve, and the System.Drawing assembly returned
        // by the listener is used instead.
        NObject resolved = Melritia.getType("System.Reflection.Assembly").invoke("Load", "Missing.Assembly");
        assertTrue(resolved.<String>get("FullName").startsWith("System.Drawing,"));
        domain.removeEventListener("AssemblyResolve", resolver);
    }

    @Test
    void delegatesRunTheJavaSide() throws Exception {
        NObject numbers = Melritia.New("System.Collections.Generic.List`1[System.Int32]");
        // The int[] crosses as an 'I' array of four elements.
        numbers.invoke("AddRange", new int[] {1, 2, 3, 4});
        List<Object> seen = new ArrayList<>();
        numbers.invoke("ForEach", new NDelegate("System.Action`1[System.Int32]") {
            @Override
            public void delegateCalled(Object[] arguments) {
                seen.add(arguments[0]);
            }
        });
        // The action ran once per element, in list order, with boxed ints.
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4), seen);
        NObject even = numbers.invoke("FindAll", new NDelegateWithResult("System.Predicate`1[System.Int32]") {
            @Override
            public Object delegateCalled(Object[] arguments) {
                // The result crosses back as a boolean.
                return (Integer) arguments[0] % 2 == 0;
            }
        });
        // FindAll keeps 2 and 4, and ToArray returns them as an Integer[].
        assertArrayEquals(new Integer[] {2, 4}, even.invoke("ToArray"));
    }
}
