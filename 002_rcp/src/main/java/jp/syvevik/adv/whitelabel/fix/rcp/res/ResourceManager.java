package jp.syvevik.adv.whitelabel.fix.rcp.res;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * リソースを管理するクラス
 *
 */
public abstract class ResourceManager {

	/** ロガー */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

	/** リソースのベースPath */
	private static final String RES_BASE = "jp/syvevik/adv/whitelabel/fix/rcp/res/";

	/** イメージのベースPath */
	private static final String IMG_BASE = "image/";

	/** キーから参照カウント付きリソースを引くキャッシュ */
	private static HashMap<String, ResourceReference> KEY_CACHE = new HashMap<String, ResourceReference>();

	/** リソース本体から参照カウント付きリソースを引くキャッシュ */
	private static HashMap<Object, ResourceReference> VALUE_CACHE = new HashMap<Object, ResourceReference>();

	/**
	 * リソースURLを返す
	 *
	 * @param name
	 * @return URL
	 */
	public static URL getResource(String name) {
		// RES_BASE has no leading slash because ClassLoader resource names are always taken from
		// the classpath root.
		return ResourceManager.class.getClassLoader().getResource(RES_BASE +
				name);
	}

	/**
	 * リソースのInputStreamを返す
	 *
	 * @param name
	 * @return InputStream
	 */
	public static InputStream getResourceAsStream(String name) {
		return ResourceManager.class.getClassLoader().getResourceAsStream(RES_BASE +
				name);
	}

	/**
	 * Fontを取得する
	 *
	 * @param name
	 * @param size
	 * @param style
	 * @return Font
	 */
	public static synchronized Font getFont(String name, int size, int style) {
		return getFont(name, size, style, true);
	}

	/**
	 * Fontを取得する
	 *
	 * @param name
	 * @param size
	 * @param style
	 * @param isManaged
	 * @return Font
	 */
	public static synchronized Font getFont(String name, int size, int style, boolean isManaged) {
		return getFont(name, size, style, false, false, isManaged);
	}

	/**
	 * Fontを取得する
	 *
	 * @param name
	 * @param size
	 * @param style
	 * @param strikeout
	 * @param underline
	 * @return Font
	 */
	public static synchronized Font getFont(String name, int size,
			int style, boolean strikeout, boolean underline) {
		return getFont(name, size, style, strikeout, underline, true);
	}

	/**
	 * Fontを取得する
	 *
	 * @param name
	 * @param size
	 * @param style
	 * @param strikeout
	 * @param underline
	 * @param isManaged
	 * @return Font
	 */
	public static synchronized Font getFont(String name, int size,
			int style, boolean strikeout, boolean underline, boolean isManaged) {
		// Unmanaged resources are created fresh and never enter the caches, so the caller owns
		// them and releaseFont returns false for them.
		if (!isManaged) {
			return newFont(name, size, style, strikeout, underline);
		}
		// Every parameter goes into the key so that different variants never share a Font, e.g.
		// "Font:Arial,10,1,false,false".
		StringBuffer sbKey = new StringBuffer("Font:");
		sbKey.append(name);
		sbKey.append(",");
		sbKey.append(size);
		sbKey.append(",");
		sbKey.append(style);
		sbKey.append(",");
		sbKey.append(strikeout);
		sbKey.append(",");
		sbKey.append(underline);
		String key = sbKey.toString();
		if (KEY_CACHE.containsKey(key)) {
			ResourceReference refResource = KEY_CACHE.get(key);
			Font font = (Font)refResource.getValue();
			refResource.increment();
			return font;
		}
		Font font = newFont(name, size, style, strikeout, underline);
		ResourceReference refResource = new ResourceReference(key, font);
		KEY_CACHE.put(key, refResource);
		// The value map lets a release call find the entry from the resource object alone, without
		// rebuilding its key.
		VALUE_CACHE.put(font, refResource);
		return font;
	}


	public static synchronized boolean releaseFont(Font font) {
		return releaseResource(font);
	}

	/**
	 * Colorを取得する
	 *
	 * @param red
	 * @param green
	 * @param blue
	 * @return Color
	 */
	public static synchronized Color getColor(int red, int green, int blue) {
		return getColor(red, green, blue, true);
	}

