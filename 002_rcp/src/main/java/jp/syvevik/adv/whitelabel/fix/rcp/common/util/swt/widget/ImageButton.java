/*
 * Acts as a button by showing one of three images for the normal, hover and pressed looks. The
 * mouse track and mouse listeners switch currentImage and request a repaint. The paint listener
 * then draws that image at the top left corner. The widget holds the images but never disposes
 * them, so the caller keeps ownership.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageButton extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageButton.class);

    private GC gc;

    // [0] normal, [1] hover, [2] pressed
    private Image images[];
    private Image currentImage;

    /**
     * images must hold at least three entries: index 0 is shown at once, and indices 1 and 2 are
     * read on the first hover and press.
     */
    public ImageButton(Composite parent, Image images[]) {
        super(parent, SWT.NONE);

        this.images = images;
        currentImage = this.images[0];

        initGUI();
    }

    private void initGUI() {
        try {
            preInitGUI();

            setLayout(null);

            layout();

            postInitGUI();
        } catch (Exception e) {
            ImageButton.LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {

    }

    private void postInitGUI() {
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                // The event's GC is stored so onPaint can draw with it; it is only valid during
                // this paint event.
                gc = e.gc;
                onPaint();
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {

            @Override
            public void mouseEnter(MouseEvent e) {
                currentImage = images[1];
                redraw();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                currentImage = images[0];
                redraw();
            }
        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                currentImage = images[2];
                redraw();
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Releasing shows the hover image rather than the normal one; only mouseExit
                // restores the normal image.
                currentImage = images[1];
                redraw();
            }
        });
    }

    /**
     * Returns the array held by this widget, not a copy.
     */
    public Image[] getImages() {
        return images;
    }

    protected void onPaint() {
        gc.drawImage(currentImage, 0, 0);
    }
}
