/*
 * Models an axis-aligned rectangle stored as origin plus size, drawn with corner handles when
 * selected. It answers hit tests against points, rectangles and segments; the segment test clips
 * with outcode bit masks built from the OUT_ constants, and Line2D relies on it.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl;

import jp.syvevik.adv.common.utils.ComparatorUtils;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 
 * 矩形
 * 
 */
public class Rectangle2D extends AbstractShape {

	/** point is to the left of rectangle */
	public static final int OUT_LEFT = 1;
	/** point is to the top of rectangle */
	public static final int OUT_TOP = 2;
	/** point is to the right of rectangle */
	public static final int OUT_RIGHT = 4;
	/** point is to the bottom of rectangle */
	public static final int OUT_BOTTOM = 8;

	/** x座標 */
	private int x;

	/** y座標 */
	private int y;

	/** 幅 */
	private int width;

	/** 高さ */
	private int height;

	/**
	 * コンストラクタ
	 * 
	 * @param rect 矩形
	 */
	public Rectangle2D(Rectangle rect) {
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
	public Rectangle2D(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * {@inheritDoc}
	 */
	public void draw(GC gc) {
		gc.setLineStyle(lineStyle);
		gc.setForeground(foreground);
		gc.drawRectangle(x, y, width, height);

		if (isSelected()) {
			Rectangle rect = IMAGE_SHAPE_HANDLE.getBounds();
			gc.drawImage(IMAGE_SHAPE_HANDLE, x - rect.width / 2, y - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x + width - rect.width / 2, y - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x + width - rect.width / 2, y + height - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x - rect.width / 2, y + height - rect.height / 2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void move(int stepX, int stepY) {
		x += stepX;
		y += stepY;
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
		// d stays -1 unless the point lies in the horizontal span (distance to top or bottom edge)
		// or strictly inside the vertical span (distance to a side). Example: rect 0,0,100,50 and
		// point (10,20) give 20, then 10, so 10; (10,70) still gets 20.
		double d = -1;

		if (x >= this.x && x <= this.x + width) {
			double min = ComparatorUtils.min(Math.abs(this.y - y), Math.abs(this.y + height - y));
			d = d < 0 ? min : ComparatorUtils.min(d, min);
		}
		if (y > this.y && y < this.y + height) {
			double min = ComparatorUtils.min(Math.abs(this.x - x), Math.abs(this.x + width - x));
			d = d < 0 ? min : ComparatorUtils.min(d, min);
		}

		return d;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y) {
		// SWT's Rectangle.contains includes the left and top edges but excludes x + width and y +
		// height.
		return getBounds().contains(x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y, final int width, final int height) {
		if (width <= 0 || height <= 0) return false;
		if (this.width <= 0 || this.height <= 0) return false;

		return (x >= this.x && y >= this.y && (x + width) <= (this.x + this.width) && (y + height) <= (this.y + this.height));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean intersectsLine(int x1, int y1, int x2, int y2) {
		int out1, out2;
		// An end point inside means intersection. Otherwise the start point is moved along the
		// segment onto the edge it lies beyond, until it lands inside or both points share an
		// outside bit.
		if ((out2 = outcode(x2, y2)) == 0) {
			return true;
		}
		while ((out1 = outcode(x1, y1)) != 0) {
			if ((out1 & out2) != 0) {
				return false;
			}
			// Example: rect 0,0,10,10, segment (-5,5)-(15,5): start LEFT, end RIGHT, no shared
			// bit, so the start moves to (0,5), outcode 0, true.
			if ((out1 & (OUT_LEFT | OUT_RIGHT)) != 0) {
				int x = this.x;
				if ((out1 & OUT_RIGHT) != 0) {
					x += width;
				}
				// Integer arithmetic truncates the clipped coordinate toward zero.
				y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
				x1 = x;
			} else {
				int y = this.y;
				if ((out1 & OUT_BOTTOM) != 0) {
					y += height;
				}
				x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
				y1 = y;
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean intersectsRectangle(final int x, final int y, final int width, final int height) {
		// Strict comparisons mean rectangles that only share an edge do not intersect.
		if (width <= 0 || height <= 0) return false;
		if (this.width <= 0 || this.height <= 0) return false;

		// 客側のエッジが中身に食い込むか
		return (x + width) > this.x && (y + height) > this.y && x < (this.x + this.width) && y < (this.y + this.height);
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

	/**
	 * 与えられた座標が当該矩形のどの方向の外側にあるかを求めます
	 * @param x 座標情報
	 * @param y 座標情報
	 * @return OUT_LEFT, OUT_RIGHT…
	 */
	private int outcode(int x, int y) {
		int out = 0;

		// A non-positive size sets both bits of that axis for every point, so intersectsLine
		// returns false at its first shared-bit check.
		if (width <= 0) {
			out |= OUT_LEFT | OUT_RIGHT;
		} else if (x < this.x) {
			out |= OUT_LEFT;
		} else if (x > this.x + width) {
			// Points on the far edges get no bit, so all edges count as inside here.
			out |= OUT_RIGHT;
		}
		if (height <= 0) {
			out |= OUT_TOP | OUT_BOTTOM;
		} else if (y < this.y) {
			out |= OUT_TOP;
		} else if (y > this.y + height) {
			out |= OUT_BOTTOM;
		}

		return out;
	}
}
