/*
 * Chooses a console by operating system: on Windows a BasicConsole, elsewhere a JLineConsole
 * carrying this factory's bell and pagination settings, each given the caller's id.
 */
package jp.syvevik.adv.common.application.shell.console.factory;

import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.console.BasicConsole;
import jp.syvevik.adv.common.application.shell.console.JLineConsole;

import org.apache.commons.lang.SystemUtils;

/**
 * プラットホームに応じたConsoleを作成するファクトリクラス。
 * <!-- Spring nested-beans.xml
 * <bean class="jp.syvevik...console.factory.PlatformConsoleFactory"/>
 * // -->
 */
public class PlatformConsoleFactory implements Console.Factory {
    // Instance members
    private boolean bellEnabled = true;
    private boolean usePagination = true;

    // Public entries
    @Override
    public Console create(Object id) throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            // The bell and pagination settings are not used here, since BasicConsole has neither.
            return new BasicConsole(id);
        } else {
            JLineConsole r = new JLineConsole(id);
            // Settings are copied at creation, so later changes to the factory do not affect
            // consoles already made.
            r.setBellEnabled(isBellEnabled());
            r.setUsePagination(isUsePagination());
            return r;
        }
    }

    // Commma entries
    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public void setBellEnabled(boolean bellEnabled) {
        this.bellEnabled = bellEnabled;
    }

    public boolean isUsePagination() {
        return usePagination;
    }

    public void setUsePagination(boolean usePagination) {
        this.usePagination = usePagination;
    }
}
