/*
 * Builds a Spring context from XML files on the file system and links it with the application.
 * initialize turns each configured path into a file: URL and creates the context under the
 * optional parent. It hands the context to the application if the application accepts one, then
 * gives the application to every ApplicationAware bean. dispose closes the context afterwards.
 */
package jp.syvevik.adv.common.application.initializer.impl;

import java.util.List;
import java.util.Map;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.ApplicationAware;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ApplicationContextInitializer extends AbstractApplicationInitializer
{
    protected ApplicationContext parent;

    protected ApplicationContext context;

    protected List<String> configurationFiles;

    @Override
    public String toString()
    {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("configurationFiles", configurationFiles).toString();
    }

    @Override
    public Application initialize(Application application) throws Exception
    {
        // configurationFiles must be set beforehand; the array keeps the list's order, so a path
        // such as conf/app.xml becomes file:conf/app.xml at the same index.
        String[] fileNamesArray = new String[configurationFiles.size()];

        for (int i = 0; i < fileNamesArray.length; i++)
        {
            fileNamesArray[i] = "file:" + configurationFiles.get(i);
        }

        // Each call replaces the stored context, so dispose closes only the most recent one.
        context = new FileSystemXmlApplicationContext(fileNamesArray, parent);

        if (application instanceof ApplicationContextAware)
        {
            ((ApplicationContextAware)application).setApplicationContext(context);
        }

        // Every ApplicationAware bean found here receives the same application object that was
        // passed in.
        Map<String, ApplicationAware> beans = context.getBeansOfType(ApplicationAware.class);

        for (Map.Entry<String, ApplicationAware> entry : beans.entrySet())
        {
            entry.getValue().setApplication(application);
        }

        return application;
    }

    public final void dispose() throws Exception
    {
        // Does nothing when initialize has not yet created a context.
        if (context != null && context instanceof AbstractApplicationContext)
        {
            AbstractApplicationContext c = ((AbstractApplicationContext)context);

            c.close();
        }
    }

    public List<String> getConfigurationFiles()
    {
        return configurationFiles;
    }

    public void setConfigurationFiles(List<String> configurationFiles)
    {
        this.configurationFiles = configurationFiles;
    }
}
