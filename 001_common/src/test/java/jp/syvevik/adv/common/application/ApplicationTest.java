/*
 * Tests the application launcher and the shell end to end. The launch test writes a log4j file and
 * two Spring bean files into a temporary home and runs DefaultApplicationLauncher on them. Through
 * the static EVENTS list, which both nested beans write to, it checks that the plugin saw the
 * start before the started event and that a stopped event followed. The shell test drives
 * DefaultShell through FedConsole, queuing typed lines and polling the output. The last test
 * builds both factory beans with nothing injected.
 */
package jp.syvevik.adv.common.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventListener;
import jp.syvevik.adv.common.application.event.impl.ApplicationStartedEvent;
import jp.syvevik.adv.common.application.event.impl.ApplicationStoppedEvent;
import jp.syvevik.adv.common.application.plugin.AbstractPlugin;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.command.AbstractCommand;
import jp.syvevik.adv.common.application.shell.console.AbstractConsole;
import jp.syvevik.adv.common.application.shell.console.factory.PlatformConsoleFactoryBean;
import jp.syvevik.adv.common.application.shell.impl.DefaultShell;
import jp.syvevik.adv.common.application.shell.impl.DefaultShellFactoryBean;
import jp.syvevik.adv.common.application.util.DefaultApplicationLauncher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The application launcher and the shell. */
public class ApplicationTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so each launch gets an
     * empty home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Events the launched application published, in order. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /** A bean of the application's own context: it listens to the application's events. */
    public static class EventRecorder implements ApplicationAware, ApplicationEventListener {
        /**
         * When the application hands itself to this bean, the bean registers as a listener, so
         * each later event of that application reaches onEvent.
         */
        public void setApplication(Application application) {
            application.addEventListener(this);
        }

        public void onEvent(ApplicationEvent event) {
            EVENTS.add(event.getClass().getSimpleName() + ":" + event.getAppName());
        }
    }

    /** A plugin that notes every start it sees go through it. */
    public static class RecordingPlugin extends AbstractPlugin {
        @Override
        protected InvocationHandler getInvocationHandler(final Application app) {
            // Every call on the proxied application passes through here; only start is noted, and
            // each call is then forwarded unchanged to the real application.
            return new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("start")) {
                        EVENTS.add("plugin saw start");
                    }
                    return method.invoke(app, args);
                }
            };
        }

        @Override
        protected void doStart() {
        }

        @Override
        protected void doStop(long timeout) {
        }
    }

    @Test
    public void launcherInitializesStartsAndStopsTheApplicationOfTheSpringFile() throws Exception {
        // The home's conf folder holds the log4j settings, the extra context declaring
        // EventRecorder, and app.xml with the application bean.
        File home = tmp.newFolder("app");
        new File(home, "conf").mkdirs();
        write(new File(home, "conf/log4j.properties"), "log4j.rootLogger=WARN, c\nlog4j.appender.c=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.c.layout=org.apache.log4j.SimpleLayout\n");
        write(new File(home, "conf/context.xml"), beans("<bean class=\"" + EventRecorder.class.getName() + "\"/>"));
        // app.xml defines the application bean demo. It has three initializers with priorities 1,
        // 2 and 3: logging, the extra context and the plugin. Their files are named by absolute
        // paths inside home. The assertion right after launch, with no waiting, relies on every
        // event being in EVENTS by the time launch returns.
        write(new File(home, "conf/app.xml"), beans(
                "<bean id=\"demo\" class=\"jp.syvevik.adv.common.application.util.DefaultApplication\">"
                + "<property name=\"eventPublisher\"><bean class=\"jp.syvevik.adv.common.application.event.impl.SyncApplicationEventPublisher\"/></property>"
                + "<property name=\"initializers\"><list>"
                + "<bean class=\"jp.syvevik.adv.common.application.initializer.impl.ApplicationPluginInitializer\">"
                + "<property name=\"priority\" value=\"3\"/><property name=\"plugin\"><bean class=\"" + RecordingPlugin.class.getName() + "\"/></property></bean>"
                + "<bean class=\"jp.syvevik.adv.common.application.initializer.impl.ApplicationContextInitializer\">"
                + "<property name=\"priority\" value=\"2\"/><property name=\"configurationFiles\"><list><value>" + home + "/conf/context.xml</value></list></property></bean>"
                + "<bean class=\"jp.syvevik.adv.common.application.initializer.impl.LoggingInitializer\">"
                + "<property name=\"priority\" value=\"1\"/><property name=\"fileName\" value=\"" + home + "/conf/log4j.properties\"/></bean>"
                + "</list></property></bean>"));

        String old = System.getProperty("APP_HOME");
        // APP_HOME points at the temporary home only around the launch. The finally block restores
        // the earlier value or clears it, so later tests in the JVM see what they saw before.
        System.setProperty("APP_HOME", home.getPath());
        try {
            // EVENTS is static and shared by every test in the JVM, so it is emptied right before
            // the launch it is meant to record.
            EVENTS.clear();
            DefaultApplicationLauncher launcher = new DefaultApplicationLauncher();
            launcher.setConfigurationFile("conf/app.xml");
            // With this flag, launch returns after the application has started and stopped, which
            // is why ApplicationStoppedEvent is expected below with no stop call from the test.
            launcher.setStopAfterStarted(true);
            launcher.launch();
        } finally {
            if (old == null) {
                System.clearProperty("APP_HOME");
            } else {
                System.setProperty("APP_HOME", old);
            }
        }
        // The order is the point: plugin saw start comes first, so the start call went through the
        // plugin's proxy before ApplicationStartedEvent was published. demo, the bean id, is the
        // name both events carry.
        assertEquals(java.util.Arrays.asList("plugin saw start", ApplicationStartedEvent.class.getSimpleName() + ":demo",
                ApplicationStoppedEvent.class.getSimpleName() + ":demo"), EVENTS);
    }

    private static String beans(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<beans xmlns=\"http://www.springframework.org/schema/beans\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans "
                + "http://www.springframework.org/schema/beans/spring-beans-3.2.xsd\">" + content + "</beans>";
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A console whose lines the test types and whose output it reads. */
    static class FedConsole extends AbstractConsole {
        /**
         * readLine blocks on take until the test adds a line, so the shell waits for input as it
         * would at a terminal.
         */
        final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
        /**
         * StringBuffer is synchronized, so the shell can append from its own thread while the test
         * searches and clears it.
         */
        final StringBuffer output = new StringBuffer();

        public String readLine() throws Exception {
            return input.take();
        }

        public String readLine(String prompt) throws Exception {
            return input.take();
        }

        public void write(String line) {
            output.append(line);
        }

        public void writeLine(String line) {
            output.append(line).append('\n');
        }

        @Override
        protected void doStart() {
        }

        @Override
        protected void doStop(long timeout) {
        }

        String awaitOutput(String text) throws InterruptedException {
            // Polls at most 100 times with 50 ms sleeps, about 5 seconds, before the assertion
            // fails and shows everything the console printed.
            for (int i = 0; i < 100 && output.indexOf(text) < 0; i++) {
                Thread.sleep(50);
            }
            assertTrue("console shows " + text + ": " + output, output.indexOf(text) >= 0);
            String r = output.toString();
            // Clearing after each match means the next await sees only output produced after this
            // point, so an earlier line cannot satisfy it.
            output.setLength(0);
            return r;
        }
    }

    @Test
    public void shellRunsBuiltinAndOwnCommandsAndRejectsUnknownOnes() throws Exception {
        FedConsole console = new FedConsole();
        DefaultShell shell = new DefaultShell("test");
        shell.setConsole(console);
        // args[0] is the command word itself, so greet you gives args {greet, you} and prints
        // hello you.
        shell.addCommand(new AbstractCommand("greet") {
            public Object execute(Console c, Parameters parameters) throws Exception {
                c.writeLine("hello " + parameters.getArgs()[1]);
                return true;
            }
        });
        // After start the shell reads console lines by itself; each add below is one typed line,
        // followed by a wait for its output.
        shell.start();
        try {
            console.input.add("echo -m hi");
            console.awaitOutput("hi\n");
            console.input.add("date -f yyyy");
            console.awaitOutput(new SimpleDateFormat("yyyy").format(new Date()));
            // help alone is expected to list the added greet command, and help -b a built-in one
            // such as history.
            console.input.add("help");
            console.awaitOutput("greet");
            console.input.add("help -b");
            console.awaitOutput("history");
            console.input.add("greet you");
            console.awaitOutput("hello you");
            // the nohup word is not handed to the command as its first word
            console.input.add("nohup greet me");
            console.awaitOutput("hello me");
            console.input.add("history");
            console.awaitOutput("greet you");
            console.input.add("nosuch");
            console.awaitOutput("invalid command: nosuch");
        } finally {
            shell.stop();
        }
    }

    @Test
    public void factoryBeansWithoutAnInjectedFactoryUseTheirDefaults() throws Exception {
        // afterPropertiesSet runs with no factory injected, so each bean has to fall back to its
        // own default: a DefaultShell and some Console.
        DefaultShellFactoryBean shells = new DefaultShellFactoryBean();
        shells.afterPropertiesSet();
        assertTrue(shells.getObject() instanceof DefaultShell);
        PlatformConsoleFactoryBean consoles = new PlatformConsoleFactoryBean();
        consoles.afterPropertiesSet();
        assertTrue(consoles.getObject() instanceof Console);
    }
}