	/**
	 * Colorを取得する
	 *
	 * @param red
	 * @param green
	 * @param blue
	 * @param isManaged
	 * @return Color
	 */
	public static synchronized Color getColor(int red, int green, int blue, boolean isManaged) {
		if (!isManaged) {
			return newColor(red, green, blue);
		}
		// Key example: getColor(255, 0, 0) gives "Color:255,0,0".
		StringBuffer sbKey = new StringBuffer("Color:");
		sbKey.append(red);
		sbKey.append(",");
		sbKey.append(green);
		sbKey.append(",");
		sbKey.append(blue);
		String key = sbKey.toString();
		if (KEY_CACHE.containsKey(key)) {
			ResourceReference refResource = KEY_CACHE.get(key);
			Color color = (Color)refResource.getValue();
			refResource.increment();
			return color;
		}
		Color color = newColor(red, green, blue);
		ResourceReference refResource = new ResourceReference(key, color);
		KEY_CACHE.put(key, refResource);
		VALUE_CACHE.put(color, refResource);
		return color;
	}

	public static synchronized boolean releaseColor(Color color) {
		return releaseResource(color);
	}

	/**
	 * イメージリソースを取得する
	 *
	 * @param name リソース名(image/ 配下の ***.png)
	 * @return Image
	 */
	public static synchronized Image getImage(String name) {
		return getImage(name, true);
	}

	/**
	 * イメージリソースを取得する
	 *
	 * @param name リソース名(image/ 配下の ***.png)
	 * @param isManaged
	 * @return Image
	 */
	public static synchronized Image getImage(String name, boolean isManaged) {
		if (!isManaged) {
			return newImage(name);
		}
		// The key includes IMG_BASE, e.g. getImage("a.png") gives "Image:image/a.png".
		StringBuffer sbKey = new StringBuffer("Image:");
		sbKey.append(IMG_BASE);
		sbKey.append(name);
		String key = sbKey.toString();
		if (KEY_CACHE.containsKey(key)) {
			ResourceReference refResource = KEY_CACHE.get(key);
			Image image = (Image)refResource.getValue();
			refResource.increment();
			return image;
		}
		Image image = newImage(name);
		// A missing resource is not cached, so a later call with the same name tries to load it
		// again and returns null again if it is still absent.
		if (image != null) {
			ResourceReference refResource = new ResourceReference(key, image);
			KEY_CACHE.put(key, refResource);
			VALUE_CACHE.put(image, refResource);
		}
		return image;
	}

	public static synchronized boolean releaseImage(Image image) {
		return releaseResource(image);
	}

	/**
	 * カーソルを取得する
	 *
	 * @param img
	 * @param hotspotX
	 * @param hotspotY
	 * @return Cursor
	 */
	public static Cursor getCursor(String img, int hotspotX, int hotspotY) {
		return getCursor(img, hotspotX, hotspotY, true);
	}

	/**
	 * カーソルを取得する
	 *
	 * @param img
	 * @param hotspotX
	 * @param hotspotY
	 * @param isManaged
	 * @return Cursor
	 */
	public static Cursor getCursor(String img, int hotspotX, int hotspotY, boolean isManaged) {
		if (!isManaged) {
			return newCusror(img, hotspotX, hotspotY);
		}
		// An image cursor key contains commas, e.g. "Cursor:a.png,0,0", so it cannot clash with a
		// style cursor key such as "Cursor:3".
		StringBuffer sbKey = new StringBuffer("Cursor:");
		sbKey.append(img);
		sbKey.append(",");
		sbKey.append(hotspotX);
		sbKey.append(",");
		sbKey.append(hotspotY);
		String key = sbKey.toString();
		if (KEY_CACHE.containsKey(key)) {
			ResourceReference refResource = KEY_CACHE.get(key);
			Cursor cursor = (Cursor)refResource.getValue();
			refResource.increment();
			return cursor;
		}
		Cursor cursor = newCusror(img, hotspotX, hotspotY);
		// A null cursor, caused by a missing image, is not cached and is returned to the caller as
		// is.
		if (cursor != null) {
			ResourceReference refResource = new ResourceReference(key, cursor);
			KEY_CACHE.put(key, refResource);
			VALUE_CACHE.put(cursor, refResource);
		}
		return cursor;
	}

	/**
	 * カーソルを取得する
	 * @param style
	 * @return Cursor
	 */
	public static synchronized Cursor getCursor(int style) {
		return getCursor(style, true);
	}

	/**
	 * カーソルを取得する
	 * @param style
	 * @param isManaged
	 * @return Cursor
	 */
	public static synchronized Cursor getCursor(int style, boolean isManaged) {
		if (!isManaged) {
			return newCusror(style);
		}
		StringBuffer sbKey = new StringBuffer("Cursor:");
		sbKey.append(style);
		String key = sbKey.toString();
		if (KEY_CACHE.containsKey(key)) {
			ResourceReference refResource = KEY_CACHE.get(key);
			Cursor cursor = (Cursor)refResource.getValue();
			refResource.increment();
			return cursor;
		}
		Cursor cursor = newCusror(style);
		if (cursor != null) {
			ResourceReference refResource = new ResourceReference(key, cursor);
			KEY_CACHE.put(key, refResource);
			VALUE_CACHE.put(cursor, refResource);
		}
		return cursor;
	}

