/*
 * Boots applications from a Spring XML file. It reads the application name and home from system
 * properties and loads the context from the home plus the configuration file. For each
 * DefaultApplication bean that matches the name, it sets the arguments and home, runs the
 * initializers and starts the result. With stopAfterStarted set, each application is stopped right
 * after it starts; otherwise launch returns once all are started and leaves them running. The
 * class also installs a default handler that reports uncaught exceptions from threads.
 */
package jp.syvevik.adv.common.application.util;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.initializer.ApplicationInitializer;
import jp.syvevik.adv.common.utils.misc.Priority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class DefaultApplicationLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultApplicationLauncher.class);

    /**
     * Names of system properties: APP_NAME selects one application and APP_HOME gives the base
     * directory.
     */
    private static final String APP_NAME = "APP_NAME";
    private static final String APP_HOME = "APP_HOME";

    private String[] args;
    private String configurationFile;
    private boolean stopAfterStarted;

    static {
        // Runs once when the class is loaded and replaces the JVM-wide default handler used by
        // threads that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
    }

    /**
     * A null name (no APP_NAME property) means every DefaultApplication bean is launched, and the
     * printed name is then "null".
     */
    public void launch() throws Exception {
        // get the application name from system poperty
        String name = this.detectApplicationName(null);

        // get the application home from system poperty
        String applicationHome = this.detectApplicationHome("..");

        System.out.println(new StringBuilder().append("application name: ").append(name).toString());
        // The context below is loaded from "file:" plus home plus configurationFile, so a home of
        // "/opt/app/" and a file of "conf/app.xml" give "file:/opt/app/conf/app.xml"; the trailing
        // slash added by detectApplicationHome is what joins the two.
        System.out.println(new StringBuilder().append("application home: ").append(applicationHome).toString());

        // load application context
        final ApplicationContext context =
                new FileSystemXmlApplicationContext(new StringBuilder().append("file:")
                        .append(applicationHome)
                        .append(this.configurationFile)
                        .toString());

        // update application properties, then initialize and start each application
        Map<String, DefaultApplication> applications = context.getBeansOfType(DefaultApplication.class);
        // Beans are handled one after another in the map's order, and a failure while initializing
        // or starting one propagates out of launch and ends the loop.
        for (Map.Entry<String, DefaultApplication> entry : applications.entrySet()) {
            DefaultApplication defaultApplication = entry.getValue();

            // launch the specified application
            if (name != null && !name.equals(defaultApplication.getName())) {
                LOGGER.info("application: {} was skipped", defaultApplication.getName());
                continue;
            }

            // update the application properties
            defaultApplication.setArgs(this.getArgs());
            defaultApplication.setApplicationHome(applicationHome);

            // initialize application
            Application application = this.initializeApplication(defaultApplication);

            // start the application
            LOGGER.info("starting application: {}", application.getName());
            // The object started is the one returned by the last initializer, which may differ
            // from the bean itself.
            application.start();
            LOGGER.info("application: {} was successfull started", application.getName());

            // if it is configured to stop after started
            if (this.isStopAfterStarted()) {
                // stop the application
                LOGGER.info("stopping application: {}", application.getName());
                application.stop();
                LOGGER.info("application: {} was successfull stopped", application.getName());
            }
        }

    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String getConfigurationFile() {
        return configurationFile;
    }

    public void setConfigurationFile(String file) {
        this.configurationFile = file;
    }

    public boolean isStopAfterStarted() {
        return stopAfterStarted;
    }

    public void setStopAfterStarted(boolean stopAfterStarted) {
        this.stopAfterStarted = stopAfterStarted;
    }

    /**
     * Falls back to defaultHome resolved against the working directory without normalizing: ".."
     * run from /opt/app/bin gives "/opt/app/bin/..", which becomes "/opt/app/bin/../". The result
     * is written back to APP_HOME.
     */
    protected String detectApplicationHome(String defaultHome) {
        // get the application home from system poperty
        String path = System.getProperty(APP_HOME);
        if (path == null || path.equals("")) {
            path = new File(defaultHome).getAbsolutePath();
        }

        // make sure the path ends with "/"
        if (!path.endsWith("/")) {
            path = new StringBuilder().append(path).append("/").toString();
        }

        // update the system property
        System.setProperty(APP_HOME, path);

        return path;
    }

    /**
     * Returns the APP_NAME property as it is, or null when it is unset.
     */
    protected String detectApplicationName(String defaultName) {
        // get the application name from system poperty
        String name = System.getProperty(APP_NAME);
        return name;
    }

    /**
     * Initializers are applied in ascending order by Priority.AscComparator, and each one receives
     * the application returned by the previous one. The sort works on the copy from
     * getInitializers. Without initializers, the bean itself is returned.
     */
    protected Application initializeApplication(DefaultApplication application) throws Exception {
        // result is the application
        Application result = application;

        // get the application initializers
        List<ApplicationInitializer> initializers = application.getInitializers();

        // return immediately if it does not has any initializer
        if (initializers == null || initializers.size() == 0) {
            return result;
        }

        // sort the initializers
        Collections.sort(initializers, new Priority.AscComparator());

        LOGGER.info("initializing application: {}", application.getName());

        // execute initializers
        for (ApplicationInitializer initializer : initializers) {
            result = initializer.initialize(result);
            LOGGER.info("initializer: {} was successfull initialized", initializer);
        }

        LOGGER.info("application: {} was successfull initialized", result.getName());

        return result;
    }

    /**
     * Prints the thread name and stack trace to standard error and also logs them; a null thread
     * is shown with an empty name.
     */
    protected static class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            System.err.println(new StringBuilder().append("unhandled excetion in thread: ")
                    .append(t == null ? "" : t.getName())
                    .toString());

            e.printStackTrace();

            LOGGER.error(new StringBuilder().append("unhandled excetion in thread: ")
                    .append(t == null ? "" : t.getName())
                    .toString(), e);
        }

    }
}
