// Stand-in for the native bridge module and the .NET runtime it hosts. GatewayManager starts this
// program with Mono ("mono SicsClrController.exe MTA|STA") and speaks the gateway's binary protocol
// over its standard input and output; Console output goes to stderr. Every call runs on one
// dispatcher thread in the given apartment state, through .NET reflection. The program ends when
// its input closes. Activation goes to the licence server's stand-in, which refuses every key.
using System;
using System.Collections.Generic;
using System.IO;
using System.Linq;
using System.Linq.Expressions;
using System.Reflection;
using System.Text;
using System.Threading;

namespace SicsClrController
{
    // A type loaded by name: its members are the static ones.
    class TypeHandle { public Type Type; }

    // Arguments as Java sends them, converted once the parameter types are known.
    class EnumArg { public string Name, Value; }
    class NullArg { public Type Type; }
    class RefArg { public Type Type; public object Value; }
    class DelegateArg { public string TypeName, Id; public bool WithResult; }
    class RawArray { public Type Hint; public object[] Items; }

    static class Program
    {
        const int OK = 0, Event = 20, DelegateCall = 21, Error = 255;
        // The number of fields of each request, by op code (see GatewayManager).
        static readonly int[] FieldCounts = { 0, 2, 2, 2, 2, 3, 4, 2, 3, 3, 1, 8 };
        const string Tags = "ZBSIJFDCT";
        static readonly Type[] TagTypes = { typeof(bool), typeof(byte), typeof(short), typeof(int), typeof(long), typeof(float), typeof(double), typeof(char), typeof(string) };

        static Stream input, output;
        static readonly Dictionary<long, object> objects = new Dictionary<long, object>();
        static long nextId;
        static readonly List<Assembly> assemblies = new List<Assembly>();
        static readonly HashSet<string> subscriptions = new HashSet<string>();

        static void Main(string[] args)
        {
            input = Console.OpenStandardInput();
            output = new BufferedStream(Console.OpenStandardOutput());
            Console.SetOut(Console.Error);
            var dispatcher = new Thread(() => { while (true) Serve(input.ReadByte()); });
            dispatcher.SetApartmentState(args.Length > 0 && args[0] == "STA" ? ApartmentState.STA : ApartmentState.MTA);
            dispatcher.Start();
        }

        static void Serve(int kind)
        {
            if (kind < 0) Environment.Exit(0);
            var fields = new object[FieldCounts[kind]];
            for (int i = 0; i < fields.Length; i++) fields[i] = ReadValue();
            var outs = new List<object>();
            object result;
            try
            {
                result = Execute(kind, fields, outs);
            }
            catch (Exception e)
            {
                while (e is TargetInvocationException && e.InnerException != null) e = e.InnerException;
                output.WriteByte(Error);
                WriteValue(e.Message);
                output.Flush();
                return;
            }
            output.WriteByte(OK);
            WriteValue(result);
            WriteValue(outs.ToArray());
            output.Flush();
        }

        static object Execute(int kind, object[] f, List<object> outs)
        {
            object target = kind >= 3 && kind <= 9 ? objects[long.Parse((string)f[0])] : null;
            switch (kind)
            {
                case 1: return Load((string)f[0], f[1] as byte[]);
                case 2:
                    var generic = f[1] as RawArray;
                    var name = (string)f[0];
                    if (generic == null) return new TypeHandle { Type = ResolveType(name) };
                    var definition = ResolveType(name.Contains("`") ? name : name + "`" + generic.Items.Length);
                    return new TypeHandle { Type = definition.MakeGenericType(generic.Items.Select(AsType).ToArray()) };
                case 3: return Store(Call(target, null, null, (RawArray)f[1], outs)).ToString();
                case 4: return Access(target, (string)f[1], false, null);
                case 5: return Access(target, (string)f[1], true, f[2]);
                case 6: return Call(target, (string)f[1], f[2] as RawArray, (RawArray)f[3], outs);
                case 7: return Index(target, f[1], false, null);
                case 8: return Index(target, f[1], true, f[2]);
                case 9: Subscribe((string)f[0], target, (string)f[1], (bool)f[2]); return null;
                case 10: objects.Remove(long.Parse((string)f[0])); return null;
                case 11: return false; // the licence server's stand-in refuses every activation
            }
            throw new NotSupportedException("Unknown request " + kind);
        }