	public static synchronized boolean releaseCursor(Cursor cursor) {
		return releaseResource(cursor);
	}

	/**
	 * Fontを生成する
	 *
	 * @param name
	 * @param size
	 * @param style
	 * @param strikeout
	 * @param underline
	 * @return Font
	 */
	private static Font newFont(String name, int size, int style, boolean strikeout, boolean underline) {
		FontData fd = new FontData(name, size, style);
		if (strikeout || underline) {
			try {
				Class lfCls;
				// Underline and strikeout are set by reflection on the Windows LOGFONT inside
				// FontData; on other platforms the class lookup throws, the error is logged, and
				// the font is created without those attributes.
				lfCls = Class.forName("org.eclipse.swt.internal.win32.LOGFONT");
				// FontData.data exists only in the Windows SWT, so it is read by reflection too.
				Object lf = FontData.class.getField("data").get(fd);
				if (lf != null) {
					if (lfCls != null) {
						if (strikeout) {
							lfCls.getField("lfStrikeOut").set(lf, new Byte((byte)1));
						}
						if (underline) {
							lfCls.getField("lfUnderline").set(lf, new Byte((byte)1));
						}
					}
				}
			} catch (Throwable e) {
				LOGGER.error("failed to new font", e);
			}
		}
		return new Font(Display.getDefault(), fd);
	}

	/**
	 * Colorを生成する
	 *
	 * @param red
	 * @param green
	 * @param blue
	 * @return
	 */
	private static Color newColor(int red, int green, int blue) {
		return new Color(Display.getDefault(), red, green, blue);
	}

	/**
	 * Imageを生成する
	 *
	 * @param name
	 * @return
	 */
	private static Image newImage(String name) {
		Image image = null;
		// Image names are looked up under RES_BASE followed by IMG_BASE, so callers pass only the
		// file name.
		InputStream is = getResourceAsStream(IMG_BASE + name);
		if (is != null) {
			// The Image is created only when the resource exists; otherwise null is returned to
			// the caller.
			image = new Image(Display.getDefault(), is);
		}
		return image;
	}

	/**
	 * Cursorを生成する
	 *
	 * @param style
	 * @return Cursor
	 */
	private static Cursor newCusror(int style) {
		return new Cursor(Display.getDefault(), style);
	}

	/**
	 * Cursorを生成する
	 *
	 * @param img
	 * @param hotspotX
	 * @param hotspotY
	 * @return Cursor
	 */
	private static Cursor newCusror(String img, int hotspotX, int hotspotY) {
		// The image is requested unmanaged so it never enters the caches; disposing it below
		// cannot invalidate an Image another caller got from getImage.
		Image image = getImage(img, false);
		if (image == null) {
			return null;
		}
		Cursor cursor;
		ImageData imageData = image.getImageData();
		// The Cursor is built from the copied ImageData, so the temporary Image can be disposed
		// before the cursor is created.
		image.dispose();
		cursor = new Cursor(Display.getDefault(), imageData, hotspotX, hotspotY);
		return cursor;
	}

	/**
	 * 管理対象リソースの参照カウントを減らし、0以下になったらキャッシュから外す
	 *
	 * @param value
	 * @return 管理対象として解放処理した場合true
	 */
	private static boolean releaseResource(Object value) {
		// A null resource is never managed, so releasing it is a no-op that returns false.
		if (value == null) {
			return false;
		}
		boolean isReleased = false;
		if (VALUE_CACHE.containsKey(value)) {
			ResourceReference ref = VALUE_CACHE.get(value);
			// The map lookup uses equals, so this identity check makes sure only the exact cached
			// instance has its count lowered; an equal but separate object leaves the entry alone.
			if (ref.getValue() == value) {
				// When the count reaches zero both map entries are removed together so the caches
				// stay in step; the resource itself is then disposed.
				if (ref.decrement() <= 0) {
					KEY_CACHE.remove(ref.getKey());
					VALUE_CACHE.remove(ref.getValue());
					((Resource)ref.getValue()).dispose();
				}
				isReleased = true;
			}
		}
		return isReleased;
	}

	/**
	 * 参照カウント付きのリソース
	 */
	protected static class ResourceReference {

		private String key;

		private Object value;

		private int reference;

		public ResourceReference(String key, Object value) {
			this.key = key;
			this.value = value;
			// The creating caller holds the first reference, so a resource obtained once is
			// dropped from the caches by one release.
			reference = 1;
		}

		public String getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public int increment() {
			return reference++;
		}

		public int decrement() {
			return --reference;
		}

	}

}
