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
    static final Image screen;

    static {
        J2SEDevice device = new J2SEDevice();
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
        device.init(context, "org/microemu/device/resizable/device.xml");
        DeviceFactory.setDevice(device);
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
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
        records.init(MIDletBridge.getMicroEmulator());
        screen = Image.createImage(176, 208);
    }

    /** Runs one frame of the canvas, drawing into {@link #screen}. */
    static void frame(GameCanvas canvas) {
        canvas.paint(screen.getGraphics());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