        static Assembly Load(string name, byte[] image)
        {
            #pragma warning disable 618
            var assembly = image != null ? Assembly.Load(image) : File.Exists(name) ? Assembly.LoadFrom(name) : Assembly.LoadWithPartialName(name);
            #pragma warning restore 618
            if (assembly == null) throw new FileNotFoundException("Assembly '" + name + "' is not found.");
            if (!assemblies.Contains(assembly)) assemblies.Add(assembly);
            return assembly;
        }

        // .NET's type-name syntax, whose parts are full names or short names within the loaded assemblies.
        static Type ResolveType(string name)
        {
            var type = Type.GetType(name, null, (assembly, part, ignoreCase) => assembly != null ? assembly.GetType(part) : FindType(part));
            if (type == null) throw new TypeLoadException("Type '" + name + "' is not found in the loaded assemblies.");
            return type;
        }

        static Type FindType(string name)
        {
            var type = Type.GetType(name);
            foreach (var assembly in assemblies) type = type ?? assembly.GetType(name);
            foreach (var assembly in assemblies) type = type ?? assembly.GetExportedTypes().FirstOrDefault(t => t.Name == name);
            return type;
        }

        static Type AsType(object v)
        {
            return v == null ? null : v is TypeHandle ? ((TypeHandle)v).Type : v as Type ?? ResolveType((string)v);
        }

        // A type handle's members are the type's static ones, an object's its instance ones.
        static Type TargetType(object target, out object instance, out BindingFlags flags)
        {
            var handle = target as TypeHandle;
            instance = handle != null ? null : target;
            flags = BindingFlags.Public | (handle != null ? BindingFlags.Static | BindingFlags.FlattenHierarchy : BindingFlags.Instance);
            return handle != null ? handle.Type : target.GetType();
        }

        static object Call(object target, string name, RawArray generic, RawArray args, List<object> outs)
        {
            object instance;
            BindingFlags flags;
            var type = TargetType(target, out instance, out flags);
            var items = args == null ? new object[0] : args.Items;
            var types = generic == null ? null : generic.Items.Select(AsType).ToArray();
            var candidates = name == null ? type.GetConstructors().Cast<MethodBase>() : type.GetMethods(flags)
                .Where(m => m.Name == name && (types == null ? !m.IsGenericMethodDefinition : m.IsGenericMethodDefinition && m.GetGenericArguments().Length == types.Length))
                .Select(m => types == null ? m : m.MakeGenericMethod(types));
            return Invoke(Choose(candidates, items, (name ?? "constructor") + " of " + type), instance, items, outs);
        }

        static object Access(object target, string name, bool set, object value)
        {
            object instance;
            BindingFlags flags;
            var type = TargetType(target, out instance, out flags);
            var property = type.GetProperties(flags).FirstOrDefault(p => p.Name == name && p.GetIndexParameters().Length == 0);
            var field = type.GetField(name, flags);
            if (property != null && set) property.SetValue(instance, Convert(value, property.PropertyType), null);
            else if (property != null) return property.GetValue(instance, null);
            else if (field != null && set) field.SetValue(instance, Convert(value, field.FieldType));
            else if (field != null) return field.GetValue(instance);
            else throw new MissingMemberException(type.FullName, name);
            return null;
        }

