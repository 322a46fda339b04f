/*
 * Draws a color chooser: a sunken square on the left holds overlapping foreground and background
 * swatches, and a grid of palette cells two rows high follows it. The whole picture is drawn off
 * screen into content by reset, and each paint only copies that image onto the widget. Every
 * setter and each resize call reset and then redraw, so the image always matches the state. A
 * click on a palette cell makes its color the foreground, and a double click opens a ColorDialog
 * whose choice becomes both the foreground and that cell's color.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget;

import java.util.HashMap;
import java.util.Map;

import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic.BufferImage;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorPicker extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(ColorPicker.class);

    private static final Color COLOR_BLACK = ResourceManager.getColor(0, 0, 0);
    private static final Color COLOR_WHITE = ResourceManager.getColor(255, 255, 255);
    private static final Color COLOR_BACKGROUND = Display.getDefault().getSystemColor(
        SWT.COLOR_WIDGET_BACKGROUND);
    private static final Color COLOR_NORMAL_SHADOW = Display.getDefault().getSystemColor(
        SWT.COLOR_WIDGET_NORMAL_SHADOW);

    private static final Color COLOR_P1 = ResourceManager.getColor(255, 0, 0);
    private static final Color COLOR_P2 = ResourceManager.getColor(0, 255, 0);
    private static final Color COLOR_P3 = ResourceManager.getColor(0, 0, 255);
    private static final Color COLOR_P4 = ResourceManager.getColor(255, 255, 0);
    private static final Color COLOR_P5 = ResourceManager.getColor(0, 255, 255);
    private static final Color COLOR_P6 = ResourceManager.getColor(255, 0, 255);

    /**
     * Graphics context of the paint event in progress, set just before onPaint runs; it is only
     * meaningful during that call.
     */
    private GC gc;

    /**
     * Initial palette, one cell per entry in this order: index 0 is black, 1 is white, and 2 to 7
     * are the six pure primary and secondary colors. dispose skips any color that is one of these
     * very objects.
     */
    private static final Color[] DEFAULT_PALETTE = new Color[] {COLOR_BLACK, COLOR_WHITE, COLOR_P1, COLOR_P2, COLOR_P3,
        COLOR_P4, COLOR_P5, COLOR_P6};

    /**
     * Swatch colors owned by this widget; the setters dispose the previous Color before replacing
     * it.
     */
    private Color foreground;
    private Color background;
    /**
     * Off-screen picture of the whole widget, rebuilt by reset and copied to the screen by
     * onPaint; it starts at 1 by 1 until the first reset sizes it to the client area.
     */
    private BufferImage content;
    /**
     * Maps a palette cell index, counted the same way by locate and reset, to its color; indices
     * with no entry are drawn as empty cells.
     */
    private Map<Integer, Color> palette = new HashMap<>();

    public ColorPicker(Composite parent, int style) {
        super(parent, style);

        initGUI();
    }

    /**
     * Any exception while building the widget is logged rather than thrown, so the constructor
     * returns even if listeners were not registered.
     */
    private void initGUI() {
        try {
            preInitGUI();

            setLayout(null);

            layout();

            postInitGUI();
        } catch (Exception e) {
            ColorPicker.LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {

    }

    private void postInitGUI() {
        content = new BufferImage(Display.getDefault(), 1, 1);

        foreground = new Color(Display.getDefault(), 0, 0, 0);
        background = new Color(Display.getDefault(), 255, 255, 255);

        for (int i = 0; i < ColorPicker.DEFAULT_PALETTE.length; i++) {
            palette.put(i, ColorPicker.DEFAULT_PALETTE[i]);
        }

        // Releases the colors this widget created; default palette entries pass through dispose
        // untouched.
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                dispose(foreground);
                dispose(background);

                for (Color color : palette.values()) {
                    dispose(color);
                }
            }
        });

        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                gc = e.gc;
                onPaint();
            }
        });

        // A resize makes the off-screen image the wrong size, so it is rebuilt at the new client
        // size before repainting.
        addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                reset();
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                // A negative index means the click fell outside every palette cell, for example on
                // the preview square.
                int index = locate(e.x, e.y);
                if (index < 0) {
                    return;
                }

                // getPaletteRGB returns null for a cell with no color, so a click on an empty cell
                // leaves the foreground unchanged.
                RGB rgb = getPaletteRGB(index);
                if (rgb != null) {
                    setForegroundRGB(rgb);
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                int index = locate(e.x, e.y);
                if (index < 0) {
                    return;
                }

                // The dialog starts on the cell's current color when it has one; open returns null
                // when the user cancels, and then nothing changes.
                ColorDialog dialog = new ColorDialog(getShell());
                RGB rgb = getPaletteRGB(index);
                if (rgb != null) {
                    dialog.setRGB(rgb);
                }

                rgb = dialog.open();
                if (rgb != null) {
                    setForegroundRGB(rgb);
                    setPaletteRGB(index, rgb);
                }
            }
        });
    }

    public RGB getForegroundRGB() {
        return foreground.getRGB();
    }

    /**
     * The old foreground is disposed before the new Color is built, then the off-screen image is
     * rebuilt so the preview shows the change.
     */
    public void setForegroundRGB(RGB rgb) {
        dispose(foreground);
        foreground = new Color(Display.getDefault(), rgb);
        reset();
        redraw();
    }

    public RGB getBackgroundRGB() {
        return background.getRGB();
    }

    public void setBackgroundRGB(RGB rgb) {
        dispose(background);
        background = new Color(Display.getDefault(), rgb);
        reset();
        redraw();
    }

    public RGB getPaletteRGB(int index) {
        Color color = palette.get(index);
        return (color == null) ? null : color.getRGB();
    }

    public void setPaletteRGB(int index, RGB rgb) {
        // put returns the color previously stored at index, or null if none; that old color goes
        // through dispose, which leaves shared default colors alone. An index with no prior entry
        // simply gains a new cell.
        Color color = palette.put(index, new Color(Display.getDefault(), rgb));

        dispose(color);
        reset();
        redraw();
    }

    /**
     * Only copies the prebuilt image; all drawing happens in reset.
     */
    protected void onPaint() {
        gc.drawImage(content.getImage(), 0, 0);
    }

    // Default palette colors are shared resources and are never disposed here.
    private void dispose(Color color) {
        // found is set when color is the very same object as a default palette entry; identity,
        // not equal RGB values, decides.
        boolean found = false;

        for (int i = 0; i < ColorPicker.DEFAULT_PALETTE.length; i++) {
            if (color == ColorPicker.DEFAULT_PALETTE[i]) {
                found = true;
            }
        }

        if ((color != null) && !found) {
            color.dispose();
        }
    }

    /**
     * Draws a sunken frame: shadow and then black on the top and left edges, widget background and
     * white on the bottom and right. It frames the preview square and every palette cell.
     */
    private void drawButtonDown(GC gc, int x, int y, int width, int height) {
        gc.setForeground(ColorPicker.COLOR_NORMAL_SHADOW);
        gc.drawLine(x, y, x, y + height - 2);
        gc.drawLine(x, y, x + width - 2, y);
        gc.setForeground(ColorPicker.COLOR_BLACK);
        gc.drawLine(x + 1, y + 1, x + 1, y + height - 3);
        gc.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        gc.setForeground(ColorPicker.COLOR_BACKGROUND);
        gc.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        gc.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);

        gc.setForeground(ColorPicker.COLOR_WHITE);
        gc.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        gc.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }

    // Palette cells are laid out in columns of two (top and bottom row) to the right of the preview square.
    private int locate(int x1, int y1) {
        // Example with a 100 by 40 client area: half is 20 and columns start at x = 40, 60, 80 and
        // 100, giving indices 0 to 7. A click at (45, 30) misses index 0 (y is above 20) and
        // returns 1. The bounds are inclusive, so a point on a shared edge goes to the earlier
        // cell.
        int index = -1;

        Rectangle clientArea = getClientArea();

        int half = clientArea.height / 2;

        // A height below 2 makes half zero, which skips the loop and reports no cell.
        for (int x = clientArea.height; (half > 0) && (x <= clientArea.width); x = x + half) {
            index++;

            if ((x1 >= x) && (x1 <= x + half) && (y1 >= 0) && (y1 <= half)) {
                return index;
            }

            index++;

            if ((x1 >= x) && (x1 <= x + half) && (y1 >= (clientArea.height - half)) && (y1 <= clientArea.height)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Rebuilds the off-screen image from the current client area, colors and palette; it must run
     * after any state change and before the next paint, or the widget shows stale content.
     */
    private void reset() {

        Rectangle clientArea = getClientArea();

        content.resize(clientArea.width, clientArea.height);

        content.getGC().setBackground(ColorPicker.COLOR_WHITE);
        content.getGC().setClipping(clientArea);
        content.getGC().fillRectangle(clientArea);

        content.getGC().setForeground(ColorPicker.COLOR_BACKGROUND);

        // Diagonal lines two pixels apart in the widget background color form a hatch behind
        // everything, which stays visible in empty palette cells.
        for (int x = -clientArea.height; x <= clientArea.width; x = x + 2) {
            content.getGC().drawLine(x, 0, x + clientArea.height, clientArea.height);
        }

        int half = clientArea.height / 2;

        // The preview square is as wide as the widget is high, which is why palette columns start
        // at x equal to the height.
        drawButtonDown(content.getGC(), 0, 0, clientArea.height, clientArea.height);

        content.getGC().setBackground(background);
        // The background swatch sits at the lower right of the preview: with a height of 40, half
        // is 20 and it spans 16 to 36 on both axes.
        content.getGC().fillRectangle(clientArea.height - 4 - half, clientArea.height - 4 - half, half, half);
        SwtUtils.drawButtonUp(content.getGC(), clientArea.height - 4 - half, clientArea.height - 4 - half, half, half);

        // The foreground swatch is drawn last at (4, 4), so where it overlaps the background
        // swatch (16 to 24 in the height-40 example) it stays on top.
        content.getGC().setBackground(foreground);
        content.getGC().fillRectangle(4, 4, half, half);
        SwtUtils.drawButtonUp(content.getGC(), 4, 4, half, half);

        int index = -1;

        // Uses the same column stepping and index order as locate, so the cell drawn for index n
        // is the one locate reports as n: even indices on the top row, odd on the bottom.
        for (int x = clientArea.height; (half > 0) && (x <= clientArea.width); x = x + half) {
            index++;
            if (palette.get(index) != null) {
                content.getGC().setBackground(palette.get(index));
                content.getGC().fillRectangle(x, 0, half, half);
            }
            drawButtonDown(content.getGC(), x, 0, half, half);

            index++;
            if (palette.get(index) != null) {
                content.getGC().setBackground(palette.get(index));
                content.getGC().fillRectangle(x, clientArea.height - half, half, half);
            }
            drawButtonDown(content.getGC(), x, clientArea.height - half, half, half);
        }
    }

}
