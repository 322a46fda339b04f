/*
 * Shows one currency pair as an SWT panel with sell and buy price widgets, amount and slippage
 * fields, a lock toggle and a close button. The constructor builds the child widgets, then
 * postInitGUI creates two off-screen buffer images and wires the listeners. Each resize redraws
 * those buffers and lays out the children, and each paint copies the buffers onto the panel. A
 * click on a price is turned into a TradingRequest from the typed fields and the clicked rate,
 * then handed to the listeners added through addSelectionListener. The owning SpotPanelManager
 * handles closing and activation.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.TradingRequest;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.SpotRate;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic.BufferImage;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.listener.DecimalVerifyListener;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ImageButton;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotPanel extends Composite {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpotPanel.class);
	
	/**
	 * Used only as the initial size set in initGUI, before onResize recomputes the child bounds.
	 */
	public static final int MIN_WIDTH = 200;
	public static final int MIN_HEIGHT = 100;
	
	/**
	 * Static, so these fonts, color and images are loaded once when the class loads and shared by
	 * every panel.
	 */
	private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);
	private static Font TEXT_FONT_BOLD = ResourceManager.getFont("Courier", 8, SWT.BOLD);
	private static Color COLOR_BLACK = ResourceManager.getColor(0, 0, 0);
	private static Image IMAGE_LOCK = ResourceManager.getImage("lock.png");
	private static Image IMAGE_UNLOCK = ResourceManager.getImage("unlock.png");
	private static Image IMAGE_CLOSE = ResourceManager.getImage("close.png");
	private static Image IMAGE_CLOSE_HOVER = ResourceManager.getImage("close_hover.png");
	private static Image IMAGE_CLOSE_CLICK = ResourceManager.getImage("close_click.png");
	private static Image IMAGE_TITLE = ResourceManager.getImage("spot_panel_title.png");
	private static Image IMAGE_TITLE_ACTIVE = ResourceManager.getImage("spot_panel_title_active.png");
	private static Image IMAGE_TITLE_INACTIVE = ResourceManager.getImage("spot_panel_title_inactive.png");

	/**
	 * Taken from each paint event and used by onPaint, so it is only meaningful during a paint
	 * callback.
	 */
	private GC gc;
	private Text txtAmount;
	private Text txtSlippage;
	private ImageButton btnClose;
	private SpotPanelPrice btnAsk;
	private SpotPanelPrice btnBid;
	
	/**
	 * Off-screen buffers created at 1x1 in postInitGUI and resized to the client area by
	 * resetTitle and resetContent on every resize.
	 */
	private BufferImage titleTemplate;
	private BufferImage contentTemplate;

	/**
	 * While true, both price widgets are disabled and the title shows the lock icon instead of the
	 * unlock icon.
	 */
	private boolean locked = false;
	/**
	 * Chooses the active or inactive tile drawn across the title.
	 */
	private boolean selected = false;
	
	private CurrencyPair currencyPair;
	private SpotPanelManager spotPanelManager;
	
	/**
	 * Listeners here receive the built TradingRequest via onTrade, not raw widget clicks.
	 */
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	
	public SpotPanel(SpotPanelManager spotPanelManager, int style, CurrencyPair currencyPair) {
		super(spotPanelManager, SWT.NONE);
		
		this.currencyPair = currencyPair;
		this.spotPanelManager = spotPanelManager;
		
		initGUI();
	}
	
	/**
	 * Any exception during construction is logged here rather than thrown to the caller.
	 */
	private void initGUI() {
		try {
			preInitGUI();

			setLayout(null);
			setSize(MIN_WIDTH, MIN_HEIGHT);

			// These bounds are provisional; onResize, called from postInitGUI, replaces all of
			// them based on the client area.
			btnBid = new SpotPanelPrice(this, SWT.NONE, TradingSide.SELL);
			btnBid.setBounds(2, 20, 98, 40);

			btnAsk = new SpotPanelPrice(this, SWT.NONE, TradingSide.BUY);
			btnAsk.setBounds(100, 20, 98, 40);

			txtAmount = new Text(this, SWT.SINGLE | SWT.RIGHT | SWT.BORDER);
			// At most 8 characters can be typed into the amount field.
			txtAmount.setTextLimit(8);
			txtAmount.setBounds(101, 20, 115, 16);
			txtAmount.addVerifyListener(new DecimalVerifyListener(5));

			txtSlippage = new Text(this, SWT.SINGLE | SWT.RIGHT | SWT.BORDER);
			txtSlippage.setTextLimit(8);
			txtSlippage.setBounds(80, 81, 115, 16);
			txtSlippage.addVerifyListener(new DecimalVerifyListener(5));
			
			btnClose = new ImageButton(this, new Image[]{ IMAGE_CLOSE, IMAGE_CLOSE_HOVER, IMAGE_CLOSE_CLICK });
			btnClose.setBounds(192, 3, 15, 15);
			
			layout();

			postInitGUI();
		} catch(Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}
	
	private void preInitGUI() {
	}

	private void postInitGUI() {
		// The listeners and templates are created here and not in the constructor flow before
		// the child widgets exist, because onResize and the listeners dereference btnBid, btnAsk,
		// txtAmount, txtSlippage and btnClose.
		titleTemplate = new BufferImage(getDisplay(), 1, 1);
		contentTemplate = new BufferImage(getDisplay(), 1, 1);
		
		// Must run after both buffers exist, because resetTitle and resetContent resize and draw
		// into them.
		onResize();
			
		// Both buffer images hold native resources, so they are released together when
		// the panel is disposed.
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				titleTemplate.dispose();
				contentTemplate.dispose();
			}
		});
	
		this.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				gc = e.gc;
				onPaint();
			}
		});
		this.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				onResize();
			}
		});
		
		this.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				Rectangle lockImageBounds = IMAGE_LOCK.getBounds();
				// The hit area matches where resetTitle draws the lock icon at x=80, y=2, so a
				// click on the icon toggles the lock.
				if(e.y > 2 && e.y < lockImageBounds.height &&
				  e.x > 80 && e.x < 80 + lockImageBounds.width) {
					setLocked(!isLocked());
				}
			}
		});
		
		this.btnBid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The cast assumes the price widget sends the rate it showed in e.data; onTrade
				// reads the rate id and prices from it.
				onTrade(e, TradingSide.SELL, (SpotRate)e.data);
			}
		});
		
		this.btnAsk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onTrade(e, TradingSide.BUY, (SpotRate)e.data);
			}
		});
		
		this.btnClose.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// The manager removes the panel; this class does not dispose itself.
				spotPanelManager.closeSpotPanel(SpotPanel.this);
			}
		});
		
		txtAmount.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Selecting all on focus and on click lets a new value replace the old one without
				// manual deletion.
				txtAmount.selectAll();
			}
		});
		txtAmount.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				txtAmount.selectAll();
			}
		});		
		txtSlippage.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				txtSlippage.selectAll();
			}
		});
		txtSlippage.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				txtSlippage.selectAll();
			}
		});		
		
		// Added to both price widgets as well, because while the pointer is over a child, SWT
		// sends the mouse-enter to that child, not to the panel.
		this.addMouseTrackListener(new ActivationListener());
		btnBid.addMouseTrackListener(new ActivationListener());
		btnAsk.addMouseTrackListener(new ActivationListener());
	}
	
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Rebuilds the title buffer so the lock icon matches the new state, then disables the price
	 * widgets so no trade can be started while locked.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		resetTitle();
		redraw();
		btnBid.setEnabled(!locked);
		btnAsk.setEnabled(!locked);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		resetTitle();
		redraw();
	}

	public String getAmount() {
		return txtAmount.getText();
	}
	
	public String getSlippage() {
		return txtSlippage.getText();
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}
	
	/**
	 * Both price widgets receive the same full rate object.
	 */
	public void refresh(SpotRate spotRate) {
		this.btnBid.refresh(spotRate);
		this.btnAsk.refresh(spotRate);
	}
	
	/**
	 * Returns a copy, so callers cannot change the list that onTrade iterates.
	 */
	public List<SelectionListener> getSelectionListeners() {
		return new ArrayList<SelectionListener>(selectionListeners);
	}
	
	public boolean addSelectionListener(SelectionListener listener) {
		return selectionListeners.add(listener);
	}
	
	public boolean removeSelectionListener(SelectionListener listener) {
		return selectionListeners.remove(listener);
	}
	
	/**
	 * For a 200-wide client area, bid gets x=2 and width 98, ask gets x=101 and width 97, both
	 * fields get x=75 and width 122, and close gets x=182. With an odd width such as 201, the
	 * extra pixel goes to ask, which gets width 98.
	 */
	protected void onResize() {
		this.resetTitle();
		this.resetContent();

		Rectangle clientArea = getClientArea();
		btnBid.setBounds(2, 20, (clientArea.width / 2) - 2, 40);
		btnAsk.setBounds((clientArea.width / 2) + 1, 20, clientArea.width - (clientArea.width / 2) - 3, 40);
		txtAmount.setBounds(75, 62, clientArea.width - 78, 16);
		txtSlippage.setBounds(75, 81, clientArea.width - 78, 16);
		btnClose.setBounds(clientArea.width - 18, 3, 15, 15);
	}
	
	/**
	 * The content buffer is drawn at height-40, so its labels at y=2 and y=22 land at 62 and 82
	 * for a 100-high panel. That lines them up with the amount field at 62 and the slippage field
	 * at 81. The button border is drawn last so it sits over both buffers.
	 */
	protected void onPaint() {
		Rectangle clientArea = getClientArea();
		
		Rectangle titleImageBounds = IMAGE_TITLE.getBounds();
		gc.setClipping(0, 0, clientArea.width, titleImageBounds.height);
		gc.drawImage(titleTemplate.getImage(), 0, 0);

		gc.setClipping(0, clientArea.height - 40, clientArea.width, 40);
		gc.drawImage(contentTemplate.getImage(), 0, clientArea.height - 40);
		
		gc.setClipping(clientArea);
		SwtUtils.drawButtonUp(gc, clientArea);
	}
	
	/**
	 * Checks run in order: an empty amount stops with an error, then an unparsable amount, then an
	 * unparsable slippage. An empty slippage is allowed and becomes null, so amount "1000" with
	 * empty slippage gives amount 1000 and slippage null. BUY takes the ask price and SELL the bid
	 * price.
	 */
	protected void onTrade(SelectionEvent e, TradingSide side, SpotRate spotRate) {
		if(txtAmount.getText().equals("")) {
			MessageDialog.openError(getShell(), "Error", "please input amount");
			return;
		}
		BigDecimal amount = null;
		BigDecimal slippage;
		try {
			amount = new BigDecimal(txtAmount.getText());
		} catch(Exception e1) {
			MessageDialog.openError(getShell(), "Error", "invalid amount: " + txtAmount.getText());
			return;
		}
		try {
			slippage = !txtSlippage.getText().equals(
					"") ? new BigDecimal(
					txtSlippage.getText()) : null;
		} catch(Exception e1) {
			MessageDialog.openError(getShell(), "Error", "invalid slippage: " + txtSlippage.getText());
			return;
		}

		TradingRequest request = new TradingRequest();
		request.setSide(side);
		request.setAmount(amount);
		request.setSlippage(slippage);
		request.setRateId(spotRate.getRateId());
		request.setCurrencyPair(spotRate.getCurrencyPair());
		request.setPrice(side == TradingSide.BUY ? spotRate.getAskPrice() : spotRate.getBidPrice());

		// The request travels to each listener inside a new selection event whose source is this
		// panel.
		SelectionEvent event = SwtUtils.toSelectionEvent(e, this, request);
		for(SelectionListener listener : selectionListeners) {
			listener.widgetSelected(event);
		}
	}
	
	/**
	 * IMAGE_TITLE is drawn once at the left, then the active or inactive tile repeats from its
	 * right edge to the client width. For example, with a 60-wide title image, 10-wide tiles and a
	 * width of 200, tiles are drawn at x=60, 70, ... 190.
	 */
	private void resetTitle() {
		Rectangle clientArea = getClientArea();
		Rectangle titleImageBounds = IMAGE_TITLE.getBounds();

		this.titleTemplate.resize(clientArea.width, titleImageBounds.height);
		this.titleTemplate.getGC().drawImage(IMAGE_TITLE, 0, 0);

		Image image = isSelected() ? IMAGE_TITLE_ACTIVE : IMAGE_TITLE_INACTIVE;
		for(int x = titleImageBounds.width; x < clientArea.width; x += image.getBounds().width) {
			this.titleTemplate.getGC().drawImage(image, x, 0);
		}
		
		this.titleTemplate.getGC().setFont(TEXT_FONT_BOLD);
		this.titleTemplate.getGC().setForeground(COLOR_BLACK);
		this.titleTemplate.getGC().drawString(currencyPair.toString(), 5, 5, true);

		// The position (80, 2) must stay in step with the hit test in the mouse listener added in
		// postInitGUI.
		this.titleTemplate.getGC().drawImage((this.locked ? IMAGE_LOCK : IMAGE_UNLOCK), 80, 2);
	}
	
	/**
	 * Two rows of the inactive tile are drawn at y=0 and y=20, each under one of the two labels.
	 */
	private void resetContent() {
		Rectangle clientArea = getClientArea();

		contentTemplate.resize(clientArea.width, clientArea.height - 40);
		for(int x = 0; x < contentTemplate.getSize().x; x += IMAGE_TITLE_INACTIVE.getBounds().width) {
			contentTemplate.getGC().drawImage(IMAGE_TITLE_INACTIVE, x, 0);
			contentTemplate.getGC().drawImage(IMAGE_TITLE_INACTIVE, x, 20);
		}

		contentTemplate.getGC().setFont(TEXT_FONT);
		contentTemplate.getGC().setForeground(COLOR_BLACK);
		contentTemplate.getGC().drawString("Amount", 5, 2, true);
		contentTemplate.getGC().drawString("Slippage", 5, 22, true);
	}
	
	/**
	 * Asks the manager to activate this panel when the pointer enters it or a price widget, but
	 * only while it is not already selected, so repeated hovering sends no further calls.
	 */
	private class ActivationListener extends MouseTrackAdapter {
		public void mouseEnter(MouseEvent e) {
			if(!isSelected()) {
				spotPanelManager.activateSpotPanel(SpotPanel.this, false);
			}
		}
	}
}
