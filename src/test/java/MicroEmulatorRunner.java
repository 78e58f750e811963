/*
 * JUnit 4 runner for tests of the game inside MicroEmulator, as `org.microemu.app.Main
 * --resizableDevice 240 320 --appclasspath target/classes Midlet` runs it. Put
 * @RunWith(MicroEmulatorRunner.class) on a test class in the default package.
 *
 * Once per JVM it sets up what Headless.main does (headless J2SE device of 240x320, in-memory
 * RecordStore manager, MIDletBridge). For each test class it loads the class through a new
 * MIDletClassLoader over target/classes and target/test-classes, so the test and the game are
 * instrumented as MIDlet classes (Class.getResourceAsStream goes to org.microemu.Injected, threads
 * become MIDletThreads) and start with fresh static fields and empty record stores; a Midlet of that
 * loader, constructed but not started, is the current MIDlet until a test starts one (startMIDlet).
 * JUnit, MicroEmulator, java.* and this runner come from the parent loader.
 *
 * MicroEmulator's ASM 3 reads those class files: release 8, and no lambdas or method references
 * (invokedynamic) in test classes, else loading fails with ArrayIndexOutOfBoundsException.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

public class MicroEmulatorRunner extends BlockJUnit4ClassRunner {
    private static Common emulator;
    private final MIDletClassLoader loader;
    private final MIDlet host;

    public MicroEmulatorRunner(Class<?> testClass) throws Exception {
        // The loader is made in a static call before super(), because super() must receive the
        // test class as that loader defines it.
        this(testClass, newLoader(testClass));
    }

    private MicroEmulatorRunner(Class<?> testClass, MIDletClassLoader loader) throws Exception {
        // JUnit runs this loader's copy of the test class, not the one passed in, so the test and
        // the game start with fresh statics per test class.
        super(loader.loadClass(testClass.getName()));
        this.loader = loader;
        this.host = create(loader.loadClass("Midlet").asSubclass(MIDlet.class)); // not started
    }

    /**
     * Synchronized so the emulator is set up only once, even if runners are built on several
     * threads.
     */
    private static synchronized MIDletClassLoader newLoader(Class<?> testClass) throws Exception {
        if (emulator == null) { // Headless.main without initMIDlet: device, RMS, MIDletBridge
            System.setProperty("java.awt.headless", "true"); // lcdui draws with AWT; no X server
            // The Common that Headless's constructor makes is read by reflection from its private
            // field.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(new Headless());
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    null, J2SEDevice.class);
            emulator = common;
        }
        final String self = MicroEmulatorRunner.class.getName();
        MIDletClassLoader loader = new MIDletClassLoader(MicroEmulatorRunner.class.getClassLoader()) {
            // The runner itself comes from the parent so that the static emulator is shared. Any
            // class not found under this loader's URLs (JUnit, MicroEmulator, java.*) is also left
            // to the parent.
            public boolean classLoadByParent(String name) { // only classes of its own URLs are its own
                return super.classLoadByParent(name) || name.equals(self) || name.startsWith(self + "$")
                        || findResource(getClassResourceName(name)) == null;
            }
        };
        // Each call adds the location that holds the named class's file.
        loader.addClassURL("Midlet"); // target/classes
        loader.addClassURL(testClass.getName()); // target/test-classes
        return loader;
    }

    @Override
    public void run(RunNotifier notifier) {
        // Both are global statics, so every test class sets them to its own loader and host before
        // its tests run.
        MIDletResourceLoader.classLoader = loader; // where Injected.getResourceAsStream looks
        MIDletBridge.setCurrentMIDlet(host); // Image.createImage(String) reads through its class
        ((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
        super.run(notifier);
    }

    /** Constructs and starts a MIDlet as Common.startMidlet does; it becomes the current MIDlet. */
    public static <T extends MIDlet> T startMIDlet(Class<T> type) throws Exception {
        T midlet = create(type);
        MIDletBridge.getMIDletAccess(midlet).startApp(); // setCurrentMIDlet, then startApp()
        return midlet;
    }

    private static <T extends MIDlet> T create(Class<T> type) throws Exception {
        // The context is bound to this thread only while the constructor runs. The finally block
        // unbinds it even if the constructor throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext()); // MIDlet() registers itself in it
        try {
            return type.newInstance();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    /** Waits until the MIDlet's event thread has handled all queued events (setCurrent, keys, paints). */
    public static void flush(MIDlet midlet) throws InterruptedException {
        // callSerially runs after the events already queued, so the latch opens once they are
        // handled. The timeout turns a stuck event thread into a failure instead of a hang.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread is stuck");
        }
    }

    /** Presses and releases a key as the emulator's keyboard does, then waits for both events. */
    public static void press(MIDlet midlet, int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // Both events go in before the single wait.
        flush(midlet);
    }
}