        // Arrays by position; lists, dictionaries and other types through their indexers.
        static object Index(object target, object index, bool set, object value)
        {
            var array = target as Array;
            if (array != null)
            {
                var position = (int)Convert(index, typeof(int));
                if (set) array.SetValue(Convert(value, array.GetType().GetElementType()), position);
                return set ? null : array.GetValue(position);
            }
            var args = set ? new[] { index, value } : new[] { index };
            var accessors = target.GetType().GetProperties().Where(p => p.GetIndexParameters().Length == 1)
                .Select(p => set ? p.GetSetMethod() : p.GetGetMethod()).Where(m => m != null).Cast<MethodBase>();
            return Invoke(Choose(accessors, args, "indexer of " + target.GetType()), target, args, new List<object>());
        }

        static object Invoke(MethodBase method, object instance, object[] args, List<object> outs)
        {
            var parameters = method.GetParameters();
            var values = args.Select((a, i) => Convert(a, parameters[i].ParameterType)).ToArray();
            var result = method is ConstructorInfo ? ((ConstructorInfo)method).Invoke(values) : method.Invoke(instance, values);
            for (int i = 0; i < parameters.Length; i++)
            {
                if (parameters[i].ParameterType.IsByRef) outs.AddRange(new[] { i, values[i] });
            }
            return result;
        }

        // The candidate whose parameters take the arguments best; the first of equals wins.
        static MethodBase Choose(IEnumerable<MethodBase> candidates, object[] args, string what)
        {
            MethodBase best = null;
            int bestScore = -1;
            foreach (var candidate in candidates)
            {
                var parameters = candidate.GetParameters();
                if (parameters.Length != args.Length) continue;
                int score = 0;
                for (int i = 0; i < args.Length && score >= 0; i++)
                {
                    int s = Score(args[i], parameters[i].ParameterType);
                    score = s < 0 ? -1 : score + s;
                }
                if (score > bestScore) { best = candidate; bestScore = score; }
            }
            if (best == null) throw new MissingMethodException("No " + what + " takes these arguments.");
            return best;
        }

        // 3: the exact type, 2: an assignable one, 1: a numeric conversion or a null; -1: none.
        static int Score(object arg, Type p)
        {
            var byRef = arg as RefArg;
            if (p.IsByRef != (byRef != null)) return -1;
            if (byRef != null)
            {
                p = p.GetElementType();
                arg = byRef.Type != null ? new NullArg { Type = byRef.Type } : byRef.Value;
            }
            if (arg == null) return !p.IsValueType || Nullable.GetUnderlyingType(p) != null ? 1 : -1;
            var e = arg as EnumArg;
            if (e != null) return p.IsEnum && (p.Name == e.Name || p.FullName == e.Name) ? 3 : p == typeof(object) || p == typeof(Enum) ? 1 : -1;
            var d = arg as DelegateArg;
            var a = arg as RawArray;
            if (a != null && p.IsArray) return a.Items.All(i => Score(i, p.GetElementType()) >= 0) ? 2 : -1;
            var type = arg is NullArg ? ((NullArg)arg).Type : d != null ? ResolveType(d.TypeName) : arg is TypeHandle ? typeof(Type)
                : a != null ? Convert(a, typeof(object)).GetType() : arg.GetType();
            if (p == type) return 3;
            if (p.IsAssignableFrom(type)) return 2;
            return !(arg is NullArg) && p.IsPrimitive && type.IsPrimitive && p != typeof(bool) && type != typeof(bool) ? 1 : -1;
        }

