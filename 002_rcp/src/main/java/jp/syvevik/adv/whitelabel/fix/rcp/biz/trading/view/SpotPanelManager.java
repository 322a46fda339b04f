/*
 * Lays out spot panels in a grid of 100-pixel rows under a tiled title strip, and scrolls that
 * grid by whole rows. A resize recomputes the column count, gap and width, redraws the title
 * buffer and repositions every panel. The up and down buttons, the mouse wheel and activation all
 * change currentContentOffset and then reposition panels through resetContent. New panels forward
 * their selection events to the controller as trading requests, and refresh feeds each panel the
 * rate the controller's model returns for its currency pair. The controller is registered as a
 * socket message processor once the widgets exist, and is unregistered and disposed with this
 * composite.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.TradingRequest;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.SpotPanelManagerController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.SpotPanelManagerModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.SpotRate;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic.BufferImage;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ImageButton;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spot panel manager.
 * 
 */
public class SpotPanelManager extends Composite {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SpotPanelManager.class);

	private static Image IMAGE_TITLE = ResourceManager
			.getImage("market_indicator_title.png");
	private static Image IMAGE_ARROW_UP = ResourceManager
			.getImage("arrow_up.png");
	private static Image IMAGE_ARROW_UP_HOVER = ResourceManager
			.getImage("arrow_up_hover.png");
	private static Image IMAGE_ARROW_UP_CLICK = ResourceManager
			.getImage("arrow_up_click.png");
	private static Image IMAGE_ARROW_DOWN = ResourceManager
			.getImage("arrow_down.png");
	private static Image IMAGE_ARROW_DOWN_HOVER = ResourceManager
			.getImage("arrow_down_hover.png");
	private static Image IMAGE_ARROW_DOWN_CLICK = ResourceManager
			.getImage("arrow_down_click.png");

	/**
	 * Graphics context of the paint event in progress, set by the paint listener just before
	 * onPaint; it is only valid during that paint.
	 */
	private GC gc;

	/**
	 * Upper bound in pixels for the space between columns; a new value is used only at the next
	 * onResize.
	 */
	private int maxColumnGap = 5;

	/**
	 * Always at least 1 after onResize, so the index division and modulo below never divide by
	 * zero.
	 */
	private int columnCount;

	private float columnGap;

	private float columnWidth;

	private ImageButton btnUp;

	private ImageButton btnDown;

	private BufferImage titleTemplate;

	private final List<SpotPanel> spotPanels = new ArrayList<SpotPanel>();

	/**
	 * Number of whole rows scrolled off the top; reset to 0 whenever the panel list becomes empty.
	 */
	private int currentContentOffset;

	private SpotPanelManagerController controller;

	/**
	 * Constructs spot panel manager.
	 * 
	 * @param parent
	 *            widget
	 * @param style
	 *            style
	 */
	public SpotPanelManager(final Composite parent, final int style) {
		super(parent, style);
		initGUI();
	}

	private void initGUI() {
		try {

			preInitGUI();

			// With no layout, every child is placed by explicit setBounds calls in resetContent
			// and onResize.
			setLayout(null);
			btnUp = new ImageButton(this, new Image[] { IMAGE_ARROW_UP,
					IMAGE_ARROW_UP_HOVER, IMAGE_ARROW_UP_CLICK });
			btnDown = new ImageButton(this, new Image[] { IMAGE_ARROW_DOWN,
					IMAGE_ARROW_DOWN_HOVER, IMAGE_ARROW_DOWN_CLICK });

			layout();
			postInitGUI();

		} catch (final Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	private void preInitGUI() {
	}

	private void postInitGUI() {

		controller = new SpotPanelManagerController();
		controller.setView(this);

		ApplicationContext.addSocketMessageProcessor(controller);
		// A 1x1 placeholder that resetTitle resizes; it and both buttons must exist before
		// onResize below, which uses them.
		titleTemplate = new BufferImage(getDisplay(), 1, 1);
		onResize();

		addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent e) {
				ApplicationContext.removeSocketMessageProcessor(controller);
				controller.dispose();
				titleTemplate.dispose();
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

		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(final MouseEvent e) {
				if (e.count > 0 && currentContentOffset > 0) {
					currentContentOffset--;
					// Moves the panels, as the arrow buttons do.
					resetContent();
				} else if (e.count < 0
						&& currentContentOffset < getMaxContentOffset()) {
					currentContentOffset++;
					resetContent();
				}
			}
		});

		btnUp.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(final MouseEvent e) {
				if (currentContentOffset > 0) {
					currentContentOffset--;
					resetContent();
				}
			}
		});

		btnDown.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(final MouseEvent e) {
				if (currentContentOffset < getMaxContentOffset()) {
					currentContentOffset++;
					resetContent();
				}
			}
		});
	}

	/**
	 * Gets max gap.
	 * 
	 * @return max gap
	 */
	public int getMaxGap() {
		return maxColumnGap;
	}

	/**
	 * Sets max gap.
	 * 
	 * @param maxGap
	 *            max gap
	 */
	public void setMaxGap(final int maxGap) {
		this.maxColumnGap = maxGap;
	}

	/**
	 * Clears all spot panels.
	 */
	public void clear() {
		// Each panel is removed from the list before it is disposed; resetContent then finds the
		// list empty and resets the offset to 0.
		for (final Iterator<SpotPanel> iter = spotPanels.iterator(); iter
				.hasNext();) {
			final SpotPanel spotPanel = iter.next();
			iter.remove();
			spotPanel.dispose();
		}
		resetContent();
	}

	/**
	 * Refreshes.
	 */
	public void refresh() {

		final SpotPanelManagerModel model = controller.getModel();
		for (final SpotPanel sp : spotPanels) {
			final CurrencyPair currencyPair = sp.getCurrencyPair();
			final SpotRate spotRate = model.getAndResetSpotRate(currencyPair);
			// The rate comes from the model's getAndResetSpotRate for the pair and is handed to
			// the panel unchanged.
			sp.refresh(spotRate);
		}

	}

	/**
	 * Opens spot panel.
	 * 
	 * @param currencyPair
	 *            currency pair
	 */
	public void openSpotPanel(final CurrencyPair currencyPair) {
		SpotPanel toActivate = null;

		// Linear search by currency pair; because an open pair is only activated again, the list
		// holds at most one panel per pair.
		for (int i = 0, size = spotPanels.size(); i < size; i++) {
			final SpotPanel sp = spotPanels.get(i);
			if (sp.getCurrencyPair().equals(currencyPair)) {
				toActivate = sp;
				break;
			}
		}

		if (toActivate != null) {
			activateSpotPanel(toActivate, true);
		} else {

			// A new panel goes to the end of the list, so only its own slot needs positioning;
			// earlier panels keep their places.
			final SpotPanel spotPanel = new SpotPanel(this, SWT.NONE,
					currencyPair);
			spotPanel.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {
					try {
						// The event data is cast to a TradingRequest; a failed cast or trade is
						// logged and shown in an error dialog instead of being thrown on.
						controller.trade((TradingRequest) e.data);
					} catch (final Exception ex) {
						LOGGER.error(new StringBuilder(
								"failed to trade, request: ").append(e.data)
								.toString(), ex);
						MessageDialog.openError(getShell(), "Error",
								new StringBuilder(
										"failed to trade, detail: ").append(
										ex.getMessage()).toString());
					}
				}
			});

			spotPanels.add(spotPanel);
			resetContent(spotPanels.size() - 1);
			activateSpotPanel(spotPanel, true);
		}
	}

	/**
	 * Closes spot panel.
	 * 
	 * @param spotPanel
	 *            spot panel
	 */
	public void closeSpotPanel(final SpotPanel spotPanel) {
		final int index = spotPanels.indexOf(spotPanel);
		if (index < 0)
			return;

		spotPanels.remove(index);
		spotPanel.dispose();

		resetContent();

		// Focus moves to the panel that slid into the closed index, or to the new last panel if
		// the last was closed; with 3 panels, closing index 2 activates index 1. An emptied list
		// activates nothing.
		if (index < spotPanels.size())
			activateSpotPanel(spotPanels.get(index), true);
		else if (index > 0) // last
			activateSpotPanel(spotPanels.get(index - 1), true);
	}

	/**
	 * Activates spot panel.
	 * 
	 * @param spotPanel
	 *            spot panel
	 * @param scrollToVisible
	 *            whether to scroll to visible
	 */
	public void activateSpotPanel(final SpotPanel spotPanel,
			final boolean scrollToVisible) {
		final int index = spotPanels.indexOf(spotPanel);
		if (index < 0)
			return;

		// scroll to visible and reset layout
		if (scrollToVisible) {
			final Rectangle clientArea = getClientArea();
			final Rectangle titleImageBounds = IMAGE_TITLE.getBounds();

			// Rows that fit entirely below the title; a height of 350 with a 20-pixel title gives
			// 3.
			final int fullVisibleRows = (clientArea.height - titleImageBounds.height)
					/ 100;
			final int row = index / columnCount;
			// Scrolls up so the panel's row is the first one shown, or down so it is the last
			// fully visible row. With 3 visible rows, offset 0 and row 5, the offset becomes 3,
			// showing rows 3 to 5.
			if (row < currentContentOffset) {
				currentContentOffset = row;
				resetContent();
			} else if (row + 1 > currentContentOffset + fullVisibleRows) {
				currentContentOffset = row + 1 - fullVisibleRows;
				resetContent();
			}
		}

		// Leaves exactly one panel selected and touches only panels whose state must change.
		for (int i = 0, size = spotPanels.size(); i < size; i++) {
			final SpotPanel sp = spotPanels.get(i);
			if (i != index && sp.isSelected()) {
				sp.setSelected(false);
			}
			if (i == index && !sp.isSelected()) {
				sp.setSelected(true);
			}
		}
	}

	/**
	 * Method for paint event.
	 */
	protected void onPaint() {

		final Rectangle clientArea = getClientArea();

		final Point titleSize = titleTemplate.getSize();
		// Clipping to the title size keeps the buffer copy inside the strip; the client-area clip
		// is restored before the frame is drawn.
		gc.setClipping(0, 0, titleSize.x, titleSize.y);
		gc.drawImage(titleTemplate.getImage(), 0, 0);
		gc.setClipping(clientArea);

		SwtUtils.drawButtonUp(gc, 0, 0, titleSize.x, titleSize.y);
	}

	/**
	 * Method for resize event.
	 */
	protected void onResize() {
		final Rectangle clientArea = getClientArea();

		// reset column count, column gap and column width
		columnCount = clientArea.width / 200;
		// A client area narrower than 200 pixels still gets one column.
		if (columnCount == 0)
			columnCount = 1;

		// The pixels left over after whole 200-pixel columns pay for the gaps. If full gaps do not
		// fit, the gap shrinks and the width stays 200. Width 1010 with maxColumnGap 5: 5 columns,
		// remainder 10, 20 > 10, so gap 10/4 = 2. Otherwise the rest widens the columns: width
		// 1100 gives gap 5 and width 200 + 80/5 = 216. With one column the test is 0 > remainder,
		// so it never divides by zero.
		final int reminder = clientArea.width % 200;
		if ((columnCount - 1) * maxColumnGap > reminder) {
			columnGap = reminder / (columnCount - 1);
			columnWidth = 200;
		} else {
			columnGap = maxColumnGap;
			columnWidth = 200 + (reminder - (columnCount - 1)
					* maxColumnGap)
					/ columnCount;
		}

		resetTitle();
		resetContent();

		// Two 15x15 buttons sit side by side, 3 pixels from the top at the right edge.
		btnUp.setBounds(clientArea.width - 36, 3, 15, 15);
		btnDown.setBounds(clientArea.width - 18, 3, 15, 15);
	}

	private void resetTitle() {
		// The title spans exactly the columns and the gaps between them.
		final int width = (int) (columnCount * columnWidth + (columnCount - 1)
				* columnGap);
		final int height = IMAGE_TITLE.getBounds().height;
		titleTemplate.resize(width, height);
		// The title image is tiled at a fixed 60-pixel step across the buffer width.
		for (int x = 0; x < titleTemplate.getSize().x; x += 60) {
			titleTemplate.getGC().drawImage(IMAGE_TITLE, x, 0);
		}
	}

	private void resetContent() {

		if (spotPanels.isEmpty()) {
			currentContentOffset = 0;
			return;
		}

		for (int i = 0, size = spotPanels.size(); i < size; i++) {
			resetContent(i);
		}
	}

	private void resetContent(final int index) {

		// Panels fill rows left to right; with 3 columns, index 7 is row 2, column 1.
		final int row = index / columnCount;
		final int column = index % columnCount;

		final int x = (int) (column * (columnGap + columnWidth));
		final int y = (row - currentContentOffset) * 100
				+ IMAGE_TITLE.getBounds().height;

		// Rows scrolled above the top get a negative y and are hidden. Rows below the client area
		// are still positioned rather than hidden.
		if (y < 0) {
			spotPanels.get(index).setVisible(false);
		} else {
			spotPanels.get(index).setVisible(true);
			spotPanels.get(index).setBounds(x, y, (int) columnWidth, 100);
		}

	}

	/**
	 * Gets max content offset (row).
	 * 
	 * @return max content offset (row)
	 */
	private int getMaxContentOffset() {
		final Rectangle clientArea = getClientArea();
		final Rectangle titleImageBounds = IMAGE_TITLE.getBounds();

		final int fullVisibleRows = (clientArea.height
				- titleImageBounds.height)
				/ 100;
		// This is a rounded-up division: 7 panels in 3 columns give 3 rows, and with 2 visible
		// rows the maximum offset is 1.
		final int row = spotPanels.size() / columnCount;
		final int column = spotPanels.size() % columnCount;
		final int allRows = row + (column > 0 ? 1 : 0);

		return allRows - fullVisibleRows;
	}
}
