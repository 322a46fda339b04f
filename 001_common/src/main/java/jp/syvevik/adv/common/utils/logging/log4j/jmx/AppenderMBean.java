/*
 * Wraps a log4j appender as a managed bean whose exposed attributes come from a view interface,
 * with AppenderView as the default. After this bean is registered, postRegister registers a second
 * bean for the appender's layout. A PatternLayout gets PatternLayoutView and any other layout gets
 * the default layout view. An appender with no layout gets no layout bean.
 */
package jp.syvevik.adv.common.utils.logging.log4j.jmx;

import javax.management.DynamicMBean;

import jp.syvevik.adv.common.jmx.MBeanRegistrationException;
import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.apache.log4j.Appender;
import org.apache.log4j.PatternLayout;

public class AppenderMBean extends SimpleMBean {
    /**
     * Holds the same object passed to super, so postRegister can reach its layout.
     */
    protected Appender appender;

    /**
     * コンストラクタです。
     * 
     * @param appender アペンダ
     */
    public AppenderMBean(Appender appender) {
        this(appender, AppenderView.class);
    }

    /**
     * コンストラクタです。
     * 
     * @param appender アペンダ
     * @param view ビュー
     */
    public AppenderMBean(Appender appender, Class<?> view) {
        super(appender, view);
        this.appender = appender;
    }

    @Override
    public void postRegister(Boolean registrationDone) {
        /* レイアウトの登録 */
        if (appender.getLayout() == null) {
            return;
        }
        try {
            DynamicMBean mbean = null;

            if (appender.getLayout() instanceof PatternLayout) {
                mbean = new LayoutMBean(appender.getLayout(), PatternLayoutView.class);
            } else {
                mbean = new LayoutMBean(appender.getLayout());
            }

            // The name fragment starts with a comma and ends with the layout's Class.toString
            // text, for example ",Layout=class org.apache.log4j.PatternLayout".
            register(new StringBuilder(",Layout=").append(appender.getLayout().getClass()).toString(), mbean);
        } catch (Exception e) {
            // The postRegister method declares no checked exceptions, so any failure, including
            // one from register, is rethrown as this unchecked exception with the layout in the
            // message.
            throw new MBeanRegistrationException(new StringBuilder("failed to register layout: ").append(
                    appender.getLayout()).toString(), e);
        }
    }
}
