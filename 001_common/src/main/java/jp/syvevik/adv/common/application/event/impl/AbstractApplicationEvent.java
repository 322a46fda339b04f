/*
 * Base of application events: each instance stamps its creation time once when built, carries an
 * app id and name set by the caller, and keeps a map of headers keyed by any object. Header reads
 * and writes lock the event so threads can share them; the id and name are not locked.
 */
package jp.syvevik.adv.common.application.event.impl;

import java.util.HashMap;
import java.util.Map;

import jp.syvevik.adv.common.application.event.ApplicationEvent;

/**
 *  アプリケーションイベントの基底クラス
 *
 */
public abstract class AbstractApplicationEvent implements ApplicationEvent
{
    private static final long serialVersionUID = 1L;

    private final long timestamp = System.currentTimeMillis();
    private String appId;
    private String appName;
    private final Map<Object, Object> headers = new HashMap<Object, Object>();

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public synchronized Object getHeader(Object key)
    {
        return headers.get(key);
    }

    /**
     * Returns the value the key held before, or null when it had none or held null.
     */
    public synchronized Object setHeader(Object key, Object value)
    {
        return headers.put(key, value);
    }
}
