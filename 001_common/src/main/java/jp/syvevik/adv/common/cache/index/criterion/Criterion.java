package jp.syvevik.adv.common.cache.index.criterion;

/**
 * クライテリオン マーカーインターフェイス
 *
 */
public interface Criterion {
}
