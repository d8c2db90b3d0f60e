/*
 * Turns each IGateway call into one request through call, which encodes the fields with send and
 * writeValue and decodes the reply, and any callbacks nested in it, with readValue and
 * runCallback. Objects on the .NET side exist here only as oid strings inside NObject, NType or
 * NAssembly handles that readValue builds. The process streams, the subscriber map and the
 * delayed-release queue are shared by every call and guarded by the instance monitor, so one
 * thread at a time uses the streams. The constructor must succeed before any call, and Dispose
 * ends the .NET side.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the .NET side once ("mono", the program named by the system property melritia.clr, the
 * apartment state) and speaks a binary protocol over its standard input and output.
 *
 * A message is its kind (a request's op code, a callback's EVENT or DELEGATE, or a reply: OK, ERROR)
 * and then tagged values. The .NET side's OK reply carries the result and the new values of the
 * out/ref arguments, as pairs of argument index and value. While a side waits for its reply it
 * serves the other side's requests, so listeners and delegates may call into .NET again.
 */
public class GatewayManager implements IGateway {

    /**
     * These are the first byte of every message: request codes 1 to 11, callback kinds 20 and 21,
     * and the reply kinds OK and ERROR, which clash with none of them; 255 is the largest value
     * in.read can return.
     */
    private static final int OK = 0, LOAD_ASSEMBLY = 1, LOAD_CLASS = 2, CREATE = 3, GET = 4, SET = 5, INVOKE = 6,
            GET_INDEX = 7, SET_INDEX = 8, SUBSCRIBE = 9, DISPOSE = 10, ACTIVATE = 11, EVENT = 20, DELEGATE = 21, ERROR = 255;
    /**
     * The order must match the tag string "ZBSIJFDCT" in writeValue, which picks an array's
     * element tag by index in this list; Integer sits at index 3, which maps to 'I'.
     */
    private static final List<Class<?>> BOXES = Arrays.asList(Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Character.class, String.class);

    private final Process process;
    /**
     * Buffered because readValue pulls each value a few bytes at a time.
     */
    private final DataInputStream in;
    /**
     * send writes each message to this stream in one piece and then flushes.
     */
    private final OutputStream out;
    /**
     * Maps an object's oid to the handle whose listeners receive that object's events; a later
     * subscription on the same oid replaces the handle.
     */
    private final Map<String, NObject> subscribers = new HashMap<>();
    /**
     * Oids whose release waits for disposeDelayedObjects, kept in the order they were queued.
     */
    private final List<String> delayedObjects = new ArrayList<>();

    public GatewayManager(ConnectionType connectionType, String apartmentState) throws MelritiaException {
        String clr = System.getProperty("melritia.clr");
        // A missing or wrong path fails here with a readable message instead of failing at process
        // start.
        if (clr == null || !new File(clr).isFile()) {
            throw new MelritiaException("The .NET side program is not found: set the system property 'melritia.clr' to its path (" + clr + ").");
        }
        try {
            // The apartment state is passed as the program's argument. Standard error is inherited
            // so the .NET side's diagnostics appear on this console, while its standard output
            // must carry protocol bytes only, since anything else would be read as a message kind.
            process = new ProcessBuilder("mono", clr, apartmentState).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        } catch (IOException e) {
            throw new MelritiaException("The .NET side could not be started: " + e.getMessage());
        }
        in = new DataInputStream(new BufferedInputStream(process.getInputStream()));
        out = process.getOutputStream();
    }

