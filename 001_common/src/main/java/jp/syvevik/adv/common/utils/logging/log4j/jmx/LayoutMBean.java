package jp.syvevik.adv.common.utils.logging.log4j.jmx;

import jp.syvevik.adv.common.jmx.impl.SimpleMBean;

import org.apache.log4j.Layout;

/**
 * Exposes a log4j layout through a view interface; the field is never assigned here.
 */
public class LayoutMBean extends SimpleMBean {
    protected Layout layout;

    /**
     * コンストラクタです。
     * 
     * @param layout レイアウト
     */
    public LayoutMBean(Layout layout) {
        // Without an explicit view only the generic layout attributes are exposed.
        this(layout, LayoutView.class);
    }

    /**
     * コンストラクタです。
     * 
     * @param layout レイアウト
     * @param view ビュー
     */
    public LayoutMBean(Layout layout, Class<?> view) {
        super(layout, view);
    }
}
