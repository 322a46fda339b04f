/*
 * Static SWT helpers for custom-drawn widgets. They build rectangles and points from two
 * coordinates, create a SelectionEvent, paint raised or pressed bevel borders, and measure text in
 * a given font. The three shadow colors are system colors taken from Display.getDefault() when the
 * class loads. Text measurement goes through an ExtentCache per GC, held in a WeakHashMap so that
 * an entry can vanish once its GC is no longer referenced.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.WeakHashMap;

import jp.syvevik.adv.common.utils.ComparatorUtils;
import jp.syvevik.adv.common.utils.MathUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

public abstract class SwtUtils {
  
  public static final Color COLOR_HIGHLIGHT_SHADOW =
      Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
  
  public static final Color COLOR_NORMAL_SHADOW =
      Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
  
  public static final Color COLOR_DARK_SHADOW =
      Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
  
  private static final WeakHashMap<GC, ExtentCache> EXTENTS = new WeakHashMap<>();
  
  // Placeholder cache: never stores anything, so every lookup misses
  private static class ExtentCache {
    public Point get(Font font, String text) {
      return null;
    }
    public void put(Font font, String text, Point extent) {}
  }
  
  /**
   * The smaller coordinate on each axis becomes the origin and the size is the absolute gap, so
   * the corners can come in any order. For example, (10,20) and (4,30) give origin (4,20), width 6
   * and height 10.
   */
  public static Rectangle toRectangle(int x1, int y1, int x2, int y2) {
    int x = ComparatorUtils.min(x1, x2);
    int y = ComparatorUtils.min(y1, y2);
    int width = x == x1 ? Math.abs(x2 - x) : Math.abs(x1 - x);
    int height = y == y1 ? Math.abs(y2 - y) : Math.abs(y1 - y);
    return new Rectangle(x, y, width, height);
  }
  
  /**
   * Only enlarges: the origin stays put, so a too-small rectangle grows rightward and downward.
   */
  public static Rectangle ensureArea(int x1, int y1, int x2, int y2, int width, int height) {
    Rectangle r = toRectangle(x1, y1, x2, y2);
    if (r.width < width) r.width = width;
    if (r.height < height) r.height = height;
    return r;
  }
  
  /**
   * Returns the second point unchanged when it is at least distance from the first. Otherwise it
   * pushes the point along the line from the first point out to exactly distance. For example,
   * (0,0) and (3,4) with distance 10 give d 5, k 4/3, deltaX 6, deltaY 8 and the result (6,8).
   */
  public static Point ensureDistance(int x1, int y1, int x2, int y2, double distance) {
    double d = MathUtils.getDistance(x1, y1, x2, y2);
    if (d >= distance)
      return new Point(x2, y2);
    // A vertical line has no finite slope. Identical points also land here and are moved to y1 +
    // distance.
    if (x1 == x2) {
      int xr = x2;
      int yr = y2 >= y1 ? (int)(y1 + distance) : (int)(y1 - distance);
      return new Point(xr, yr);
    }
    double k = (double)(y2 - y1) / (double)(x2 - x1);
    // Solves deltaX² + (k·deltaX)² = distance²; the signs are restored below from where the second
    // point lies.
    double deltaX = Math.sqrt(Math.pow(distance, 2) / (1 + Math.pow(k, 2)));
    double deltaY = Math.abs(deltaX * k);
    double xr = x2 > x1 ? x1 + deltaX : x1 - deltaX;
    double yr = y2 > y1 ? y1 + deltaY : y1 - deltaY;
    return new Point(toInt(xr), toInt(yr));
  }
  
  /**
   * Only data, time, widget and display are filled; every other Event field keeps its default.
   */
  public static SelectionEvent toSelectionEvent(TypedEvent e, Widget widget, Object data) {
    Event event = new Event();
    event.data = data;
    event.time = e.time;
    event.widget = widget;
    event.display = widget.getDisplay();
    return new SelectionEvent(event);
  }
  
  public static void drawButtonUp(GC gc, Rectangle rect) {
    drawButtonUp(gc, rect.x, rect.y, rect.width, rect.height);
  }
  /**
   * Covers pixels x to x+width-1 and y to y+height-1. The top and left edges are light, the bottom
   * and right edges dark, and a normal-shadow line just inside bottom and right gives a raised
   * look.
   */
  public static void drawButtonUp(GC gc, int x, int y, int width, int height) {
    // left and top border
    gc.setForeground(COLOR_HIGHLIGHT_SHADOW);
    gc.drawLine(x, y, x, y + height - 1);
    gc.drawLine(x, y, x + width - 2, y);
    // right and bottom border
    gc.setForeground(COLOR_DARK_SHADOW);
    gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    gc.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    // inner trim
    gc.setForeground(COLOR_NORMAL_SHADOW);
    gc.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
    gc.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
  }
  
  public static void drawButtonDown(GC gc, Rectangle rect) {
    drawButtonDown(gc, rect.x, rect.y, rect.width, rect.height);
  }
  /**
   * Mirrors drawButtonUp: dark top and left, light bottom and right, and the inner line just
   * inside top and left, so the area looks pressed.
   */
  public static void drawButtonDown(GC gc, int x, int y, int width, int height) {
    // left and top border
    gc.setForeground(COLOR_DARK_SHADOW);
    gc.drawLine(x, y, x, y + height - 1);
    gc.drawLine(x, y, x + width - 2, y);
    // right and bottom border
    gc.setForeground(COLOR_HIGHLIGHT_SHADOW);
    gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    gc.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    // inner trim
    gc.setForeground(COLOR_NORMAL_SHADOW);
    gc.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    gc.drawLine(x + 1, y + 1, x + 1, y + height - 2);
  }
  
  /**
   * Swaps in the requested font only for the measurement. The finally block restores the GC's
   * previous font even if stringExtent throws.
   */
  public static Point getStringExtent(GC gc, Font font, String text) {
    ExtentCache cache = EXTENTS.get(gc);
    if (cache == null) {
      cache = new ExtentCache();
      EXTENTS.put(gc, cache);
    }
    Point extent = cache.get(font, text);
    if (extent == null) {
      Font previousFont = gc.getFont();
      try {
        gc.setFont(font);
        extent = gc.stringExtent(text);
        cache.put(font, text, extent);
      } finally {
        gc.setFont(previousFont);
      }
    }
    return extent;
  }
  
  /**
   * Rounds half up, away from zero on ties: 2.5 becomes 3 and -2.5 becomes -3. The vertical branch
   * of ensureDistance truncates with a cast instead.
   */
  private static int toInt(double xr) {
    return new BigDecimal(xr).setScale(0, RoundingMode.HALF_UP).intValue();
  }
  
}
