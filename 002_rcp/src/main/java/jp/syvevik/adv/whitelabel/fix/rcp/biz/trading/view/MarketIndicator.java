/*
 * Shows a scrolling market-rate panel: a fixed header, then one row per currency pair from the
 * controller's model, with bid, ask and rate time colored by direction. Drawing is
 * double-buffered. A resize rebuilds a title buffer and a row template of backgrounds and pair
 * names. Each paint copies the template into the content buffer, draws the latest rates over it
 * and draws that buffer below the header, shifted by the scroll offset. The mouse wheel and two
 * arrow buttons move that offset, and a left click on a row passes its pair to the registered
 * selection listeners.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.MarketIndicatorController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.MarketIndicatorModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.Direction;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.SpotRate;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic.BufferImage;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ImageButton;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketIndicator extends Composite {

    private static final Logger LOGGER = LoggerFactory.getLogger(MarketIndicator.class);

    /**
     * These drawing resources are static and come from ResourceManager; the dispose listener below
     * does not release them.
     */
    private static Font TEXT_FONT_BOLD = ResourceManager.getFont("Courier", 8, SWT.BOLD);
    private static Cursor CURSOR_HAND = ResourceManager.getCursor(SWT.CURSOR_HAND);
    private static Cursor CURSOR_ARROW = ResourceManager.getCursor(SWT.CURSOR_ARROW);
    private static Color COLOR_RED = ResourceManager.getColor(0xFF, 0x00, 0x33);
    private static Color COLOR_GREEN = ResourceManager.getColor(0x33, 0x99, 0x66);
    private static Color COLOR_WHITE = ResourceManager.getColor(0xFF, 0xFF, 0xFF);
    private static Color COLOR_BLACK = ResourceManager.getColor(0x00, 0x00, 0x00);
    private static Image IMAGE_UP = ResourceManager.getImage("up.png");
    private static Image IMAGE_DOWN = ResourceManager.getImage("down.png");
    private static Image IMAGE_TITLE = ResourceManager.getImage("market_indicator_title.png");
    private static Image IMAGE_CONTENT = ResourceManager.getImage("market_indicator_item.png");
    private static Image IMAGE_ARROW_UP = ResourceManager.getImage("arrow_up.png");
    private static Image IMAGE_ARROW_UP_HOVER = ResourceManager.getImage("arrow_up_hover.png");
    private static Image IMAGE_ARROW_UP_CLICK = ResourceManager.getImage("arrow_up_click.png");
    private static Image IMAGE_ARROW_DOWN = ResourceManager.getImage("arrow_down.png");
    private static Image IMAGE_ARROW_DOWN_HOVER = ResourceManager.getImage("arrow_down_hover.png");
    private static Image IMAGE_ARROW_DOWN_CLICK = ResourceManager.getImage("arrow_down_click.png");

    /**
     * Set from the paint event just before onPaint, so onPaint and drawContent may use it only
     * inside a paint callback.
     */
    private GC gc;
    private Text txtInvisible;
    private ImageButton btnUp;
    private ImageButton btnDown;
    /**
     * Per-paint buffer holding the row template plus the current rates, drawn under the header and
     * shifted by the scroll offset.
     */
    private BufferImage content;
    /**
     * Header buffer with the title image and column labels, rebuilt only on resize.
     */
    private BufferImage titleTemplate;
    /**
     * Row backgrounds and pair names, rebuilt on resize and copied into the content buffer at the
     * start of each paint so the previous rates are overwritten.
     */
    private BufferImage contentTemplate;
    /**
     * Number of rows scrolled past the top. The wheel and button handlers keep it between 0 and
     * getMaxContentOffset, and every resize sets it back to 0.
     */
    private int currentContentOffset;
    private MarketIndicatorController controller;
    /**
     * Notified in insertion order when the primary button is released over a pair row.
     */
    private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    public MarketIndicator(Composite parent, int style) {
        super(parent, style);
        initGUI();
    }

    private void initGUI() {
        // An exception during construction is only logged, so the widget can be left without a
        // controller or listeners.
        try {
            preInitGUI();
            // With a null layout, children keep the absolute bounds set here and in onResize.
            this.setLayout(null);
            this.setCursor(CURSOR_HAND);

            /* hidden text field that takes focus to receive mouse wheel events */
            txtInvisible = new Text(this, SWT.READ_ONLY);
            txtInvisible.setTextLimit(1);
            // At -1,-1 with zero size the field is invisible but can still hold focus, which lets
            // its wheel listener receive scroll events.
            txtInvisible.setBounds(-1, -1, 0, 0);

            // Each arrow button is given three images.
            btnUp = new ImageButton(this, new Image[] {
                IMAGE_ARROW_UP, IMAGE_ARROW_UP_HOVER, IMAGE_ARROW_UP_CLICK
            });
            btnDown = new ImageButton(this, new Image[] {
                IMAGE_ARROW_DOWN, IMAGE_ARROW_DOWN_HOVER, IMAGE_ARROW_DOWN_CLICK
            });

            this.layout();
            postInitGUI();
        } catch (Exception e) {
            LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {
    }

    private void postInitGUI() {
        // The controller must exist before onResize below, because resetContent reads the currency
        // pairs from its model.
        this.controller = new MarketIndicatorController();
        this.controller.setView(this);
        // Registers the controller for socket messages; the dispose listener removes it again.
        ApplicationContext.addSocketMessageProcessor(controller);

        // The buffers and controller registration are released in the dispose listener below.
        content = new BufferImage(getDisplay(), 1, 1);
        titleTemplate = new BufferImage(getDisplay(), 1, 1);
        contentTemplate = new BufferImage(getDisplay(), 1, 1);
        // Builds the title and row templates and places the arrow buttons; later resizes repeat
        // this through the control listener.
        onResize();

        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                ApplicationContext.removeSocketMessageProcessor(controller);
                controller.dispose();
                content.dispose();
                titleTemplate.dispose();
                contentTemplate.dispose();
            }
        });

        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent e) {
                // Caches the GC that belongs to this paint event for onPaint.
                gc = e.gc;
                onPaint();
            }
        });

        addControlListener(new ControlAdapter() {

            public void controlResized(ControlEvent e) {
                onResize();
            }
        });

        addMouseMoveListener(new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent e) {
                // The cursor is an arrow over the header and a hand over the rows, matching the
                // rule that only clicks below the header select a pair.
                Rectangle titleImageBounds = IMAGE_TITLE.getBounds();

                if (e.y > titleImageBounds.height) {
                    // The identity checks avoid setting the cursor on every mouse move.
                    if (getCursor() == CURSOR_ARROW) {
                        setCursor(CURSOR_HAND);
                    }
                } else {
                    if (getCursor() == CURSOR_HAND) {
                        setCursor(CURSOR_ARROW);
                    }
                }
            }
        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                // Only the primary button selects a pair.
                if (e.button != 1) {
                    return;
                }

                Rectangle titleImageBounds = IMAGE_TITLE.getBounds();

                // A y equal to the title height still counts as header. With a 20 px title and 20
                // px rows, y=20 is ignored and y=21 maps to row (21-20)/20 = 0 plus the scroll
                // offset.
                if (e.y > titleImageBounds.height) {
                    CurrencyPair currencyPair = getSelectedCurrencyPair(e.y);

                    // Clicks on padding rows below the last pair select nothing.
                    if (currencyPair == null) {
                        return;
                    }

                    // The event carries the chosen pair, and every listener receives the same
                    // event object.
                    SelectionEvent event = SwtUtils.toSelectionEvent(e, MarketIndicator.this, currencyPair);

                    for (SelectionListener listener : selectionListeners) {
                        listener.widgetSelected(event);
                    }
                }
            }
        });

        addMouseTrackListener(new MouseTrackAdapter() {

            public void mouseEnter(MouseEvent e) {
                // Focus moves to the hidden field on entry so that wheel events reach its
                // listener.
                txtInvisible.setFocus();
            }
        });

        txtInvisible.addMouseWheelListener(new MouseWheelListener() {

            public void mouseScrolled(MouseEvent e) {
                // A positive count scrolls up one row and a negative count scrolls down one row.
                // Each event moves exactly one row, whatever the size of the count, and the bounds
                // keep the offset within 0..getMaxContentOffset.
                if (e.count > 0 && currentContentOffset > 0) {
                    currentContentOffset--;
                    redraw();
                }
                else if (e.count < 0 && currentContentOffset < getMaxContentOffset()) {
                    currentContentOffset++;
                    redraw();
                }
            }

        });

        btnUp.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                // Steps up one row with the same lower bound as the wheel.
                if (currentContentOffset > 0) {
                    currentContentOffset--;
                    redraw();
                }
            }

        });

        btnDown.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                // Steps down one row with the same upper bound as the wheel.
                if (currentContentOffset < getMaxContentOffset()) {
                    currentContentOffset++;
                    redraw();
                }
            }

        });
    }

    public void refresh() {
        // Only schedules a repaint; the latest rates are read from the model in drawContent during
        // that paint.
        redraw();
    }

    public List<SelectionListener> getSelectionListeners() {
        // Returns a copy, so a caller can change the returned list without changing the
        // registrations.
        return new ArrayList<SelectionListener>(selectionListeners);
    }

    public boolean addSelectionListener(SelectionListener listener) {
        // ArrayList.add always returns true, so a listener added twice is notified twice.
        return selectionListeners.add(listener);
    }

    public boolean removeSelectionListener(SelectionListener listener) {
        // Removes only the first matching registration.
        return selectionListeners.remove(listener);
    }

    protected void onPaint() {
        Rectangle clientArea = getClientArea();
        Point titleSize = titleTemplate.getSize();
        // Clipping to the title area keeps the header separate from the scrolled content, which is
        // drawn with its own clip below the header.
        gc.setClipping(0, 0, titleSize.x, titleSize.y);
        gc.drawImage(titleTemplate.getImage(), 0, 0);
        // The content buffer must be refreshed before it is drawn to the screen.
        drawContent();
        gc.setClipping(0, titleSize.y, clientArea.width, clientArea.height);
        // Each scrolled row shifts the content up 20 px. With offset 3 the buffer is drawn at
        // titleHeight - 60, and the clip hides the first three rows.
        gc.drawImage(content.getImage(), 0, titleSize.y - currentContentOffset * 20);
        // The clip is reset to the whole client area for the final SwtUtils.drawButtonUp call.
        gc.setClipping(clientArea);
        SwtUtils.drawButtonUp(gc, getClientArea());
    }

    protected void onResize() {
        resetTitle();
        resetContent();
        // The offset returns to the top because the number of visible rows may change with the
        // size.
        currentContentOffset = 0;

        Rectangle clientArea = getClientArea();
        // The buttons are anchored to the top-right corner: the down button sits 18 px from the
        // right edge and the up button 18 px to its left, each 15x15.
        btnUp.setBounds(clientArea.width - 36, 3, 15, 15);
        btnDown.setBounds(clientArea.width - 18, 3, 15, 15);
    }

    private void resetTitle() {
        Rectangle clientArea = getClientArea();
        Rectangle titleImageBounds = IMAGE_TITLE.getBounds();
        // The title buffer is as wide as the client area and as tall as the title image.
        int height = titleImageBounds.height;
        titleTemplate.resize(clientArea.width, height);
        titleTemplate.getGC().drawImage(IMAGE_TITLE, 0, 0);
        titleTemplate.getGC().setFont(TEXT_FONT_BOLD);
        titleTemplate.getGC().setForeground(COLOR_WHITE);
        // The label x positions 5, 80, 175 and 270 line up with the pair name, bid, ask and time
        // columns drawn in resetContent and drawContent.
        titleTemplate.getGC().drawString("Symbol", 5, 5, true);
        titleTemplate.getGC().drawString("Bid", 80, 5, true);
        titleTemplate.getGC().drawString("Ask", 175, 5, true);
        titleTemplate.getGC().drawString("Time", 270, 5, true);
    }

    private void resetContent() {
        Rectangle clientArea = getClientArea();
        Rectangle titleImageBounds = IMAGE_TITLE.getBounds();
        Rectangle contentImageBounds = IMAGE_CONTENT.getBounds();
        MarketIndicatorModel model = controller.getModel();
        int height = contentImageBounds.height * model.getAllCurrencyPairs().size();

        // Example: rows 20 px, title 20 px and client height 200 leave 180 px. With 5 pairs the
        // height of 100 is padded to 180 so row backgrounds fill the panel. With 12 pairs the
        // height of 240 gains 200 % 20 = 0 extra px.
        if (height < clientArea.height - titleImageBounds.height) {
            /* padding content to border */
            height = clientArea.height - titleImageBounds.height;
        } else {
            height += clientArea.height % contentImageBounds.height;
        }

        // Both buffers get the same size, so copying the template covers the whole content buffer.
        content.resize(clientArea.width, height);
        contentTemplate.resize(clientArea.width, height);
        contentTemplate.getGC().setFont(TEXT_FONT_BOLD);
        contentTemplate.getGC().setForeground(COLOR_BLACK);
        int y = 0;
        int i = 0;

        // Draws a row background at every row-height step until the buffer is full, padding rows
        // included. Pair names are written only for indices inside the list, so padding rows stay
        // blank.
        while (true) {
            if (y >= height) {
                break;
            }

            contentTemplate.getGC().drawImage(IMAGE_CONTENT, 0, y);

            if (i < model.getAllCurrencyPairs().size()) {
                CurrencyPair currencyPair = model.getAllCurrencyPairs().get(i);
                contentTemplate.getGC().drawString(currencyPair.toString(), 5, y + 5, true);
            }

            y += contentImageBounds.height;
            i++;
        }
    }

    private void drawContent() {
        content.getGC().setFont(TEXT_FONT_BOLD);
        // Copying the template first erases the rates drawn on the previous paint.
        content.getGC().drawImage(contentTemplate.getImage(), 0, 0);
        // Text starts 3 px into each row, and y then advances by the height of the row image.
        int y = 3;
        MarketIndicatorModel model = controller.getModel();

        for (int i = 0; i < model.getAllCurrencyPairs().size(); i++) {
            // The rate is read through getAndResetSpotRate on every paint and used without a null
            // check, so the model has to return a rate for every listed pair.
            SpotRate spotRate = model.getAndResetSpotRate(model.getAllCurrencyPairs().get(i));

            // A null price leaves the cell blank. UP draws red text with the up icon at x 78, DOWN
            // draws green text with the down icon, and any other direction draws black text with
            // no icon. toPlainString keeps prices out of exponent notation.
            if (spotRate.getBidPrice() != null) {
                if (spotRate.getBidDirection() == Direction.UP) {
                    content.getGC().drawImage(IMAGE_UP, 78, y);
                    content.getGC().setForeground(COLOR_RED);
                    content.getGC().drawString(spotRate.getBidPrice().toPlainString(), 95, y, true);
                } else if (spotRate.getBidDirection() == Direction.DOWN) {
                    content.getGC().drawImage(IMAGE_DOWN, 78, y);
                    content.getGC().setForeground(COLOR_GREEN);
                    content.getGC().drawString(spotRate.getBidPrice().toPlainString(), 95, y, true);
                } else {
                    content.getGC().setForeground(COLOR_BLACK);
                    content.getGC().drawString(spotRate.getBidPrice().toPlainString(), 95, y, true);
                }
            }

            // The ask column follows the same rules as bid, with the icon at x 173 and the text at
            // x 190.
            if (spotRate.getAskPrice() != null) {
                if (spotRate.getAskDirection() == Direction.UP) {
                    content.getGC().drawImage(IMAGE_UP, 173, y);
                    content.getGC().setForeground(COLOR_RED);
                    content.getGC().drawString(spotRate.getAskPrice().toPlainString(), 190, y, true);
                } else if (spotRate.getAskDirection() == Direction.DOWN) {
                    content.getGC().drawImage(IMAGE_DOWN, 173, y);
                    content.getGC().setForeground(COLOR_GREEN);
                    content.getGC().drawString(spotRate.getAskPrice().toPlainString(), 190, y, true);
                } else {
                    content.getGC().setForeground(COLOR_BLACK);
                    content.getGC().drawString(spotRate.getAskPrice().toPlainString(), 190, y, true);
                }
            }

            if (spotRate.getRateTime() != null) {
                content.getGC().setForeground(COLOR_BLACK);
                // The time is formatted as 24-hour clock time with milliseconds.
                content.getGC().drawString(DateTimeUtils.format(spotRate.getRateTime(), "HH:mm:ss.SSS"), 270, y, true);
            }

            y += IMAGE_CONTENT.getBounds().height;
        }
    }

    private int getMaxContentOffset() {
        Rectangle clientArea = getClientArea();
        Rectangle titleImageBounds = IMAGE_TITLE.getBounds();
        Rectangle contentImageBounds = IMAGE_CONTENT.getBounds();
        MarketIndicatorModel model = controller.getModel();
        // Example: client height 200, title 20 and rows 20 give 9 whole visible rows, so 12 pairs
        // allow a maximum offset of 3. With 5 pairs the result is -4, the "offset < max" checks
        // never pass, and scrolling down is disabled.
        int max = (clientArea.height - titleImageBounds.height) / contentImageBounds.height;

        return model.getAllCurrencyPairs().size() - max;
    }

    private CurrencyPair getSelectedCurrencyPair(int y) {
        Rectangle titleImageBounds = IMAGE_TITLE.getBounds();
        Rectangle contentImageBounds = IMAGE_CONTENT.getBounds();
        // Row index under y plus the scroll offset; callers pass only y below the header, so the
        // index is not negative. Example: y=65, title 20, rows 20, offset 1 gives 45/20 = 2, plus
        // 1 = 3.
        int offset = (y - titleImageBounds.height) / contentImageBounds.height + currentContentOffset;
        MarketIndicatorModel model = controller.getModel();

        // Null when the click lands on a padding row past the last pair.
        return offset < model.getAllCurrencyPairs().size() ? model.getAllCurrencyPairs().get(offset) : null;
    }

}
