package jp.syvevik.adv.common.utils.logging.log4j;

import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j from a file, a URL, or the log4j.xml / log4j.properties on the class path.
 */
public final class Log4jInitializer {

    private Log4jInitializer() {
    }

    /**
     * log4j.xml or log4j.properties from the class path, else the basic console configuration.
     */
    public static void initialize() {
        // Looked up through this class's loader, not the thread context loader.
        ClassLoader cl = Log4jInitializer.class.getClassLoader();
        // log4j.xml takes precedence when both files are on the class path.
        URL url = cl.getResource("log4j.xml");
        if (url == null) {
            url = cl.getResource("log4j.properties");
        }
        if (url == null) {
            BasicConfigurator.configure();
        } else {
            initialize(url);
        }
    }

    /**
     * An .xml file through DOMConfigurator, any other through PropertyConfigurator; null gives
     * the default configuration.
     */
    public static void initialize(String file) {
        if (file == null) {
            initialize();
        } else if (file.endsWith(".xml")) {
            DOMConfigurator.configure(file);
        } else {
            PropertyConfigurator.configure(file);
        }
    }

    public static void initialize(URL url) {
        if (url == null) {
            initialize();
        } else if (url.getPath().endsWith(".xml")) {
            DOMConfigurator.configure(url);
        } else {
            PropertyConfigurator.configure(url);
        }
    }
}
