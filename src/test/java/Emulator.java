/*
 * Wraps one headless MicroEmulator run of DarkDim for the tests. start launches it through
 * Headless.main with the recording Device and wraps the MIDlet that comes up; get and field read
 * any game field by reflection from the current Displayable; press, release and tap send keys
 * through DisplayAccess; waitFor and sleep give the game's threads time; screenshot copies the
 * device screen on the event thread; close destroys the MIDlet context. SHOWN is static and
 * cleared by each start, so it holds only the run begun last. Nothing works before start has
 * returned an instance.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.device.ui.UIFactory;

/**
 * Runs DarkDim in MicroEmulator with no window, as `java org.microemu.app.Headless DarkDim` does
 * (Headless.main itself): record stores in memory, the MIDlet loaded by MicroEmulator's
 * MIDletClassLoader, which rewrites its classes and serves its resources from target/classes. The
 * game's classes are thus not the ones this test sees: game state is reached by reflection only.
 * The one addition is --device Emulator$Device, the default device that also records shown().
 */
public final class Emulator implements AutoCloseable {

    /** Key codes MicroEmulator's default device delivers. Digits are '0'..'9', '*' 42, '#' 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The DarkDim instance in MicroEmulator's class loader, kept as a MIDlet because the game
     * class itself cannot be named here.
     */
    private final MIDlet midlet;
    /**
     * Fetched once in the constructor. All key events, repaints and current() go through it.
     */
    private final DisplayAccess display;
    /**
     * Static because MicroEmulator creates Device itself from its class name, so the recording
     * proxies have no Emulator instance to reach. A CopyOnWriteArrayList lets the event thread add
     * entries while a test thread reads them.
     */
    private static final List<Displayable> SHOWN = new CopyOnWriteArrayList<>();

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Starts a fresh DarkDim (new MIDletClassLoader, so fresh statics) and returns once its
     * Display has a current Displayable.
     */
    public static Emulator start() {
        // Set before Headless.main so that AWT, used for the screen image, runs without a display.
        System.setProperty("java.awt.headless", "true");
        SHOWN.clear();
        Headless.main(new String[] {"--quiet", "--device", Device.class.getName(), "DarkDim"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Checks that the MIDlet is DarkDim and has a Display before any helper depends on it.
        // Otherwise the start fails at once rather than on the first get.
        if (m == null || !m.getClass().getName().equals("DarkDim")
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null) {
            throw new IllegalStateException("MicroEmulator did not start DarkDim, current MIDlet: " + m);
        }
        Emulator emulator = new Emulator(m);
        // The MIDlet makes its first screen current on its own thread, so start polls for up to 5
        // seconds.
        if (!waitFor(() -> emulator.current() != null, 5000)) {
            throw new IllegalStateException("DarkDim made no Displayable current");
        }
        return emulator;
    }

    /**
     * Every Displayable that was made current since start, in order, recorded exactly when
     * MicroEmulator shows it (its UI's showNotify), even if it is replaced a moment later.
     */
    public List<Displayable> shown() {
        return SHOWN;
    }

    /**
     * MicroEmulator's default device (same descriptor, same J2SE UI), given by --device, whose
     * Displayable UIs also note in shown() each showNotify.
     */
    public static final class Device extends J2SEDevice {
        private UIFactory recording;

        @Override
        public UIFactory getUIFactory() {
            // Built lazily on the first call and reused after that, so every Displayable UI comes
            // from the same recording factory.
            if (recording == null) {
                UIFactory ui = super.getUIFactory();
                recording = ui; // served while the proxy class loads Alert, whose <clinit> makes a Command
                // The outer proxy leaves every factory result unchanged except a DisplayableUI
                // created for a Displayable argument. That UI is wrapped in a proxy of the
                // method's return type, which adds the Displayable to SHOWN each time showNotify
                // is called on it.
                recording = (UIFactory) proxy(UIFactory.class, ui, (m, r, a) -> {
                    if (!(r instanceof DisplayableUI) || !(a[0] instanceof Displayable)) {
                        return r;
                    }
                    return proxy(m.getReturnType(), r, (m2, r2, a2) -> {
                        if (m2.getName().equals("showNotify")) {
                            // a[0] is the Displayable given to the factory method that created
                            // this UI, so each entry in SHOWN is the game object, not its UI.
                            SHOWN.add((Displayable) a[0]);
                        }
                        return r2;
                    });
                });
            }
            return recording;
        }
    }

    private interface After {
        Object call(Method m, Object result, Object[] args);
    }

    /** An implementation of type that forwards to target and passes each result through after. */
    private static Object proxy(Class<?> type, Object target, After after) {
        // The proxy is defined in type's class loader. InvocationTargetException is unwrapped so
        // callers see the exception the target threw, as they would without the proxy.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            try {
                return after.call(m, m.invoke(target, a), a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** The DarkDim instance (loaded by MicroEmulator's MIDletClassLoader). */
    public Object midlet() {
        return midlet;
    }

    /** The current Displayable of DarkDim's Display. */
    public Displayable current() {
        // Read at every call, so get follows the game as it changes screens.
        return display.getCurrent();
    }

    /** A field of the current Displayable (e.g. "phase", "subState", "playerStats"). */
    public Object get(String name) {
        // Throws IllegalArgumentException if the current screen has no such field, for example
        // while another Displayable is current.
        return field(current(), name);
    }

    /** A field (private or static too) of any object, looked up along its superclasses. */
    public static Object field(Object target, String name) {
        // Searches from the runtime class upwards, so a field declared in a subclass hides one of
        // the same name further up. Static fields work too, because Field.get ignores the target
        // for them.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // setAccessible has already been called, so this covers only access that the
                // runtime refuses outright.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
    }

    /** Presses a key as MicroEmulator's keyboard does: queued to the current Displayable. */
    public void press(int keyCode) {
        // Goes to whatever Displayable is current at the moment, not to one fixed screen.
        display.keyPressed(keyCode);
    }

    /** Releases a key, as MicroEmulator does. */
    public void release(int keyCode) {
        display.keyReleased(keyCode);
    }

    /** Presses a key, holds it for holdMs, releases it, then lets afterMs pass. */
    public void tap(int keyCode, long holdMs, long afterMs) {
        // The hold time matters for movement, since the hero walks for as long as the key is down.
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
        sleep(afterMs);
    }

    /** Lets the game's threads run for ms milliseconds. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the sleep ends early and later code can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Polls the condition every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline, so a condition that already holds returns
        // true even with a timeout of 0. The end is tested only after a failed poll, so a 3000 ms
        // wait makes roughly 300 polls.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /**
     * Repaints the current Displayable and copies MicroEmulator's screen image (the full device
     * screen, 176 x 220; a full-screen canvas sits at 0,0) on the event thread after that paint.
     */
    public BufferedImage screenshot() {
        BufferedImage[] shot = new BufferedImage[1];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the repaint just requested, so the copy holds the frame painted
        // for the current state.
        display.repaint();
        display.getDisplay().callSerially(() -> {
            try {
                J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice()
                        .getDeviceDisplay().getDisplayImage();
                if (screen != null) {
                    java.awt.Image img = screen.getImage();
                    // Copying into a fresh TYPE_INT_RGB image keeps the result from changing with
                    // later paints of the device screen.
                    BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null),
                            BufferedImage.TYPE_INT_RGB);
                    copy.getGraphics().drawImage(img, 0, 0, null);
                    shot[0] = copy;
                }
            } finally {
                // Released in finally, so a failed cast or a missing image still lets the waiting
                // thread go rather than letting it time out.
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread did not run the screenshot");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (shot[0] == null) {
            throw new IllegalStateException("MicroEmulator has painted no screen yet");
        }
        return shot[0];
    }

    /** Saves an image as target/screenshots/NAME.png for a person to look at; returns the file. */
    public static File save(BufferedImage image, String name) {
        File file = new File("target/screenshots", name + ".png");
        // Creates target/screenshots on first use. ImageIO.write then replaces any file of the
        // same name.
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Ends the MIDlet as MicroEmulator does on exit: destroyApp, threads ended, launcher shown. */
    @Override
    public void close() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // With no context left, close does nothing.
        if (context != null) {
            MIDletBridge.getMicroEmulator().notifyDestroyed(context);
            MIDletBridge.destroyMIDletContext(context);
        }
    }
}
