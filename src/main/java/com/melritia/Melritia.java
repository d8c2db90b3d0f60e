/*
 * Keeps one process-wide gateway to a .NET runtime in static state, and offers static entry points
 * that load assemblies, look up types and create instances through it. The lookup and creation
 * methods first call initialize. On first use it builds a GatewayManager over JNI with the chosen
 * apartment state and loads mscorlib. The static initializer may do the same from a configuration
 * file. Apartment state and hardware-key use must be set before the gateway exists, and activate
 * stores the framework before it initializes. Dispose drops the gateway so the next call builds a
 * fresh one.
 */
package com.melritia;

import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.internal.ConnectionType;
import com.melritia.internal.GatewayManager;
import com.melritia.internal.IGateway;
import com.melritia.internal.MelritiaConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class Melritia {

    /**
     * gm stays null until initialize runs, and again after Dispose. A non-null gm is the "already
     * initialized" signal checked by activate, setApartmentState, setUseHardwareKey and
     * showWelcomeMessage.
     */
    private static IGateway gm = null;
    /**
     * Directory used for licence handling, relative to the working directory by default. It is
     * passed to gm.activate and is the parent folder for the extracted hardware key module.
     * setLicenseDirectory may change it at any time, but only later activate calls see the change.
     */
    private static String licDirPath = ".\\";
    /**
     * Read inside activate: true extracts the hardware key module, and false deletes any leftover
     * copy. It can be changed only while no gateway exists.
     */
    private static Boolean useHardwareKey = false;

    /**
     * Overwritten by activate before it initializes, and read by the STA check in initialize, by
     * getFramework and by the welcome message. If a lookup such as getType runs before activate,
     * the gateway starts with this v35 default.
     */
    private static MelritiaFramework runtime = MelritiaFramework.v35;
    /**
     * Its toString is handed to GatewayManager when the gateway is created, so later changes
     * cannot reach an existing gateway.
     */
    private static MelritiaApartmentState currentApartmentState = MelritiaApartmentState.MTA;

    /**
     * Runs on first use of the class. It acts only when a valid configuration file is found. Any
     * MelritiaException, or IllegalArgumentException from a misspelled framework or apartment
     * state, is printed and not rethrown, so the class still loads and activate can still be
     * called by hand.
     */
    static
    {
        MelritiaConfiguration config = new MelritiaConfiguration();

        if (config.getConfigurationFoundAndValid())
        {
            try
            {
                // A blank setting keeps the current default. A name that matches no constant makes
                // Enum.valueOf throw IllegalArgumentException, which the catch below handles.
                MelritiaFramework dotNetRuntime = convertDotNetRuntime(config.getFramework());
                MelritiaApartmentState melritiaApartmentState = convertApartmentState(config.getApartmentState());

                // Must come before activate, because activate creates the gateway and
                // setApartmentState then refuses changes.
                setApartmentState(melritiaApartmentState);
                Melritia.activate(
                        config.getEmail(),
                        config.getLicencekey(),
                        config.getProxyHost(),
                        config.getProxyUsername(),
                        config.getProxyPassword(),
                        config.getProxyDomain(),
                        dotNetRuntime);

                // gm is set here because activate ran initialize. References load in order, and an
                // exception from one skips the rest.
                for (String reference : config.getReferences()) {
                    gm.loadAssembly(reference);
                }
            }
            catch (MelritiaException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void showWelcomeMessage()
    {
        System.out.println("--------------------------------------------------------");
        System.out.println("Welcome to Melritia JAVA to .NET Bridge");
        // Both versions come from the jar manifest through the package, and print as null when the
        // manifest does not declare them.
        System.out.println("Version: " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Implementation Version: " + Package.getPackage("com.melritia").getImplementationVersion());
        System.out.println("--------------------------------------------------------");

        // The configuration is read again only to report it; nothing here applies its settings.
        MelritiaConfiguration config = new MelritiaConfiguration();
        if (config.getConfigurationFoundAndValid()) {
            System.out.println("Configuration file 'melritia.xml': detected.");
            System.out.println("Reference libraries specified in configuration file:");

            for (String reference : config.getReferences()) {
                System.out.println(reference);
            }
        } else {
            System.out.println("Configuration file 'melritia.xml': not detected.");
        }

        System.out.println("--------------------------------------------------------");
        // Only the existence of the gateway is tested, so a gateway created lazily by getType or
        // create also shows as initialized.
        if (gm == null) {
            System.out.println("State: Melritia is not initialized");
        } else {
            System.out.println("State: Melritia is initialized");
            System.out.println("Communication channel: JNI Binary Protocol");
            System.out.println("Loaded .NET Framework: " + runtime.toString());
            System.out.println("Loaded apartment state: " + currentApartmentState.toString());
            System.out.println("VC++ Runtime: " + getVcPlusPlusRuntime());
        }
        System.out.println("--------------------------------------------------------");
        System.out.println("Vendor: Example Vendor");
        System.out.println("Product: Melritia " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Url: http://www.vendor.example");
        System.out.println("Support: support@vendor.example");
        System.out.println("Download: http://www.vendor.example/download/");
        System.out.println("--------------------------------------------------------");
    }


    public static boolean activate(String email, String licenceKey, MelritiaFramework framework) throws MelritiaException {
        // The short overloads all call the private eight-argument activate, with a fixed user name
        // and null for each proxy setting they do not take.
        return activate("Melritia User", email, licenceKey, null, null, null, null, framework);
    }

    /**
     * The caller gives no email in this form; a fixed user name and a fixed address are passed
     * instead.
     */
    public static boolean activate(String oemLicenceKey, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", "oem@vendor.example", oemLicenceKey, null, null, null, null, framework);
    }

    /**
     * True whenever a gateway exists, whether it came from activate or from lazy initialization,
     * and whatever gm.activate returned.
     */
    public static boolean isActivated() {
        if(gm != null)
            return true;
        else
            return false;
    }


    public static boolean activate(String email, String licenceKey, String proxyHost, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, null, null, null, framework);
    }

    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, null, framework);
    }

    public static boolean activate(String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, framework);
    }

    public static void setApartmentState(MelritiaApartmentState apartmentState) throws MelritiaException {
        // Apartment state is fixed into the gateway when it is created, so this must run before
        // any call that triggers initialize.
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. You cannot modify apartment state after initializing melriTia. Call 'setApartmentState' as first reference to melriTia or if you are using melritia.xml configuration file use 'settings/apartmentState' option");
        } else {
            currentApartmentState = apartmentState;
        }
    }

    public static void setLicenseDirectory(String licenseDirectory) {
        // There is no gateway check here: the new directory takes effect at the next activate call
        // and its hardware key extraction.
        licDirPath = licenseDirectory;
    }

    public static void setUseHardwareKey(boolean useHardwareKey) throws MelritiaException {
        if (gm != null) {
            throw new MelritiaException("This method must be called before calling 'activate'.");
        } else {
            Melritia.useHardwareKey = useHardwareKey;
        }
    }

    public static MelritiaFramework getFramework() {
        return runtime;
    }

    public static NAssembly reference(String pathOrName) throws MelritiaException {
        Melritia.initialize();
        // Unlike addReference, this returns the loaded assembly object to the caller.
        return gm.loadAssembly(pathOrName);
    }

    public static void addReference(String... pathOrName) throws MelritiaException {
        Melritia.initialize();
        for (String path : pathOrName) {
            gm.loadAssembly(path);
        }
    }

    public static void addReference(String name, byte[] dotNetAssemblyByteArray) throws MelritiaException {
        Melritia.initialize();
        // The gateway's loadAssembly takes boxed Byte values, so each primitive byte is copied
        // into a Byte array of the same length. An empty array gives an empty copy.
        Byte[] assemblyBytes = new Byte[dotNetAssemblyByteArray.length];
        for (int i = 0; i < dotNetAssemblyByteArray.length; i++) assemblyBytes[i] = dotNetAssemblyByteArray[i];
        gm.loadAssembly(name, assemblyBytes);
    }

    public static void addReference(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
        Melritia.initialize();
        gm.loadAssembly(name, dotNetAssemblyByteArray);
    }

    /**
     * Release resources. The next call starts a new gateway.
     */
    public static void Dispose() {
        if (gm != null) {
            // Clearing gm lets the setters work again and makes the next lookup build a new
            // GatewayManager. Runtime, apartment state and licence directory keep their last
            // values.
            gm.Dispose();
            gm = null;
        }
    }

    /**
     * Create instance of Class using object constructor.
     *
     * @param typeName name of Class e.g. System.Collections.ArrayList.
     * @return refference to Class object.
     * @throws MelritiaException
     */
    public static NObject create(String typeName) throws MelritiaException {
        Melritia.initialize();
        // getType resolves the name through the gateway, and the instance is then built from that
        // type's oid.
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    /**
     * Create instance of Class using constructor overload with parameters.
     *
     * @param typeName   name of Class e.g. System.Collections.ArrayList.
     * @param parameters constructor parameters.
     * @return reference to Class object.
     * @throws MelritiaException
     */
    public static NObject create(String typeName, Object... parameters) throws MelritiaException {
        Melritia.initialize();
        NType dnt = Melritia.getType(typeName);
        // A call with only a type name goes to the one-argument overload, so this overload always
        // receives an explicit parameter array.
        return gm.createInstance(parameters, dnt.getOid());
    }

    public static NObject New(String typeName) throws MelritiaException {
        // Same steps as create: resolve the type, then construct by oid.
        Melritia.initialize();
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(dnt.getOid());
    }

    public static NObject New(String typeName, Object... parameters) throws MelritiaException {
        Melritia.initialize();
        NType dnt = Melritia.getType(typeName);
        return gm.createInstance(parameters, dnt.getOid());
    }

    /**
     * Returns Class object.
     *
     * @param typeName name of Class e.g. System.Collections.ArrayList.
     * @return Reference to Class object.
     * @throws MelritiaException
     */
    public static NType getType(String typeName) throws MelritiaException {
        Melritia.initialize();
        return gm.loadClass(typeName);
    }

    /**
     * Returns new generic NType instance.
     *
     * @param typeName     name of Class e.g. System.Collections.Generic.List.
     * @param genericTypes generic type e.g. System.Int32.
     * @return reference to Class object.
     * @throws MelritiaException
     */
    public static NType getType(String typeName, Object... genericTypes) throws MelritiaException {
        Melritia.initialize();
        return gm.loadClass(typeName, genericTypes);
    }

    /**
     * Returns IGateway instance.
     *
     * @throws MelritiaException
     */
    public static IGateway getGateway() throws MelritiaException {
        Melritia.initialize();
        return gm;
    }

    private static void initialize() throws MelritiaException {
        // The first call builds the gateway; while gm is set, later calls return at once.
        if (gm == null) {
            // This check runs before GatewayManager is constructed. On rejection gm stays null, so
            // a later call with another apartment state or framework can still succeed.
            if (currentApartmentState == MelritiaApartmentState.STA && runtime == MelritiaFramework.v35) {
                throw new MelritiaException("STA apartment state is not supported if .NET Framework 3.5 is selected. Please use .NET Framework 4.0 or higher. Frameworks 4.0 and higher are backward compatible and will allow you to load .NET 3.5 dlls in STA mode.");
            }
            gm = new GatewayManager(ConnectionType.JNI, currentApartmentState.toString());
            // Each new gateway loads mscorlib first, so core types resolve without an explicit
            // reference.
            gm.loadAssembly("mscorlib");
        }
    }

    private static MelritiaFramework convertDotNetRuntime(String dotNetRuntimeStr)
    {
        if (dotNetRuntimeStr == null || dotNetRuntimeStr.isEmpty())
        {
            return runtime;
        }

        // Enum.valueOf needs the exact constant name, so "v40" matches while "V40" or "4.0" throws
        // IllegalArgumentException.
        return Enum.valueOf(MelritiaFramework.class, dotNetRuntimeStr);
    }

    private static MelritiaApartmentState  convertApartmentState(String apartmentStateStr)
    {
        if (apartmentStateStr == null || apartmentStateStr.isEmpty()) {
            return currentApartmentState;
        }

        return Enum.valueOf(MelritiaApartmentState.class, apartmentStateStr);
    }

    private static boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, MelritiaFramework framework) throws MelritiaException {
        // Lazy initialization from any earlier lookup also makes gm non-null, so activate then
        // fails unless Dispose runs first.
        if (gm != null) {
            throw new MelritiaException("melriTia has already been initialized. Activate method can be called only once. If you are using melritia.xml configuration file you should not call the activate method.");
        } else {
            // Set before initialize because initialize reads runtime for its STA check;
            // getFramework reports the same value afterwards.
            runtime = framework;
            initialize();
            if (useHardwareKey) {
                try {
                    // os.arch describes the running JVM. "amd64" contains 64 and picks the 64-bit
                    // module, while "x86" picks the other. Both are saved under the same target
                    // name.
                    if (System.getProperty("os.arch").contains("64"))
                        extractFileFromJar("melritia_hk64.lic", "melritia_hk.lic");
                    else
                        extractFileFromJar("melritia_hk86.lic", "melritia_hk.lic");
                } catch (IOException e) {
                    throw new MelritiaException("Error occurred while trying to extract hardware key module.");
                }
            } else {
                // Without a hardware key, a leftover melritia_hk.lic in the working directory is
                // removed.
                File f = new File("melritia_hk.lic");
                if (f.exists())
                    f.delete();
            }
            // The licence directory is passed along and the gateway's answer is returned
            // unchanged. The gateway stays in place even when it returns false.
            return gm.activate(userName, email, licenceKey, proxyHost, proxyUsername, proxyPassword, proxyDomain, licDirPath);
        }
    }

    private static String getVcPlusPlusRuntime() {
        // Labels used by showWelcomeMessage; a framework constant outside these three prints as
        // unknown.
        switch (runtime) {
            case v35:
                return "vc90 (Visual Studio 2008 C++ Runtime)";
            case v40:
                return "vc100 (Visual Studio 2010 C++ Runtime)";
            case v45:
                return "vc120_XP (Visual Studio 2013 C++ Runtime - XP Compatible)";
            default:
                return "Runtime Unknown";
        }
    }

    /**
     * Extracts a hardware key module from the jar file and saves it to the licence directory.
     * melritia_hk.lic REQUIRED for machine based keys.
     *
     * @throws IOException
     */
    private static void extractFileFromJar(String filename, String targetFileName) throws IOException {

        // The leading slash makes the name resolve from the classpath root, not relative to this
        // package.
        InputStream in = Melritia.class.getResourceAsStream("/" + filename);
        // The target sits in licDirPath, made absolute against the working directory.
        // FileOutputStream replaces any existing file there.
        String path = new File(licDirPath, targetFileName).getAbsolutePath().toString();
        File f = new File(path);
        WeakReference<File> fRef = new WeakReference<File>(f);
        f = null;
        FileOutputStream out = new FileOutputStream(fRef.get());
        WeakReference<FileOutputStream> outRef = new WeakReference<FileOutputStream>(out);
        out = null;
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until read signals end of stream with -1.
        while ((len = in.read(buf)) > 0) {
            outRef.get().write(buf, 0, len);
        }
        in.close();
        outRef.get().close();
    }
}
