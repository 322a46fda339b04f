/*
 * Configures log4j from a file and, on Windows, makes sure the root logger also writes to standard
 * output. initialize first runs Log4jInitializer with the configured file name. When redirection
 * is enabled (the default) and the root logger has no console appender, it then adds one that
 * reuses the layout of the root's first appender.
 */
package jp.syvevik.adv.common.application.initializer.impl;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;

public class LoggingInitializer extends AbstractApplicationInitializer
{
    private String fileName;
    private boolean redirectAppenderOnWindows = true;

    @Override
    public String toString()
    {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("fileName", fileName).toString();
    }

    @Override
    public Application initialize(Application application) throws Exception
    {
        Log4jInitializer.initialize(fileName);

        // With the flag off, or on other systems, the log4j configuration is left as the file set
        // it.
        if (SystemUtils.IS_OS_WINDOWS && isRedirectAppenderOnWindows() && !hasRootConsoleAppender())
        {
            ConsoleAppender ca = new ConsoleAppender();

            ca.setWriter(new BufferedWriter(new OutputStreamWriter(System.out)));

            // Needs at least one root appender after configuration; with none, nextElement throws
            // NoSuchElementException and initialize fails.
            Appender a = (Appender)LogManager.getRootLogger().getAllAppenders().nextElement();

            ca.setLayout(a.getLayout());

            LogManager.getRootLogger().addAppender(ca);
        }

        return application;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public boolean isRedirectAppenderOnWindows()
    {
        return redirectAppenderOnWindows;
    }

    public void setRedirectAppenderOnWindows(boolean redirectAppenderOnWindows)
    {
        this.redirectAppenderOnWindows = redirectAppenderOnWindows;
    }

    /**
     * Subclasses of ConsoleAppender count too, so any console-type appender on the root suppresses
     * the extra one.
     */
    private boolean hasRootConsoleAppender()
    {
        Enumeration<?> e = LogManager.getRootLogger().getAllAppenders();
        Object obj;

        while (e.hasMoreElements())
        {
            obj = e.nextElement();
            if (obj instanceof ConsoleAppender)
            {
                return true;
            }
        }
        
        return false;
    }
}
