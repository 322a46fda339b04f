/*
 * Contract for a prioritised plugin that wraps an application and returns the wrapped replacement.
 */
package jp.syvevik.adv.common.application.plugin;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.utils.misc.Priority;

public interface ApplicationPlugin extends Priority
{
    Application install( Application app );
}
