/*
 * Draws one side of a spot rate as a clickable price button and reports clicks to listeners. On
 * resize the background image is tiled into contentTemplate. Each paint copies it into content and
 * draws the side label, then the price split into small, large and small pieces colored by
 * direction, then a frame for the mouse state, before putting content on screen. Mouse enter,
 * exit, down and up update mouseStatus and repaint. A left-button release with a price for this
 * side sends a SelectionEvent to every registered listener. Both buffers are released on dispose.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.Direction;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.MouseStatus;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.SpotRate;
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
import org.eclipse.swt.events.MouseTrackAdapter;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spot panel price widget, including Bid or Ask price.
 * 
 */
public class SpotPanelPrice extends Composite {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SpotPanelPrice.class);

	private static Cursor CURSOR_HAND = ResourceManager
			.getCursor(SWT.CURSOR_HAND);
	private static Font TEXT_FONT = ResourceManager.getFont(
			"Times New Roman", 8, SWT.BOLD, false, false);
	private static Font PRICE_FONT_BIG = ResourceManager.getFont(
			"Times New Roman", 25, SWT.BOLD, false, true);
	private static Font PRICE_FONT_SMALL = ResourceManager.getFont(
			"Times New Roman", 15, SWT.BOLD, false, false);

	private static Color COLOR_BLACK = ResourceManager.getColor(0, 0, 0);
	private static Color COLOR_WHITE = ResourceManager
			.getColor(255, 255, 255);
	private static Color COLOR_RED = ResourceManager.getColor(255, 0, 51);
	private static Color COLOR_GREEN = ResourceManager
			.getColor(51, 153, 102);

	private static Image IMAGE_BACKGROUND = ResourceManager
			.getImage("spot_panel_price.png");

	/**
	 * Graphics context of the paint event in progress, set just before onPaint and only valid
	 * during that paint.
	 */
	private GC gc;

	/**
	 * content is redrawn on every paint, while contentTemplate holds only the tiled background and
	 * changes only on resize.
	 */
	private BufferImage content;
	private BufferImage contentTemplate;

	private final TradingSide side;
	private SpotRate spotRate;
	/**
	 * A flag of this class only; while it is false the mouse handlers ignore events, but refresh
	 * and painting go on.
	 */
	private boolean enabled = true;
	/**
	 * Null until the first mouse event; null and EXIT both draw no frame.
	 */
	private MouseStatus mouseStatus;

	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	/**
	 * Constructs spot panel price.
	 * 
	 * @param parent
	 *            widget
	 * @param style
	 *            style
	 * @param side
	 *            buy or sell
	 */
	public SpotPanelPrice(final Composite parent, final int style,
			final TradingSide side) {
		super(parent, SWT.NONE);

		this.side = side;

		initGUI();
	}

	private void initGUI() {
		try {

			preInitGUI();

			setLayout(null);
			setCursor(CURSOR_HAND);
			// Default size until the parent sets bounds; the resize that follows rebuilds the
			// buffers.
			setSize(100, 40);
			layout();
			postInitGUI();

		} catch (final Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	private void preInitGUI() {
	}

	private void postInitGUI() {

		// 1x1 placeholders that onResize sizes to the client area; they must exist before that
		// call.
		content = new BufferImage(getDisplay(), 1, 1);
		contentTemplate = new BufferImage(getDisplay(), 1, 1);

		onResize();

		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				content.dispose();
				contentTemplate.dispose();
			}
		});

		addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				gc = e.gc;
				onPaint();
			}
		});

		addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(final ControlEvent e) {
				onResize();
			}
		});

		addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(final MouseEvent e) {
				if (!isEnabled()) {
					return;
				}

				mouseStatus = MouseStatus.ENTER;
				redraw();
			}

			@Override
			public void mouseExit(final MouseEvent e) {
				if (!isEnabled()) {
					return;
				}

				mouseStatus = MouseStatus.EXIT;
				redraw();
			}
		});
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(final MouseEvent e) {
				if (!isEnabled()) {
					return;
				}

				// Only button 1 changes state or fires selection.
				if (e.button != 1)
					return;

				mouseStatus = MouseStatus.UP;
				redraw();

				// No event fires without a price for this side, so a click on a blank face does
				// nothing. The event is built by SwtUtils.toSelectionEvent from the mouse event,
				// this widget and the current rate.
				if (isPriceAvailable(spotRate)) {
					final SelectionEvent event = SwtUtils.toSelectionEvent(e,
							SpotPanelPrice.this, spotRate);
					for (final SelectionListener listener : selectionListeners) {
						listener.widgetSelected(event);
					}
				}
			}

			@Override
			public void mouseDown(final MouseEvent e) {
				if (!isEnabled()) {
					return;
				}

				if (e.button != 1)
					return;

				mouseStatus = MouseStatus.DOWN;
				redraw();
			}
		});
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Does not call the superclass, so the widget's own enabled state and its cursor are
	 * unchanged.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Gets buy or sell.
	 * 
	 * @return buy or sell
	 */
	public TradingSide getSide() {
		return side;
	}

	/**
	 * Refreshes spot price.
	 * 
	 * @param spotRate
	 *            spot price
	 */
	public void refresh(final SpotRate spotRate) {
		// A null rate leaves only the background on the next paint.
		this.spotRate = spotRate;
		redraw();
	}

	/**
	 * Gets selection listeners, list type, modifying value in it will not affect
	 * the listener in this widget.
	 * 
	 * @return selection listeners
	 */
	public List<SelectionListener> getSelectionListeners() {
		// Returns a copy, so changing it does not affect the listeners notified here.
		return new ArrayList<SelectionListener>(selectionListeners);
	}

	/**
	 * Adds selection listener.
	 * 
	 * @param listener
	 *            selection listener
	 * @return <tt>true</tt> (as specified by {@link java.util.Collection#add})
	 */
	public boolean addSelectionListener(final SelectionListener listener) {
		return selectionListeners.add(listener);
	}

	/**
	 * Removes selection listener.
	 * 
	 * @param listener
	 *            selection listener
	 * @return <tt>true</tt> if this list contained the specified element
	 */
	public boolean removeSelectionListener(final SelectionListener listener) {
		return selectionListeners.remove(listener);
	}

	/**
	 * Method for resize event.
	 */
	protected void onResize() {
		resetContent();
	}

	/**
	 * Method for paint event.
	 */
	protected void onPaint() {
		drawContent();
		gc.drawImage(content.getImage(), 0, 0);
	}

	private boolean isPriceAvailable(final SpotRate spotRate) {
		if (spotRate == null)
			return false;

		// The BUY side shows the ask price, the SELL side the bid price.
		BigDecimal price = side == TradingSide.BUY ? spotRate.getAskPrice()
				: spotRate.getBidPrice();

		return price != null;
	}

	private void resetContent() {

		final Rectangle clientArea = getClientArea();
		// Both buffers match the client area, so the template copy in drawContent covers the whole
		// face.
		content.resize(clientArea.width, clientArea.height);
		contentTemplate.resize(clientArea.width, clientArea.height);

		// tile the background image across the width
		for (int x = 0; x < contentTemplate.getSize().x; x += IMAGE_BACKGROUND
				.getBounds().width) {
			contentTemplate.getGC().drawImage(IMAGE_BACKGROUND, x, 0);
		}
	}

	private void drawContent() {

		// Starting from the clean background each paint keeps earlier text and frames from showing
		// through.
		content.getGC().drawImage(contentTemplate.getImage(), 0, 0);

		// The field is read once so the availability check and the drawing use the same rate
		// object.
		final SpotRate spotRate = this.spotRate;
		if (!isPriceAvailable(spotRate)) {
			return;
		}

		final boolean isMouseDown = mouseStatus == MouseStatus.DOWN;
		// While pressed, the label and the price shift right and down to look pushed in.
		int x = isMouseDown ? 4 : 3;
		int y = isMouseDown ? 4 : 2;

		content.getGC().setFont(TEXT_FONT);
		content.getGC().setForeground(COLOR_WHITE);
		content.getGC().drawString(side == TradingSide.BUY ? "Ask" : "Bid", x,
				y, true);

		BigDecimal price = side == TradingSide.BUY ? spotRate.getAskPrice()
				: spotRate.getBidPrice();
		Direction direction = side == TradingSide.BUY ? spotRate
				.getAskDirection() : spotRate.getBidDirection();

		// A rising price draws red, a falling one green, and any other direction black.
		if (direction == Direction.UP) {
			content.getGC().setForeground(COLOR_RED);
		} else if (direction == Direction.DOWN) {
			content.getGC().setForeground(COLOR_GREEN);
		} else {
			content.getGC().setForeground(COLOR_BLACK);
		}

		// The price string is split as the leading digits, the next two characters and the last
		// one: 101.235 gives "101.", "23" and "5". A plain string shorter than three characters
		// would make substring throw.
		String[] parts = split(price);

		Point extent1 = SwtUtils.getStringExtent(content.getGC(),
				PRICE_FONT_SMALL, parts[0]);
		Point extent2 = SwtUtils.getStringExtent(content.getGC(),
				PRICE_FONT_BIG, parts[1]);
		Point extent3 = SwtUtils.getStringExtent(content.getGC(),
				PRICE_FONT_SMALL, parts[2]);

		// Centers the three pieces together; a width of 100 with pieces 30, 40 and 10 wide gives x
		// = 10.
		x = (content.getSize().x - extent1.x - extent2.x - extent3.x) / 2
				+ (isMouseDown ? 2 : 0);
		y = 12 + (isMouseDown ? 2 : 0);

		content.getGC().setFont(PRICE_FONT_SMALL);
		content.getGC().drawString(parts[0], x, y, true);
		content.getGC().setFont(PRICE_FONT_BIG);
		// The large piece is raised by the height difference, so its bottom edge lines up with the
		// bottoms of the small pieces.
		content.getGC().drawString(parts[1], x + extent1.x,
				y - (extent2.y - extent1.y), true);
		content.getGC().setFont(PRICE_FONT_SMALL);
		content.getGC().drawString(parts[2], x + extent1.x + extent2.x, y, true);

		// UP and ENTER both draw the raised frame and DOWN draws the pressed one.
		if (mouseStatus == MouseStatus.UP) {
			SwtUtils.drawButtonUp(content.getGC(), 0, 0, content.getSize().x,
					content.getSize().y);
		} else if (mouseStatus == MouseStatus.DOWN) {
			SwtUtils.drawButtonDown(content.getGC(), 0, 0,
					content.getSize().x, content.getSize().y);
		} else if (mouseStatus == MouseStatus.ENTER) {
			SwtUtils.drawButtonUp(content.getGC(), 0, 0, content.getSize().x,
					content.getSize().y);
		}
	}

	private String[] split(final BigDecimal price) {
		String parts = price.toPlainString();
		String part1 = parts.substring(0, parts.length() - 3);
		String part2 = parts.substring(parts.length() - 3, parts.length() - 1);
		String part3 = parts.substring(parts.length() - 1);
		return new String[] { part1, part2, part3 };
	}

}
