package jp.syvevik.adv.common.application.shell.console.factory;

import jp.syvevik.adv.common.application.shell.Console;

import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * プラットホームに応じたConsoleを作成するファクトリクラス。
 * <!-- Spring nested-beans.xml
 * <bean id="" class="jp.syvevik...console.factory.PlatformConsoleFactoryBean">
 *   <property name="factory">
 *     <bean class="jp.syvevik...console.factory.PlatformConsoleFactory">
 *       ...
 *     </bean>
 *   </property>
 * </bean>
 * // -->
 */
public class PlatformConsoleFactoryBean extends AbstractFactoryBean {
    // Instance members
    private Console.Factory factory;

    // Public entries
    @Override
    public void afterPropertiesSet() throws Exception {
        // The default factory is set after property injection, so an explicitly set factory takes
        // priority, and before the superclass creates the singleton with it.
        if (factory == null) {
            factory = new PlatformConsoleFactory();
        }

        super.afterPropertiesSet();
    }

    @Override
    public Class getObjectType() {
        return Console.class;
    }

    @Override
    protected Object createInstance() throws Exception {
        // The console is created with a null id. AbstractFactoryBean's default singleton mode
        // builds it once and caches it.
        return factory.create(null);
    }

    // Commma entries
    public Console.Factory getFactory() {
        return factory;
    }

    public void setFactory(Console.Factory factory) {
        this.factory = factory;
    }
}
