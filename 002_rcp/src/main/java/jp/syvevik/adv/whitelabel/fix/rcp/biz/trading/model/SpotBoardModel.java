/*
 * Empty model class with no fields or behaviour.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model;

public class SpotBoardModel
{
}