        static object Convert(object v, Type t)
        {
            if (t.IsByRef) t = t.GetElementType();
            if (v is RefArg) v = ((RefArg)v).Value;
            if (v == null || v is NullArg) return null;
            if (v is TypeHandle) return ((TypeHandle)v).Type;
            var e = v as EnumArg;
            if (e != null) return Enum.Parse(t.IsEnum ? t : ResolveType(e.Name), e.Value);
            var d = v as DelegateArg;
            if (d != null) return Callback(ResolveType(d.TypeName), DelegateCall, new object[] { d.Id, d.WithResult });
            var a = v as RawArray;
            if (a != null)
            {
                var elementType = t.IsArray ? t.GetElementType() : a.Hint;
                var items = a.Items.Select(i => Convert(i, elementType ?? typeof(object))).ToArray();
                var types = items.Select(i => i == null ? null : i.GetType()).Distinct().ToArray();
                elementType = elementType ?? (types.Length == 1 && types[0] != null ? types[0] : typeof(object));
                var array = Array.CreateInstance(elementType, items.Length);
                Array.Copy(items, array, items.Length);
                return array;
            }
            return t.IsPrimitive && v.GetType() != t && v is IConvertible ? System.Convert.ChangeType(v, t) : v;
        }

        static void Subscribe(string oid, object target, string name, bool withResult)
        {
            if (!subscriptions.Add(oid + " " + name + " " + withResult)) return;
            var info = target.GetType().GetEvent(name);
            if (info == null) throw new MissingMemberException(target.GetType().FullName, name);
            info.AddEventHandler(target, Callback(info.EventHandlerType, Event, new object[] { oid, name, withResult }));
        }

        // A delegate of the given type whose calls go to Java as the callback kind, head first.
        static Delegate Callback(Type type, int kind, object[] head)
        {
            var invoke = type.GetMethod("Invoke");
            var parameters = invoke.GetParameters().Select(p => Expression.Parameter(p.ParameterType, p.Name)).ToArray();
            Expression body = Expression.Call(typeof(Program).GetMethod("CallJava", BindingFlags.NonPublic | BindingFlags.Static),
                Expression.Constant(kind), Expression.Constant(head),
                Expression.NewArrayInit(typeof(object), parameters.Select(p => Expression.Convert(p, typeof(object)))),
                Expression.Constant(invoke.ReturnType, typeof(Type)));
            if (invoke.ReturnType != typeof(void)) body = Expression.Convert(body, invoke.ReturnType);
            return Expression.Lambda(type, body, parameters).Compile();
        }

        // Sends the callback and serves Java's nested requests until its reply comes.
        static object CallJava(int kind, object[] head, object[] args, Type returnType)
        {
            output.WriteByte((byte)kind);
            foreach (var h in head) WriteValue(h);
            WriteValue(args);
            output.Flush();
            while (true)
            {
                int reply = input.ReadByte();
                if (reply == OK)
                {
                    var result = ReadValue();
                    return returnType == typeof(void) ? null : Convert(result, returnType);
                }
                if (reply == Error) throw new Exception((string)ReadValue());
                Serve(reply);
            }
        }

        static long Store(object v)
        {
            objects[++nextId] = v;
            return nextId;
        }

        static byte[] Take(int n, bool number)
        {
            var bytes = new byte[n];
            for (int read = 0; read < n; )
            {
                int r = input.Read(bytes, read, n - read);
                if (r <= 0) Environment.Exit(0);
                read += r;
            }
            if (number && BitConverter.IsLittleEndian) Array.Reverse(bytes);
            return bytes;
        }

        static int ReadInt() { return BitConverter.ToInt32(Take(4, true), 0); }

        static string ReadString() { return Encoding.UTF8.GetString(Take(ReadInt(), false)); }

