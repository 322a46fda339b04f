/*
 * Models a segment between two end points, a shape with no area. Drawing strokes the segment and,
 * when selected, puts a handle on each end; distance to the segment drives hit testing, and
 * rectangle intersection is handed to Rectangle2D's clipping test.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl;

import jp.syvevik.adv.common.utils.ComparatorUtils;
import jp.syvevik.adv.common.utils.MathUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 線分
 * 
 */
public class Line2D extends AbstractShape {

	/** 始点のx座標 */
	private int x1;

	/** 始点のy座標 */
	private int y1;

	/** 終点のx座標 */
	private int x2;

	/** 終点のy座標 */
	private int y2;

	/**
	 * コンストラクタ
	 * 
	 * @param rect 矩形
	 */
	public Line2D(Rectangle rect) {
		// The rectangle's top-left and bottom-right corners become the end points, so the line is
		// its diagonal.
		this(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param x1 始点のx座標
	 * @param y1 始点のy座標
	 * @param x2 終点のx座標
	 * @param y2 終点のy座標
	 */
	public Line2D(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * {@inheritDoc}
	 */
	public void draw(GC gc) {
		gc.setLineStyle(lineStyle);
		gc.setForeground(foreground);
		gc.drawLine(x1, y1, x2, y2);

		if (isSelected()) {
			Rectangle rect = IMAGE_SHAPE_HANDLE.getBounds();
			gc.drawImage(IMAGE_SHAPE_HANDLE, x1 - rect.width / 2, y1 - rect.height / 2);
			gc.drawImage(IMAGE_SHAPE_HANDLE, x2 - rect.width / 2, y2 - rect.height / 2);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void move(int stepX, int stepY) {
		x1 += stepX;
		y1 += stepY;
		x2 += stepX;
		y2 += stepY;
	}

	/**
	 * {@inheritDoc}
	 */
	public Rectangle getBounds() {
		return SwtUtils.toRectangle(x1, y1, x2, y2);
	}

	/**
	 * {@inheritDoc}
	 */
	public double getDistanceToOutline(int x, int y) {
		// Vertical and horizontal segments answer with the plain perpendicular distance before any
		// bounds test, if the point lies within the segment's span; e.g. segment (5,0)-(5,10) and
		// point (8,4) give 3.
		if (x1 == x2 && y >= ComparatorUtils.min(y1, y2) && y <= ComparatorUtils.max(y1, y2)) {
			return Math.abs(x - x1);
		}
		if (y1 == y2 && x >= ComparatorUtils.min(x1, x2) && x <= ComparatorUtils.max(x1, x2)) {
			return Math.abs(y - y1);
		}

		// Other points outside the bounds give -1; inside, MathUtils.getNearestDistance supplies
		// the distance.
		if (!getBounds().contains(x, y)) return -1.0;

		return MathUtils.getNearestDistance(x1, y1, x2, y2, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y) {
		// A segment encloses no area, so both containment tests report false.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final int x, final int y, final int width, final int height) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean intersectsLine(final int x1, final int y1, final int x2, final int y2) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean intersectsRectangle(final int x, final int y, final int width, final int height) {
		// The query rectangle is wrapped in a temporary Rectangle2D whose clipping test decides
		// whether this segment crosses it.
		return new Rectangle2D(x, y, width, height).intersectsLine(x1, y1, x2, y2);
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}
}
