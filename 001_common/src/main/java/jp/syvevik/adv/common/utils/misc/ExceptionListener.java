/*
 * Callback that receives an exception reported by some component.
 */
package jp.syvevik.adv.common.utils.misc;

public interface ExceptionListener {
    void onException(Exception e);
}
