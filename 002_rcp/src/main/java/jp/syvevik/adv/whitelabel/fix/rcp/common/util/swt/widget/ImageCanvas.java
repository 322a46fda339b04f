/*
 * Paints one image centered in its client area, or fills the area when there is no image. setImage
 * swaps the image and asks for a repaint, and the paint listener hands the event's GC to onPaint.
 * The widget never disposes the image, leaving that to the caller.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCanvas extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageButton.class);

    private GC gc;

    private Image image;

    public ImageCanvas(Composite parent, Image image) {
        super(parent, SWT.NONE);

        this.image = image;

        initGUI();
    }

    private void initGUI() {
        try {
            preInitGUI();

            setLayout(null);

            layout();

            postInitGUI();
        } catch (Exception e) {
            ImageCanvas.LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {

    }

    private void postInitGUI() {
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                gc = e.gc;
                onPaint();
            }
        });
    }

    public Image getImage() {
        return image;
    }

    /**
     * null is allowed; the next paint then fills the client area instead.
     */
    public void setImage(Image image) {
        this.image = image;

        redraw();
    }

    protected void onPaint() {
        Rectangle clientArea = getClientArea();

        if (image != null) {
            // Center the image in the client area.
            Rectangle bounds = image.getBounds();
            // Example: a 100 by 50 area and a 60 by 30 image give an origin of (20, 10). An image
            // larger than the area gets a negative origin and is clipped on both sides.
            gc.drawImage(image, (clientArea.width - bounds.width) / 2, (clientArea.height - bounds.height) / 2);

        } else {
            // Fills with the paint GC's current background color, covering whatever was drawn
            // before the image was cleared.
            gc.fillRectangle(clientArea);
        }
    }
}
