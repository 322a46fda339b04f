package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * バッファリング向きのイメージコンポーネント
 *
 */
public class BufferImage {

	private GC gc;

	private Image image;

	/**
	 * コンストラクタ
	 * 
	 * @param display ディスプレイ
	 */
	public BufferImage(final Display display) {
		this(display, 1, 1);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param display ディスプレイ
	 * @param width 幅
	 * @param height 高さ
	 */
	public BufferImage(final Display display, final int width, final int height) {
		this(display, width, height, null);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param display ディスプレイ
	 * @param width 幅
	 * @param height 高さ
	 * @param background 背景色
	 */
	public BufferImage(final Display display, int width, int height, final Color background) {

		// Widths and heights of zero or less are clamped to 1, because an SWT image cannot be
		// created with a non-positive size.
		width = width > 0 ? width : 1;
		height = height > 0 ? height : 1;

		image = new Image(display, width, height);
		gc = new GC(image);

		// Without a background the new image's pixels are left as created; with one, the whole
		// area is filled once here.
		if (background != null) {
			image.setBackground(background);
			gc.setBackground(background);
			gc.fillRectangle(0, 0, width, height);
		}
	}

	/**
	 * 破棄します
	 */
	public void dispose() {
		// Each resource is disposed only if it still exists and is not already disposed, so
		// calling this twice does no harm.
		if (gc != null && !gc.isDisposed()) gc.dispose();
		if (image != null && !image.isDisposed()) image.dispose();
	}

	/**
	 * GCオブジェクトを取得します
	 * 
	 * @return GC
	 */
	public GC getGC() {
		return gc;
	}

	/**
	 * イメージオブジェクトを取得します
	 * 
	 * @return Image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * サイズを取得します
	 * 
	 * @return サイズ（幅、高さ）
	 */
	public Point getSize() {
		return new Point(image.getBounds().width, image.getBounds().height);
	}

	/**
	 * サイズ変更を行います
	 * 
	 * @param size サイズ（幅、高さ）
	 */
	public void resize(final Point size) {
		this.resize(size.x, size.y);
	}

	/**
	 * サイズ変更を行います
	 * 
	 * @param width 幅
	 * @param height 高さ
	 */
	public void resize(final int width, final int height) {

		//既存のGCとImageを破棄
		if (gc != null && !gc.isDisposed()) gc.dispose();
		if (image != null && !image.isDisposed()) image.dispose();

		//幅と高さのチェック
		final int w = width > 0 ? width : 1;
		final int h = height > 0 ? height : 1;

		// A resize always uses the default display rather than the one given to the constructor,
		// and the background color is not reapplied.
		final Image newImage = new Image(Display.getDefault(), w, h);
		final GC newGc = new GC(newImage);

		//正常にインスタンス化できたならば、新たな領域にする
		this.image = newImage;
		this.gc = newGc;
	}
}
