/*
 * Models an axis-aligned ellipse inscribed in a bounding box. The box fields are the source of
 * truth; the semi-axes a, b and centre x0, y0 are derived from them in the constructor and again
 * in move, so any new mutator must refresh them too. Hit tests normalize by box size, turning the
 * ellipse into a circle of radius 0.5 around the origin.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl;

import jp.syvevik.adv.common.utils.ComparatorUtils;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 楕円
 * 
 */
public class Ellipse2D extends AbstractShape {

	/** x座標 */
	private int x;

	/** y座標 */
	private int y;

	/** 幅 */
	private int width;

	/** 高さ */
	private int height;

	/** 幅 / 2 */
	private double a;

	/** 高さ / 2 */
	private double b;

	/** 中心のx座標 */
	private double x0;

	/** 中心のy座標 */
	private double y0;

	/**
	 * コンストラクタ
	 * 
	 * @param rect 矩形
	 */
	public Ellipse2D(Rectangle rect) {
		this(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param x 開始位置のx座標
	 * @param y 開始位置のy座標
	 * @param width 幅
	 * @param height 高さ
	 */
	public Ellipse2D(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		// width / 2 is integer division before widening, so width 101 gives a = 50.0 and x0 = x +
		// 50.
		this.a = this.width / 2;
		this.b = this.height / 2;
		this.x0 = this.x + this.a;
		this.y0 = this.y + this.b;
	}

	/**
	 * {@inheritDoc}
	 */
	public void draw(GC gc) {
		gc.setLineStyle(lineStyle);
		gc.setForeground(foreground);
		gc.drawOval(x, y, width, height);

		if (isSelected()) {
			// One handle is centred on each of the top, right, bottom and left extreme points,
			// offset by half the handle image size.
			Rectangle rect = IMAGE_SHAPE_HANDLE.getBounds();
			gc.drawImage(IMAGE_SHAPE_HANDLE, (int) (x0 - rect.width / 2), y - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x + width - rect.width / 2, (int) (y0 - rect.height / 2));
			gc.drawImage(IMAGE_SHAPE_HANDLE, (int) (x0 - rect.width / 2), y + height - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x - rect.width / 2, (int) (y0 - rect.height / 2));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void move(int stepX, int stepY) {
		x += stepX;
		y += stepY;

		this.a = width / 2;
		this.b = height / 2;
		this.x0 = x + a;
		this.y0 = y + b;
	}

	/**
	 * {@inheritDoc}
	 */
	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getDistanceToOutline(int x, int y) {
		// Inside the box, d is the ellipse's vertical half-extent at column x, and the gap to the
		// nearer curve point is returned. Example: box 0,0,100,100 gives a = b = 50 and centre
		// 50,50; at (50,10) d is 50, the curve lies at y 0 and 100, so 10 is returned.
		if (!getBounds().contains(x, y)) return -1.0;

		double d = Math.sqrt((1 - Math.pow((x - x0), 2d) / Math.pow(a, 2d)) * Math.pow(b, 2d));
		double ya = y0 - d;
		double yb = y0 + d;

		return ComparatorUtils.min(Math.abs(y - ya), Math.abs(y - yb));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y) {
		// These checks also keep the divisions below away from zero.
		if (this.width <= 0) return false;
		if (this.height <= 0) return false;

		//各方向に正規化して距離を図る
		final double normx = (double) (x - this.getX()) / (double) this.width - 0.5d;
		// Example: box 0,0,100,100; point (50,50) normalizes to 0 and is inside, while (0,50)
		// gives -0.5, a sum of exactly 0.25, so points on the curve count as outside.
		final double normy = (double) (y - this.getY()) / (double) this.height - 0.5d;
		//かなり適当ですがここでの判定値は曲線と点の最短距離、ではなく面積に比例するものでの判定としてます
		if (normx * normx + normy * normy < 0.25) {
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y, final int width, final int height) {
		// An ellipse is convex, so all four corners being inside means the whole rectangle is
		// inside.
		if (contains(x, y) && contains(x + width, y) && contains(x + width, y + height)
				&& contains(x, y + height)) {
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean intersectsLine(final int x1, final int y1, final int x2, final int y2) {
		//線分との交差判定は行わない
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean intersectsRectangle(final int x, final int y, final int width, final int height) {
		if (width <= 0 || height <= 0) return false;
		if (this.width <= 0) return false;
		if (this.height <= 0) return false;

		//矩形を楕円の幅と高さで正規化し、中心に最も近い点が単位円（半径0.5）の内側にあるかをべき乗でチェックします
		final double normx0 = (double) (x - this.x) / (double) this.width - 0.5d;
		final double normx1 = normx0 + (double) width / (double) this.width;
		final double normy0 = (double) (y - this.y) / (double) this.height - 0.5d;
		final double normy1 = normy0 + (double) height / (double) this.height;

		//x方向で中心に最も近い値を求めます
		final double nearx;
		// Example: box 0,0,100,100 and rectangle 80,80,40,40 give normx0 = normy0 = 0.3, both
		// positive, so the nearest point is (0.3, 0.3); 0.18 < 0.25 means they intersect.
		if (normx0 > 0) {
			//矩形は完全に右にある
			nearx = normx0;
		} else if (normx1 < 0) {
			//矩形は完全に左にある
			nearx = normx1;
		} else {
			//X方向では原点を通っている
			nearx = 0;
		}

		//y方向で中心に最も近い値を求めます
		final double neary;
		if (normy0 > 0) {
			//矩形は完全に下にある
			neary = normy0;
		} else if (normy1 < 0) {
			//矩形は完全に上にある
			neary = normy1;
		} else
			//y方向では原点を通っている
			neary = 0;

		//いい加減方法ですがこれで判定
		if (nearx * nearx + neary * neary < 0.25) return true;

		return false;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
