/*
 * Runs the game headless under MicroEmulator for the tests. A static initializer installs a
 * resizable J2SE device, an emulator whose record stores live in memory for the whole JVM, and a
 * 176x208 off-screen image. start() then builds a new MIDlet and game screen from a class loader
 * of its own. The tests drive that screen by reflection: frame and frames call its paint into the
 * image, keyDown, keyUp and press call its key handlers, and get, set and scene reach its static
 * fields. No thread of its own runs the game, so it advances only as the tests call frames.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** A phone without a window for the tests: a MicroEmulator device, the game screen, and its frames. */
final class Phone {
    /**
     * Off-screen image that every frame paints into and that pixel reads back; its class also
     * gives tests the emulator's class loader.
     */
    static final Image screen;

    static {
        J2SEDevice device = new J2SEDevice();
        // Context the device is set up with: a display, fonts and an input method for plain J2SE
        // with no window, plus resources looked up through this class's loader.
        EmulatorContext context = new EmulatorContext() {
            final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
            final J2SEFontManager fonts = new J2SEFontManager();
            final J2SEInputMethod input = new J2SEInputMethod();
            final NoUiDisplayComponent component = new NoUiDisplayComponent();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Loads the resizable device description with the context above, then makes this device
        // the one DeviceFactory hands out.
        device.init(context, "org/microemu/device/resizable/device.xml");
        DeviceFactory.setDevice(device);
        // Created once for the JVM, so saved records survive every start() call; ProgressTest
        // deletes them before and after each of its tests.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                // MIDlet-Version is the only application property answered, and every other key
                // gives null.
                return "MIDlet-Version".equals(key) ? "1.0.0" : null;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        // The store manager is initialised with the emulator it was just registered under.
        records.init(MIDletBridge.getMicroEmulator());
        screen = Image.createImage(176, 208);
    }

    /**
     * The game as the MIDlet starts it: the MIDlet and its screen in scene 1 (the frames are run by the
     * test, not a thread), from a class loader of their own, so every start has fresh statics.
     */
    static Object start() {
        // Each call makes a new loader, so the game's classes and their static fields start over,
        // while platform and test classes come from the parent and are shared.
        ClassLoader fresh = new ClassLoader(Phone.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class loaded = findLoadedClass(name);
                java.net.URL url = getParent().getResource(name.replace('.', '/') + ".class");
                // Only class files found under a /classes/ directory, and not under test-classes,
                // are defined here from their bytes; anything this loader already defined is
                // returned as it is, and anything else goes to the usual parent-first lookup.
                if (loaded == null && url != null && url.getPath().contains("/classes/")
                        && !url.getPath().contains("/test-classes/")) {
                    try {
                        java.io.InputStream in = url.openStream();
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        for (int b; (b = in.read()) >= 0; )
                            bytes.write(b);
                        in.close();
                        loaded = defineClass(name, bytes.toByteArray(), 0, bytes.size());
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded != null ? loaded : super.loadClass(name, resolve);
            }
        };
        try {
            Class midletClass = fresh.loadClass("GloftTOPG");
            Object midlet = midletClass.newInstance();
            set(midletClass, "instance", midlet);
            java.lang.reflect.Constructor screen = fresh.loadClass("GameScreen").getDeclaredConstructor(Object.class, Object.class);
            screen.setAccessible(true);
            // GameScreen's two-argument constructor gets the MIDlet and null.
            return screen.newInstance(midlet, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(Object game, String name, Class type, Object argument) {
        try {
            // Looks only in the direct superclass of the screen's class, so a method declared on
            // GameScreen itself would not be found.
            java.lang.reflect.Method method = game.getClass().getSuperclass().getDeclaredMethod(name, type);
            method.setAccessible(true);
            return method.invoke(game, argument);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the game's own exception, so a failure shows it and not the reflection
            // wrapper.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs one frame of the canvas, drawing into {@link #screen}. */
    static void frame(Object canvas) {
        call(canvas, "paint", Graphics.class, screen.getGraphics());
    }

    /** Runs frames of 60 ms each. */
    static void frames(Object canvas, int count) {
        for (int i = 0; i < count; i++) {
            set(canvas, "frameTime", Integer.valueOf(60));
            frame(canvas);
        }
    }

    static void keyDown(Object canvas, int code) {
        call(canvas, "keyPressed", int.class, Integer.valueOf(code));
    }

    static void keyUp(Object canvas, int code) {
        call(canvas, "keyReleased", int.class, Integer.valueOf(code));
    }

    /** A key press and its release, a frame each. */
    static void press(Object canvas, int code) {
        // The key is down for one whole frame and up for the next, so the game sees the press and
        // the release in separate frames.
        keyDown(canvas, code);
        frames(canvas, 1);
        keyUp(canvas, code);
        frames(canvas, 1);
    }

    static int scene(Object game) {
        return ((Integer) get(game, "currentScene")).intValue();
    }

    /** Runs frames until the scene is reached, at most limit frames. */
    static void until(Object game, int scene, int limit) {
        // The scene is checked before each frame: a screen already in the scene runs no frame, and
        // after limit frames the scene actually reached is reported.
        for (int i = 0; i < limit && scene(game) != scene; i++)
            frames(game, 1);
        if (scene(game) != scene)
            throw new AssertionError("scene " + scene(game) + " instead of " + scene);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops the alpha, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private static Field field(Object game, String name) throws NoSuchFieldException {
        // Starts at the class itself when given a Class and otherwise at the object's class, then
        // walks up; once the class searched extends Object directly, its NoSuchFieldException is
        // thrown, so Object itself is never searched.
        for (Class type = game instanceof Class ? (Class) game : game.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == Object.class)
                    throw e;
            }
        }
    }

    /** A static field of the game's classes (the screen's own, then its base class's), or of a class. */
    static Object get(Object game, String name) {
        try {
            // Reads with a null instance, so only static fields work; an instance field fails with
            // a NullPointerException wrapped in RuntimeException, which is why ProgressTest.option
            // reads replayActive itself.
            return field(game, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object game, String name, Object value) {
        try {
            // Writes a static field the same way, and the value must already be the field's boxed
            // type, such as Integer for an int or Byte for a byte.
            field(game, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
