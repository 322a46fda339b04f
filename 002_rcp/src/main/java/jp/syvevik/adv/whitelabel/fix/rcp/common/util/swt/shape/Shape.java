package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 図形のインターフェース
 * 
 *
 */
public interface Shape {

	/**
	 * 描画色を取得します
	 * 
	 * @return 描画色
	 */
	public RGB getForeground();

	/**
	 * 描画色を設定します
	 * 
	 * @param rgb 描画色
	 */
	public void setForeground(final RGB rgb);

	/**
	 * 線のスタイルを取得します
	 * 
	 * @return 線スタイル
	 */
	public int getLineStyle();

	/**
	 * 線のスタイルを設定します
	 * 
	 * @param lineStyle 線スタイル
	 */
	public void setLineStyle(int lineStyle);

	/**
	 * 選択状態か否かの判定
	 * 
	 * @return true:選択状態の場合
	 */
	public boolean isSelected();

	/**
	 * 選択状態のflgを設定します
	 * 
	 * @param selected 選択状態か否かのflg
	 */
	public void setSelected(boolean selected);

	/**
	 * 境界矩形を取得します
	 * 
	 * @return 境界矩形
	 */
	public Rectangle getBounds();

	/**
	 * 与えられたポイントと図形の外郭線との距離を出力します
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @return 正：当該図形が与えられたポイントを含むの場合、負：与えられたポイントが当該図形に含まれない場合
	 */
	public double getDistanceToOutline(int x, int y);

	/**
	 * 当該図形は与えられたポイントを含むかどうかを判定します
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @return true:当該図形は与えられたポイントを含む
	 */
	public boolean contains(int x, int y);

	/**
	 * 当該図形は与えられた矩形を含むかどうかを判定します
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @param width 幅
	 * @param height 高さ
	 * @return true:当該図形は与えられた矩形を含む
	 */
	public boolean contains(int x, int y, int width, int height);

	/**
	 * 当該図形は与えられた線分と交差するかどうかを判定します
	 * 
	 * @param x1 始点のx座標
	 * @param y1 始点のy座標
	 * @param x2 終点のx座標
	 * @param y2 終点のy座標
	 * @return true:当該図形は与えられた線分と交差する
	 */
	public boolean intersectsLine(int x1, int y1, int x2, int y2);

	/**
	 * 当該図形は与えられた矩形と交差するかどうかを判定します
	 * 
	 * @param x 開始位置のx座標
	 * @param y 開始位置のy座標
	 * @param width 幅
	 * @param height 高さ
	 * @return true:当該図形は与えられた矩形と交差する
	 */
	public boolean intersectsRectangle(int x, int y, int width, int height);

	/**
	 * 当該図形を破棄します
	 */
	public void dispose();

	/**
	 * 当該図形を描画します
	 * 
	 * @param gc gc
	 */
	public void draw(GC gc);

	/**
	 * 当該図形を移動します
	 * 
	 * @param stepX x座標に移動する距離
	 * @param stepY y座標に移動する距離
	 */
	public void move(int stepX, int stepY);
}
