/*
 * Holds the drawing state shared by the concrete shapes: line style, selection flag and an SWT
 * Color built from an RGB and owned by the shape. Subclasses read these fields directly in draw
 * and use the class-wide handle image to mark selected shapes.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl;

import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 図形のインターフェースの抽象クラス
 * 
 */
public abstract class AbstractShape implements Shape {

	/** 座標ハンドル */
	protected static Image IMAGE_SHAPE_HANDLE = ResourceManager.getImage("shape_handle.png");

	/** 線のスタイル */
	protected int lineStyle;

	/** 描画色 */
	protected Color foreground;

	/** 選択状態か否かの判定 */
	protected boolean selected;

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
		if (foreground != null) {
			foreground.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLineStyle() {
		return lineStyle;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * {@inheritDoc}
	 */
	public RGB getForeground() {
		// Requires setForeground to have run first, since foreground starts out null.
		return foreground.getRGB();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setForeground(RGB rgb) {
		// The previous Color is released before it is replaced because each Color holds a native
		// resource owned by this shape; dispose frees the last one.
		if (foreground != null) {
			foreground.dispose();
		}
		foreground = new Color(Display.getDefault(), rgb);
	}
}
