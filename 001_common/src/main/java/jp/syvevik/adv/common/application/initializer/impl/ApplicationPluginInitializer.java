/*
 * Adapts an ApplicationPlugin to the initializer chain: initialize hands the application to the
 * plugin's install and returns whatever install returns, which may be a different Application; the
 * plugin must be set first.
 */
package jp.syvevik.adv.common.application.initializer.impl;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.plugin.ApplicationPlugin;

public class ApplicationPluginInitializer extends AbstractApplicationInitializer
{
    private ApplicationPlugin plugin;
    
    @Override
    public Application initialize(Application application) throws Exception
    {
        return plugin.install(application);
    }

    public ApplicationPlugin getPlugin()
    {
        return plugin;
    }

    public void setPlugin(ApplicationPlugin plugin)
    {
        this.plugin = plugin;
    }
}