        static object ReadValue()
        {
            int tag = input.ReadByte();
            switch ((char)tag)
            {
                case 'N': return null;
                case 'Z': return Take(1, false)[0] != 0;
                case 'B': return Take(1, false)[0];
                case 'S': return BitConverter.ToInt16(Take(2, true), 0);
                case 'I': return ReadInt();
                case 'J': return BitConverter.ToInt64(Take(8, true), 0);
                case 'F': return BitConverter.ToSingle(Take(4, true), 0);
                case 'D': return BitConverter.ToDouble(Take(8, true), 0);
                case 'C': return BitConverter.ToChar(Take(2, true), 0);
                case 'T': return ReadString();
                case 'O': return objects[long.Parse(ReadString())];
                case 'E': return new EnumArg { Name = ReadString(), Value = ReadString() };
                case 'U': return new NullArg { Type = AsType(ReadValue()) };
                case 'R': return new RefArg { Type = AsType(ReadValue()), Value = ReadValue() };
                case 'G': return new DelegateArg { TypeName = ReadString(), Id = ReadString(), WithResult = Take(1, false)[0] != 0 };
                case 'b': return Take(ReadInt(), false);
                case '[':
                    int hint = Tags.IndexOf((char)Take(1, false)[0]);
                    var items = new object[ReadInt()];
                    for (int i = 0; i < items.Length; i++) items[i] = ReadValue();
                    return new RawArray { Hint = hint < 0 ? null : TagTypes[hint], Items = items };
            }
            if (tag < 0) Environment.Exit(0);
            throw new InvalidDataException("Unknown value tag " + tag);
        }

        static void Put(byte[] bytes, bool number)
        {
            if (number && BitConverter.IsLittleEndian) Array.Reverse(bytes);
            output.Write(bytes, 0, bytes.Length);
        }

        static void WriteString(string s)
        {
            var bytes = Encoding.UTF8.GetBytes(s);
            Put(BitConverter.GetBytes(bytes.Length), true);
            Put(bytes, false);
        }

        static void WriteValue(object v)
        {
            if (v is Enum)
            {
                output.WriteByte((byte)'E');
                WriteString(v.GetType().Name);
                WriteString(v.ToString());
                Put(BitConverter.GetBytes(System.Convert.ToInt32(v)), true);
                return;
            }
            switch (v == null ? TypeCode.Empty : Type.GetTypeCode(v.GetType()))
            {
                case TypeCode.Empty: output.WriteByte((byte)'N'); return;
                case TypeCode.Boolean: output.WriteByte((byte)'Z'); output.WriteByte((bool)v ? (byte)1 : (byte)0); return;
                case TypeCode.Byte: output.WriteByte((byte)'B'); output.WriteByte((byte)v); return;
                case TypeCode.Int16: output.WriteByte((byte)'S'); Put(BitConverter.GetBytes((short)v), true); return;
                case TypeCode.Int32: output.WriteByte((byte)'I'); Put(BitConverter.GetBytes((int)v), true); return;
                case TypeCode.Int64: output.WriteByte((byte)'J'); Put(BitConverter.GetBytes((long)v), true); return;
                case TypeCode.Single: output.WriteByte((byte)'F'); Put(BitConverter.GetBytes((float)v), true); return;
                case TypeCode.Double: output.WriteByte((byte)'D'); Put(BitConverter.GetBytes((double)v), true); return;
                case TypeCode.Char: output.WriteByte((byte)'C'); Put(BitConverter.GetBytes((char)v), true); return;
                case TypeCode.String: output.WriteByte((byte)'T'); WriteString((string)v); return;
            }
            var bytes = v as byte[];
            var array = v as Array;
            if (bytes != null)
            {
                output.WriteByte((byte)'b');
                Put(BitConverter.GetBytes(bytes.Length), true);
                Put(bytes, false);
            }
            else if (array != null && array.Rank == 1)
            {
                output.WriteByte((byte)'[');
                Put(BitConverter.GetBytes(array.Length), true);
                foreach (var item in array) WriteValue(item);
            }
            else
            {
                output.WriteByte((byte)(v is TypeHandle ? 'Y' : v is Assembly ? 'A' : 'O'));
                WriteString(Store(v).ToString());
            }
        }
    }
}

namespace SicsClrController.SupportingLibs
{
    // Stand-in: the real helper parents the host form into the native window of the given handle.
    // No Windows window can be parented here, so it always says false.
    public class EmbedControlHelper
    {
        public bool EmbedControl(long parentWindowHandle, object host)
        {
            return false;
        }
    }
}
