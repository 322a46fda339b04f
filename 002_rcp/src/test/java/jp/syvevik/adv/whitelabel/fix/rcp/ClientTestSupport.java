package jp.syvevik.adv.whitelabel.fix.rcp;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import jp.syvevik.adv.standin.StandInServer;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * One stand-in server on loopback for all client tests, the SWT display (Xvfb in CI), and the
 * reflection and event helpers that drive the client's own widgets and listeners.
 */
public final class ClientTestSupport {

    public static final String HOST = "127.0.0.1";
    public static final int SHELL_PORT;
    public static final int FIX_PORT;

    static {
        try {
            SHELL_PORT = freePort();
            FIX_PORT = freePort();
            new StandInServer(HOST, SHELL_PORT, FIX_PORT).start();
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception. After this, later uses of the
            // class fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private ClientTestSupport() {
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port. The socket is closed before the port is used, so
        // another process could take it in between.
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** An open window to put views in; the client is connected as the login dialog connects it. */
    public static Shell connectedShell() throws Exception {
        // The client connects only when no connector is running, so tests reuse one connection.
        // After a dispose, the next call connects again.
        if (ApplicationContext.getSocketConnector() == null || !ApplicationContext.getSocketConnector().isRunning()) {
            ApplicationContext.initialize(HOST, SHELL_PORT, FIX_PORT);
        }
        Shell shell = shell();
        shell.setLayout(new FillLayout());
        shell.open();
        return shell;
    }

    public static Shell shell() {
        Shell shell = new Shell(Display.getDefault());
        shell.setSize(1000, 700);
        return shell;
    }

    /** Lays the views out in the open window, as the workbench sizes its parts. */
    public static void show(Shell shell) {
        shell.layout(true, true);
    }

    /** Runs the event loop until the condition holds, for at most 15 seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // All pending events are dispatched before each check, because the condition reads
            // widgets that async callbacks update.
            while (display.readAndDispatch()) {
                // dispatch all pending events
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // A last check after the 15 s deadline still passes a condition that just turned true;
        // otherwise the failure names what was awaited.
        assertTrue("timed out waiting for: " + what, condition.call());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        // getDeclaredField sees only one class's own fields, so superclasses are walked up; a
        // field in a subclass hides one of the same name above it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // Only the class's own methods are searched, not inherited ones. The first one with the
        // same name and parameter count is invoked, whatever its parameter types.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Chooses an item of a combo as a user does: the selection listeners run. */
    public static void select(Combo combo, String item) {
        // An item that is not in the combo gives index -1, which select ignores; the listeners
        // still run.
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    public static void click(Widget widget) {
        // A bare Selection event carries no position or state, so only the widget's selection
        // listeners react.
        widget.notifyListeners(SWT.Selection, new Event());
    }
}
