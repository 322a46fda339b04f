/*
 * Contract for objects that persist themselves in a single call.
 */
package jp.syvevik.adv.common.utils.misc;

public interface Persistable {
    void persist();
}