    public boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, String licenceDirectory) throws MelritiaException {
        // The reply's result must be a boolean ('Z') for the cast to hold.
        return (Boolean) call(ACTIVATE, userName, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, licenceDirectory);
    }

    public NAssembly loadAssembly(String pathOrName) throws MelritiaException {
        // The null second field crosses as 'N', so both overloads send two fields and the .NET
        // side tells a name from an image by it; the reply must be tagged 'A'.
        return (NAssembly) call(LOAD_ASSEMBLY, pathOrName, null);
    }

    public NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
        // The image crosses under tag 'b' as raw bytes.
        return (NAssembly) call(LOAD_ASSEMBLY, name, dotNetAssemblyByteArray);
    }

    public NType loadClass(String typeName) throws MelritiaException {
        // Same two-field shape as loadAssembly; a reply tagged 'Y' makes readValue build an NType.
        return (NType) call(LOAD_CLASS, typeName, null);
    }

    public NType loadClass(String typeName, Object... genericTypes) throws MelritiaException {
        // The generic types go as one array field; NType handles in it are written as 'O' plus the
        // oid, because NType is an NObject.
        return (NType) call(LOAD_CLASS, typeName, genericTypes);
    }

    public NObject createInstance(String typeOid) throws MelritiaException {
        // A null argument array means a constructor without arguments.
        return createInstance(null, typeOid);
    }

    public NObject createInstance(Object[] parameters, String typeOid) throws MelritiaException {
        return new NObject(this, createInstanceInternal(parameters, typeOid));
    }

    public String createInstanceInternal(Object[] parameters, String typeOid) throws MelritiaException {
        // The reply carries the bare oid as a string ('T'), not a handle; the argument array goes
        // last so out/ref values can be written back into it.
        return (String) call(CREATE, typeOid, parameters);
    }

    public Object getFieldValue(String fieldName, String oid) throws MelritiaException {
        return call(GET, oid, fieldName);
    }

    public void setFieldValue(String fieldName, Object fieldValue, String oid) throws MelritiaException {
        call(SET, oid, fieldName, fieldValue);
    }

    public Object getValueByIndex(Object index, String oid) throws MelritiaException {
        // The index may be any value writeValue accepts, such as a string key or an int.
        return call(GET_INDEX, oid, index);
    }

    public void setValueByIndex(Object index, Object fieldValue, String oid) throws MelritiaException {
        call(SET_INDEX, oid, index, fieldValue);
    }

    public Object invokeMethod(String methodName, String oid) throws MelritiaException {
        // The generic types and the arguments both go as null, which keeps INVOKE at four fields.
        return call(INVOKE, oid, methodName, null, null);
    }

    public Object invokeMethod(String methodName, Object[] parameters, String oid) throws MelritiaException {
        return call(INVOKE, oid, methodName, null, parameters);
    }

    public Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters, String oid) throws MelritiaException {
        return call(INVOKE, oid, methodName, genericTypes, parameters);
    }

    public synchronized void subscribeInstanceEvent(String eventName, String oid, NObject target) throws MelritiaException {
        // Registered before the request goes out, because call already serves EVENT callbacks
        // while it waits for this reply.
        subscribers.put(oid, target);
        // The flag tells the .NET side whether the handler returns a value; runCallback reads a
        // matching flag as each EVENT's third value.
        call(SUBSCRIBE, oid, eventName, false);
    }

    public synchronized void subscribeInstanceEventWithResult(String eventName, String oid, NObject target) throws MelritiaException {
        subscribers.put(oid, target);
        call(SUBSCRIBE, oid, eventName, true);
    }

    public void disposeObject(String oid) throws MelritiaException {
        call(DISPOSE, oid);
    }

    public synchronized void delayDisposeObject(String oid) {
        // Only queues the oid; nothing crosses until disposeDelayedObjects runs.
        delayedObjects.add(oid);
    }

    public synchronized void disposeDelayedObjects() throws MelritiaException {
        // Each release is its own DISPOSE round trip; the monitor is already held here, and call
        // re-enters it.
        for (String oid : delayedObjects) {
            disposeObject(oid);
        }
        // Reached only when every release succeeded; if one throws, all oids stay queued,
        // including the ones already released.
        delayedObjects.clear();
    }

    /**
     * Closing its input ends the .NET side.
     */
    public synchronized void Dispose() {
        try {
            // Closing the .NET side's standard input is the end signal; waitFor then blocks until
            // the process exits.
            out.close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // If closing fails or the wait is interrupted, the process is killed instead.
            process.destroy();
        }
    }

    /**
     * Sends a request and waits for its reply. The last field of CREATE and INVOKE is the argument
     * array whose NOut/NRef elements receive the new values.
     */
    private synchronized Object call(int op, Object... fields) throws MelritiaException {
        try {
            // The request goes out first; everything read from here until OK or ERROR belongs to
            // this request or to callbacks nested in it.
            send(op, fields);
            while (true) {
                // The value is a reply kind, a callback kind, or -1 once the process's output has
                // closed.
                int kind = in.read();
                if (kind == OK) {
                    // The result comes first, then a flat array of index/value pairs for out/ref
                    // arguments.
                    Object result = readValue();
                    Object[] outs = (Object[]) readValue();
                    // Example: TryParse("42", out) sends oid, name, null and {"42", nout}; the
                    // pairs {1, 42} set argument 1, the NOut, to 42. Only CREATE and INVOKE end
                    // with the argument array, so only their replies may carry pairs.
                    for (int i = 0; i < outs.length; i += 2) {
                        ((NOut) ((Object[]) fields[fields.length - 1])[(Integer) outs[i]]).setArgument(outs[i + 1]);
                    }
                    return result;
                } else if (kind == ERROR) {
                    // The .NET exception's message becomes the MelritiaException's message; the
                    // reply has been read in full, so the stream stays in step.
                    throw new MelritiaException((String) readValue());
                } else if (kind < 0) {
                    // The catch below reports this as an unreachable .NET side.
                    throw new EOFException("the .NET side has ended");
                }
                // An EVENT carries four values and any other kind carries three, in the order
                // runCallback reads them.
                Object[] callback = new Object[kind == EVENT ? 4 : 3];
                for (int i = 0; i < callback.length; i++) {
                    callback[i] = readValue();
                }
                try {
                    // The callback runs on this thread with the monitor held. Java monitors are
                    // reentrant, so a listener can make calls of its own, and each finishes before
                    // this OK is sent.
                    send(OK, runCallback(kind, callback));
                } catch (RuntimeException e) {
                    // A runtime failure in a listener goes back as ERROR with the exception's
                    // class and message, and the loop keeps waiting for the original reply.
                    send(ERROR, e.toString());
                }
            }
        } catch (IOException e) {
            // This covers closed pipes, end of stream and unknown tags; a MelritiaException from
            // writeValue or from an ERROR reply passes through unwrapped.
            throw new MelritiaException("The .NET side is not reachable: " + e.getMessage());
        }
    }

    /**
     * EVENT: oid, event name, with result, arguments. DELEGATE: delegate id, with result, arguments.
     */
    private Object runCallback(int kind, Object[] callback) {
        if (kind == EVENT) {
            // With no handle registered for the oid, the event is dropped and the OK reply carries
            // null.
            NObject target = subscribers.get(callback[0]);
            if (target != null && (Boolean) callback[2]) {
                // The listener's result becomes the OK reply's value.
                return target.raiseEventWithResult((String) callback[1], (Object[]) callback[3]);
            } else if (target != null) {
                target.raiseEvent((String) callback[1], (Object[]) callback[3]);
            }
            return null;
        }
        // Delegate values are the id, the with-result flag and the arguments; the static
        // CallDelegate of the matching class resolves the id.
        if ((Boolean) callback[1]) {
            return NDelegateWithResult.CallDelegate((String) callback[0], (Object[]) callback[2]);
        }
        NDelegate.CallDelegate((String) callback[0], (Object[]) callback[2]);
        return null;
    }

    /**
     * The whole message is encoded before any of it is sent, so a value that cannot cross leaves
     * the stream intact.
     */
    private void send(int kind, Object... fields) throws IOException, MelritiaException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream message = new DataOutputStream(buffer);
        // The kind takes one byte; each value after it is led by its own tag.
        message.writeByte(kind);
        for (Object field : fields) {
            writeValue(message, field);
        }
        buffer.writeTo(out);
        out.flush();
    }

    /**
     * Writes one tag byte and then the value's bytes, big-endian as DataOutputStream writes them.
     * The checks run in order, so NType and NAssembly handles take the NObject branch and byte
     * arrays never reach the general array branch.
     */
    private void writeValue(DataOutputStream o, Object v) throws IOException, MelritiaException {
        if (v == null) {
            o.writeByte('N');
        } else if (v instanceof Boolean) {
            o.writeByte('Z');
            o.writeBoolean((Boolean) v);
        } else if (v instanceof Byte) {
            o.writeByte('B');
            o.writeByte((Byte) v);
        } else if (v instanceof Short) {
            o.writeByte('S');
            o.writeShort((Short) v);
        } else if (v instanceof Integer) {
            o.writeByte('I');
            o.writeInt((Integer) v);
        } else if (v instanceof Long) {
            o.writeByte('J');
            o.writeLong((Long) v);
        } else if (v instanceof Float) {
            o.writeByte('F');
            o.writeFloat((Float) v);
        } else if (v instanceof Double) {
            o.writeByte('D');
            o.writeDouble((Double) v);
        } else if (v instanceof Character) {
            o.writeByte('C');
            // A char crosses as two bytes, one UTF-16 unit.
            o.writeChar((Character) v);
        } else if (v instanceof String) {
            o.writeByte('T');
            writeString(o, (String) v);
        } else if (v instanceof NObject) {
            o.writeByte('O');
            // Only the oid crosses; the handle itself stays on this side.
            writeString(o, ((NObject) v).getOid());
        } else if (v instanceof NEnum) {
            o.writeByte('E');
            // Enums cross as two names only, while readValue also reads a numeric value after the
            // names.
            writeString(o, ((NEnum) v).getEnumName());
            writeString(o, ((NEnum) v).getValueName());
        } else if (v instanceof NNull) {
            o.writeByte('U');
            // Nests a second value: the NType handle when one is present ('O' plus oid), else the
            // type name ('T'). So NNull("System.String") writes 'U', 'T', the length and the
            // bytes.
            writeValue(o, ((NNull) v).getType() != null ? ((NNull) v).getType() : ((NNull) v).getTypeName());
        } else if (v instanceof NOut) {
            o.writeByte('R');
            // The expected .NET type and the current value follow, each as its own tagged value.
            writeValue(o, ((NOut) v).getDotNetType());
            writeValue(o, ((NOut) v).getArgument());
        } else if (v instanceof NDelegate) {
            o.writeByte('G');
            writeString(o, ((NDelegate) v).getDelegateType());
            writeString(o, ((NDelegate) v).getOid());
            // The trailing flag marks whether the Java side returns a value; both delegate classes
            // share tag 'G'.
            o.writeBoolean(false);
        } else if (v instanceof NDelegateWithResult) {
            o.writeByte('G');
            writeString(o, ((NDelegateWithResult) v).getDelegateType());
            writeString(o, ((NDelegateWithResult) v).getOid());
            o.writeBoolean(true);
        } else if (v instanceof byte[] || v instanceof Byte[]) {
            // Assembly images and other byte arrays cross as they are.
            o.writeByte('b');
            // The count comes first, then one raw byte per element: a 3-byte image is 'b', the int
            // 3 and the three bytes.
            o.writeInt(Array.getLength(v));
            for (int i = 0; i < Array.getLength(v); i++) {
                // Array.get boxes the element of a byte[] as well, so one cast serves both array
                // kinds.
                o.writeByte((Byte) Array.get(v, i));
            }
        } else if (v.getClass().isArray()) {
            // The element type's tag lets the .NET side type the array even when it is empty.
            int tag = BOXES.indexOf(MethodType.methodType(v.getClass().getComponentType()).wrap().returnType());
            o.writeByte('[');
            o.writeByte(tag < 0 ? 'O' : "ZBSIJFDCT".charAt(tag));
            o.writeInt(Array.getLength(v));
            for (int i = 0; i < Array.getLength(v); i++) {
                // Each element still carries its own tag, so an Object[] may mix kinds.
                writeValue(o, Array.get(v, i));
            }
        } else {
            // Thrown before send writes anything, so the stream stays in step.
            throw new MelritiaException("A " + v.getClass().getName() + " cannot be passed to .NET.");
        }
    }

    private Object readValue() throws IOException {
        // A value of -1 means the process's output has closed; it falls to the default case.
        int tag = in.read();
        switch (tag) {
            case 'N':
                return null;
            case 'Z':
                return in.readBoolean();
            case 'B':
                return in.readByte();
            case 'S':
                return in.readShort();
            case 'I':
                return in.readInt();
            case 'J':
                return in.readLong();
            case 'F':
                return in.readFloat();
            case 'D':
                return in.readDouble();
            case 'C':
                return in.readChar();
            case 'T':
                return readString();
            case 'E':
                // Reads the enum name, the value name, and then the numeric value as an int.
                return new NEnum(readString(), readString(), in.readInt());
            case 'O':
                // The tag decides the handle class: 'O' gives an NObject, 'Y' an NType and 'A' an
                // NAssembly; the casts in loadClass and loadAssembly rely on this.
                return new NObject(this, readString());
            case 'Y':
                return new NType(this, readString());
            case 'A':
                return new NAssembly(this, readString());
            case 'b':
                // readFully waits for every byte or throws EOFException.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            case '[':
                // The array takes its elements' class when they all share one.
                Object[] items = new Object[in.readInt()];
                Class<?> type = null;
                for (int i = 0; i < items.length; i++) {
                    items[i] = readValue();
                    // Example: 1, 2 give Integer twice and an Integer[]; 1, "a" switch the type to
                    // Object. A null element forces Object from then on, because Object never
                    // equals a later element's class; no elements leave type null and produce an
                    // Object[].
                    type = items[i] == null || (type != null && type != items[i].getClass()) ? Object.class : type == null ? items[i].getClass() : type;
                }
                // Primitive arrays come back boxed, so an int array arrives as Integer[], because
                // every element was read as a boxed value.
                Object[] array = (Object[]) Array.newInstance(type == null ? Object.class : type, items.length);
                System.arraycopy(items, 0, array, 0, items.length);
                return array;
            default:
                // An IOException lets call report this as an unreachable .NET side.
                throw new IOException(tag < 0 ? "the .NET side has ended" : "unknown value tag " + tag);
        }
    }

    private String readString() throws IOException {
        // The length is the UTF-8 byte count that writeString writes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream o, String s) throws IOException {
        // The count is in UTF-8 bytes, not chars: "é" is one char but is written as 2 followed by
        // its two bytes.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        o.writeInt(bytes.length);
        o.write(bytes);
    }
}
