/*
 * Three-valued movement tag; SpotRate holds one each for ask and bid.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.glossary;

public enum Direction {
  UP,
  DOWN,
  EVEN;
}
