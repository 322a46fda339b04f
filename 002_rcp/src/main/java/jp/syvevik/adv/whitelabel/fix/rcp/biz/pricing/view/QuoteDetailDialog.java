/*
 * Shows one quote's fields in a small window that stays on top of other windows. The constructor
 * builds every widget at fixed pixel positions and centres the shell on the display. A caller then
 * uses refresh(Rate), or clear(), to fill the read-only text boxes, and show()/hide() to toggle
 * visibility. Closing the window only hides it, so the same instance can be refreshed and shown
 * again until dispose() is called.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view;

import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quote Detail Dialog
 */
public class QuoteDetailDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteDetailDialog.class);

	/**
	 * One shared 8-point Courier font, set on the shell and on every label and text box.
	 */
	private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);

	// controls
	private Shell dialogShell;

	private Label lblRateId;
	private Text txtRateId;
	private Label lblRateTime;
	private Text txtRateTime;
	private Label lblTradable;
	private Text txtTradable;
	private Label lblCcy;
	private Text txtCcy;
	private Label lblAskPrice;
	private Text txtAskPrice;
	private Label lblAskUpperAmount;
	private Text txtAskUpperAmount;
	private Label lblBidPrice;
	private Text txtBidPrice;
	private Label lblBidUpperAmount;
	private Text txtBidUpperAmount;

	/**
	 * Every widget is created here, but nothing is visible until show() is called.
	 */
	public QuoteDetailDialog(Shell parent, int style) {
		super(parent, style);
		initGUI();
	}

	/**
	 * Initializes GUI components
	 */
	private void initGUI() {
		try {
			Shell parent = this.getParent();
			// DIALOG_TRIM gives a title bar and close button, and ON_TOP keeps the window above
			// other windows.
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.ON_TOP);

			// With a null layout, each child is placed by its own setBounds call, and the later
			// setSize(424, 251) fixes the window size whatever pack() computed.
			dialogShell.setLayout(null);
			dialogShell.layout();
			dialogShell.pack();
			dialogShell.setSize(424, 251);
			dialogShell.setFont(TEXT_FONT);
			dialogShell.setText("Quote Detail");

			// Rows sit 25 px apart, with labels at y = 12, 37 … 187 in a 150 px right-aligned
			// column. Text boxes start at x = 160 and are 250 px wide, so they end at 410, inside
			// the 424 px width.
			lblRateId = new Label(dialogShell, SWT.RIGHT);
			lblRateId.setText("Rate Id:");
			lblRateId.setFont(TEXT_FONT);
			lblRateId.setBounds(5, 12, 150, 18);

			txtRateId = new Text(dialogShell, SWT.BORDER);
			txtRateId.setBounds(160, 10, 250, 20);
			// Not editable, so the user can select and copy a value but not change it. Each text
			// box below follows the same pattern.
			txtRateId.setEditable(false);
			txtRateId.setFont(TEXT_FONT);

			lblRateTime = new Label(dialogShell, SWT.RIGHT);
			lblRateTime.setText("Rate Time:");
			lblRateTime.setBounds(5, 37, 150, 18);
			lblRateTime.setFont(TEXT_FONT);

			txtRateTime = new Text(dialogShell, SWT.BORDER);
			txtRateTime.setEditable(false);
			txtRateTime.setBounds(160, 35, 250, 20);
			txtRateTime.setFont(TEXT_FONT);

			lblTradable = new Label(dialogShell, SWT.RIGHT);
			lblTradable.setText("Tradable:");
			lblTradable.setBounds(5, 62, 150, 18);
			lblTradable.setFont(TEXT_FONT);

			txtTradable = new Text(dialogShell, SWT.BORDER);
			txtTradable.setEditable(false);
			txtTradable.setBounds(160, 60, 250, 20);
			txtTradable.setFont(TEXT_FONT);

			lblCcy = new Label(dialogShell, SWT.RIGHT);
			lblCcy.setText("Currency Pair:");
			lblCcy.setBounds(5, 87, 150, 18);
			lblCcy.setFont(TEXT_FONT);

			txtCcy = new Text(dialogShell, SWT.BORDER);
			txtCcy.setEditable(false);
			txtCcy.setBounds(160, 85, 250, 20);
			txtCcy.setFont(TEXT_FONT);

			lblAskPrice = new Label(dialogShell, SWT.RIGHT);
			lblAskPrice.setText("Ask Price:");
			lblAskPrice.setBounds(4, 112, 150, 18);
			lblAskPrice.setFont(TEXT_FONT);

			txtAskPrice = new Text(dialogShell, SWT.BORDER);
			txtAskPrice.setFont(TEXT_FONT);
			txtAskPrice.setEditable(false);
			txtAskPrice.setBounds(159, 110, 250, 20);

			lblAskUpperAmount = new Label(dialogShell, SWT.RIGHT);
			lblAskUpperAmount.setText("Ask Upper Amount:");
			lblAskUpperAmount.setBounds(5, 137, 150, 18);
			lblAskUpperAmount.setFont(TEXT_FONT);

			txtAskUpperAmount = new Text(dialogShell, SWT.BORDER);
			txtAskUpperAmount.setEditable(false);
			txtAskUpperAmount.setBounds(160, 135, 250, 20);
			txtAskUpperAmount.setFont(TEXT_FONT);

			lblBidPrice = new Label(dialogShell, SWT.RIGHT);
			lblBidPrice.setText("Bid Price:");
			lblBidPrice.setBounds(5, 162, 150, 18);
			lblBidPrice.setFont(TEXT_FONT);

			txtBidPrice = new Text(dialogShell, SWT.BORDER);
			txtBidPrice.setEditable(false);
			txtBidPrice.setBounds(160, 160, 250, 20);
			txtBidPrice.setFont(TEXT_FONT);

			lblBidUpperAmount = new Label(dialogShell, SWT.RIGHT);
			lblBidUpperAmount.setText("Bid Upper Amount:");
			lblBidUpperAmount.setBounds(5, 187, 150, 18);
			lblBidUpperAmount.setFont(TEXT_FONT);

			txtBidUpperAmount = new Text(dialogShell, SWT.BORDER);
			txtBidUpperAmount.setEditable(false);
			txtBidUpperAmount.setBounds(160, 185, 250, 20);
			txtBidUpperAmount.setFont(TEXT_FONT);

			Point size = dialogShell.getSize();
			// Centres the window: on a 1920×1080 display, x = (1920 − 424) / 2 = 748 and y = (1080
			// − 251) / 2 = 414.
			final int x = (dialogShell.getDisplay().getBounds().width - size.x) / 2;
			final int y = (dialogShell.getDisplay().getBounds().height - size.y) / 2;
			dialogShell.setLocation(x, y);

			// Intercepts the title-bar close: the shell is hidden, and doit = false cancels
			// disposal, so later refresh/show calls still work on live widgets.
			dialogShell.addShellListener(new ShellAdapter() {
				@Override
				public void shellClosed(ShellEvent e) {
					hide();
					e.doit = false;
				}
			});

		} catch (Exception e) {
			// Failures are only logged, so the constructor still returns normally.
			LOGGER.error("failed to initialize gui", e);
		}
	}

	public boolean isVisible() {
		return dialogShell.isVisible();
	}

	public void show() {
		dialogShell.setVisible(true);
		// After making the shell visible, open() also brings it to the front and gives it focus.
		dialogShell.open();
	}

	public void hide() {
		dialogShell.setVisible(false);
	}

	public void dispose() {
		dialogShell.dispose();
	}

	/**
	 * "-" is the placeholder used throughout for a missing value, both here and in refresh.
	 */
	public void clear() {
		txtRateId.setText("-");
		txtRateTime.setText("-");
		txtTradable.setText("-");
		txtCcy.setText("-");
		txtAskPrice.setText("-");
		txtAskUpperAmount.setText("-");
		txtBidPrice.setText("-");
		txtBidUpperAmount.setText("-");
	}

	/**
	 * A null rate blanks the dialog via clear(). Otherwise each field is filled from the rate, and
	 * any null property becomes "-".
	 */
	public void refresh(Rate rate) {
		if (rate == null) {
			clear();
			return;
		}

		txtRateId.setText(rate.getRateId() == null ? "-" : rate.getRateId());
		// Formatted to millisecond precision.
		txtRateTime.setText(rate.getRateTime() == null ? "-" : DateTimeUtils.format(rate.getRateTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		// Tradable is a boolean, so it is always Y or N and never the "-" placeholder.
		txtTradable.setText(rate.isTradable() ? "Y" : "N");
		txtCcy.setText(rate.getCurrencyPair() == null ? "-" : rate.getCurrencyPair().toString());
		Rate.Ladder askLadder1 = (Rate.Ladder) rate.getAskLadders().get(0);
		txtAskPrice.setText(askLadder1.getPrice() == null ? "-" : askLadder1.getPrice().toPlainString());
		txtAskUpperAmount.setText(askLadder1.getUpperAmount() == null ? "-" : askLadder1.getUpperAmount().toPlainString());
		Rate.Ladder bidLadder1 = (Rate.Ladder) rate.getBidLadders().get(0);
		txtBidPrice.setText(bidLadder1.getPrice() == null ? "-" : bidLadder1.getPrice().toPlainString());
		txtBidUpperAmount.setText(bidLadder1.getUpperAmount() == null ? "-" : bidLadder1.getUpperAmount().toPlainString());
	}
}
