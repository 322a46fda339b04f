/*
 * A read-only SWT window that shows every field of one client order as a fixed column of label and
 * text-box pairs. The constructor builds all widgets at once, and callers then drive the window
 * through show, hide, refresh, clear and dispose. refresh copies an order's values into the text
 * boxes, and clear resets them. Closing the window from its title bar only hides it, so one
 * instance can be reused for any number of orders until dispose is called.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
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
 * Extends the SWT Dialog only to hold the parent shell; every widget sits on a separate shell that
 * this class builds itself.
 */
public class ClientOrderDetailDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientOrderDetailDialog.class);
	/**
	 * Static, so every instance shares one font, fetched from ResourceManager when the class
	 * loads.
	 */
	private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);

	/**
	 * Every public method acts on this shell; if shell creation in initGUI throws, it stays null.
	 */
	private Shell dialogShell;
	private Label lblClientOrderId;
	private Text txtClientOrderId;
	private Label lblOrderId;
	private Text txtOrderId;
	private Label lblAccount;
	private Text txtAccount;
	private Label lblOrderTime;
	private Text txtOrderTime;
	private Label lblOrderStatus;
	private Text txtOrderStatus;
	private Label lblOrderReject;
	private Text txtOrderReject;
	private Label lblCurrencyPair;
	private Text txtCurrencyPair;
	private Label lblSide;
	private Text txtSide;
	private Label lblOrderAmount;
	private Text txtOrderAmount;
	private Label lblOrderPrice;
	private Text txtOrderPrice;
	private Label lblSlippage;
	private Text txtSlippage;
	private Label lblOrderPriceId;
	private Text txtOrderPriceId;
	private Label lblExecutionReject;
	private Text txtExecutionReject;
	private Label lblExecutionTime;
	private Text txtExecutionTime;
	private Label lblExecutionPrice;
	private Text txtExecutionPrice;
	private Label lblExecutionDate;
	private Text txtExecutionDate;
	private Label lblSettleDate;
	private Text txtSettleDate;

	/**
	 * Builds the full widget tree straight away, but nothing is visible until show is called.
	 */
	public ClientOrderDetailDialog(final Shell parent, final int style) {
		super(parent, style);
		this.initGUI();
	}

	/**
	 * Uses absolute positions: rows are 25 pixels apart, with right-aligned labels at x 5 (width
	 * 150) and read-only text boxes at x 160 (width 220). Any exception is logged and swallowed,
	 * so the constructor can return with only part of the window built.
	 */
	private void initGUI() {
		try {
			final Shell parent = this.getParent();
			this.dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.ON_TOP);
			// With no layout manager, the setBounds calls below decide every position, and setSize
			// overrides whatever size pack computed.
			this.dialogShell.setLayout(null);
			this.dialogShell.layout();
			this.dialogShell.pack();
			this.dialogShell.setSize(399, 471);
			this.dialogShell.setFont(TEXT_FONT);
			this.dialogShell.setText("Order Detail");

			// Row n puts its label at y 12 + 25n and its text box at y 10 + 25n. For example, the
			// last row (n = 16) gives 412 and 410, so the box ends at 430, inside the 471-pixel
			// shell height.
			this.lblClientOrderId = new Label(this.dialogShell, SWT.RIGHT);
			this.lblClientOrderId.setText("Client Order Id:");
			this.lblClientOrderId.setFont(TEXT_FONT);
			this.lblClientOrderId.setBounds(5, 12, 150, 18);

			this.txtClientOrderId = new Text(this.dialogShell, SWT.BORDER);
			this.txtClientOrderId.setBounds(160, 10, 220, 20);
			// Every text box is made non-editable, so users can select and copy values but cannot
			// change them.
			this.txtClientOrderId.setEditable(false);
			this.txtClientOrderId.setFont(TEXT_FONT);

			this.lblOrderId = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderId.setText("Order Id:");
			this.lblOrderId.setBounds(5, 37, 150, 18);
			this.lblOrderId.setFont(TEXT_FONT);

			this.txtOrderId = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderId.setEditable(false);
			this.txtOrderId.setBounds(160, 35, 220, 20);
			this.txtOrderId.setFont(TEXT_FONT);

			this.lblAccount = new Label(this.dialogShell, SWT.RIGHT);
			this.lblAccount.setText("Account:");
			this.lblAccount.setBounds(5, 62, 150, 18);
			this.lblAccount.setFont(TEXT_FONT);

			this.txtAccount = new Text(this.dialogShell, SWT.BORDER);
			this.txtAccount.setEditable(false);
			this.txtAccount.setBounds(160, 60, 220, 20);
			this.txtAccount.setFont(TEXT_FONT);

			this.lblOrderTime = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderTime.setText("Order Time:");
			this.lblOrderTime.setBounds(5, 87, 150, 18);
			this.lblOrderTime.setFont(TEXT_FONT);

			this.txtOrderTime = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderTime.setEditable(false);
			this.txtOrderTime.setBounds(160, 85, 220, 20);
			this.txtOrderTime.setFont(TEXT_FONT);

			this.lblOrderStatus = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderStatus.setText("Order Status:");
			this.lblOrderStatus.setBounds(4, 112, 150, 18);
			this.lblOrderStatus.setFont(TEXT_FONT);

			this.txtOrderStatus = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderStatus.setFont(TEXT_FONT);
			this.txtOrderStatus.setEditable(false);
			this.txtOrderStatus.setBounds(159, 110, 220, 20);

			this.lblOrderReject = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderReject.setText("Order Reject:");
			this.lblOrderReject.setBounds(5, 137, 150, 18);
			this.lblOrderReject.setFont(TEXT_FONT);

			this.txtOrderReject = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderReject.setEditable(false);
			this.txtOrderReject.setBounds(160, 135, 220, 20);
			this.txtOrderReject.setFont(TEXT_FONT);

			this.lblCurrencyPair = new Label(this.dialogShell, SWT.RIGHT);
			this.lblCurrencyPair.setText("Currency Pair:");
			this.lblCurrencyPair.setBounds(5, 162, 150, 18);
			this.lblCurrencyPair.setFont(TEXT_FONT);

			this.txtCurrencyPair = new Text(this.dialogShell, SWT.BORDER);
			this.txtCurrencyPair.setEditable(false);
			this.txtCurrencyPair.setBounds(160, 160, 220, 20);
			this.txtCurrencyPair.setFont(TEXT_FONT);

			this.lblSide = new Label(this.dialogShell, SWT.RIGHT);
			this.lblSide.setText("Side:");
			this.lblSide.setBounds(5, 187, 150, 18);
			this.lblSide.setFont(TEXT_FONT);

			this.txtSide = new Text(this.dialogShell, SWT.BORDER);
			this.txtSide.setEditable(false);
			this.txtSide.setBounds(160, 185, 220, 20);
			this.txtSide.setFont(TEXT_FONT);

			this.lblOrderAmount = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderAmount.setText("Order Amount:");
			this.lblOrderAmount.setBounds(5, 212, 150, 18);
			this.lblOrderAmount.setFont(TEXT_FONT);

			this.txtOrderAmount = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderAmount.setEditable(false);
			this.txtOrderAmount.setBounds(160, 210, 220, 20);
			this.txtOrderAmount.setFont(TEXT_FONT);

			this.lblOrderPrice = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderPrice.setText("Order Price:");
			this.lblOrderPrice.setBounds(5, 237, 150, 18);
			this.lblOrderPrice.setFont(TEXT_FONT);

			this.txtOrderPrice = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderPrice.setEditable(false);
			this.txtOrderPrice.setBounds(160, 235, 220, 20);
			this.txtOrderPrice.setFont(TEXT_FONT);

			this.lblSlippage = new Label(this.dialogShell, SWT.RIGHT);
			this.lblSlippage.setText("Slippage:");
			this.lblSlippage.setBounds(5, 262, 150, 18);
			this.lblSlippage.setFont(TEXT_FONT);

			this.txtSlippage = new Text(this.dialogShell, SWT.BORDER);
			this.txtSlippage.setEditable(false);
			this.txtSlippage.setBounds(160, 260, 220, 20);
			this.txtSlippage.setFont(TEXT_FONT);

			this.lblOrderPriceId = new Label(this.dialogShell, SWT.RIGHT);
			this.lblOrderPriceId.setText("Order Price Id:");
			this.lblOrderPriceId.setBounds(5, 287, 150, 18);
			this.lblOrderPriceId.setFont(TEXT_FONT);

			this.txtOrderPriceId = new Text(this.dialogShell, SWT.BORDER);
			this.txtOrderPriceId.setEditable(false);
			this.txtOrderPriceId.setBounds(160, 285, 220, 20);
			this.txtOrderPriceId.setFont(TEXT_FONT);

			this.lblExecutionReject = new Label(this.dialogShell, SWT.RIGHT);
			this.lblExecutionReject.setText("Execution Reject:");
			this.lblExecutionReject.setBounds(5, 312, 150, 18);
			this.lblExecutionReject.setFont(TEXT_FONT);

			this.txtExecutionReject = new Text(this.dialogShell, SWT.BORDER);
			this.txtExecutionReject.setEditable(false);
			this.txtExecutionReject.setBounds(160, 310, 220, 20);
			this.txtExecutionReject.setFont(TEXT_FONT);

			// Execution Price sits above Execution Time on screen, unlike the field declaration
			// order; clear and refresh use this screen order.
			this.lblExecutionPrice = new Label(this.dialogShell, SWT.RIGHT);
			this.lblExecutionPrice.setText("Execution Price:");
			this.lblExecutionPrice.setBounds(5, 337, 150, 18);
			this.lblExecutionPrice.setFont(TEXT_FONT);

			this.txtExecutionPrice = new Text(this.dialogShell, SWT.BORDER);
			this.txtExecutionPrice.setEditable(false);
			this.txtExecutionPrice.setBounds(160, 335, 220, 20);
			this.txtExecutionPrice.setFont(TEXT_FONT);

			this.lblExecutionTime = new Label(this.dialogShell, SWT.RIGHT);
			this.lblExecutionTime.setText("Execution Time:");
			this.lblExecutionTime.setBounds(5, 362, 150, 18);
			this.lblExecutionTime.setFont(TEXT_FONT);

			this.txtExecutionTime = new Text(this.dialogShell, SWT.BORDER);
			this.txtExecutionTime.setEditable(false);
			this.txtExecutionTime.setBounds(160, 360, 220, 20);
			this.txtExecutionTime.setFont(TEXT_FONT);

			this.lblExecutionDate = new Label(this.dialogShell, SWT.RIGHT);
			this.lblExecutionDate.setText("Execution Date:");
			this.lblExecutionDate.setBounds(5, 387, 150, 18);
			this.lblExecutionDate.setFont(TEXT_FONT);

			this.txtExecutionDate = new Text(this.dialogShell, SWT.BORDER);
			this.txtExecutionDate.setEditable(false);
			this.txtExecutionDate.setBounds(160, 385, 220, 20);
			this.txtExecutionDate.setFont(TEXT_FONT);

			this.lblSettleDate = new Label(this.dialogShell, SWT.RIGHT);
			this.lblSettleDate.setText("Settle Date:");
			this.lblSettleDate.setBounds(5, 412, 150, 18);
			this.lblSettleDate.setFont(TEXT_FONT);

			this.txtSettleDate = new Text(this.dialogShell, SWT.BORDER);
			this.txtSettleDate.setEditable(false);
			this.txtSettleDate.setBounds(160, 410, 220, 20);
			this.txtSettleDate.setFont(TEXT_FONT);

			// Centres the window on the whole display, not on the parent. On a 1920x1080 display
			// with the 399x471 size, x = (1920 - 399) / 2 = 760 and y = (1080 - 471) / 2 = 304,
			// because integer division drops the half pixel.
			final Point size = this.dialogShell.getSize();
			final int x = (this.dialogShell.getDisplay().getBounds().width - size.x) / 2;
			final int y = (this.dialogShell.getDisplay().getBounds().height - size.y) / 2;
			this.dialogShell.setLocation(x, y);

			// Placed last, after every widget exists, so a close request can never reach a
			// half-built window.
			this.dialogShell.addShellListener(new ShellAdapter() {

				@Override
				public void shellClosed(final ShellEvent e) {
					ClientOrderDetailDialog.this.hide();
					// Setting doit to false cancels the close, so the shell and its contents
					// survive and a later show displays them again.
					e.doit = false;
				}

			});
		} catch (final Exception e) {
			// Only logged; the caller is not told, and later calls reach whatever widgets were
			// created.
			LOGGER.error("failed to initialize gui", e);
		}
	}

	/**
	 * Reports the shell's own visible flag, which hide clears and show sets.
	 */
	public boolean isVisible() {
		return this.dialogShell.isVisible();
	}

	/**
	 * open also activates the shell and brings it to the front, so calling show on a window that
	 * is already visible raises it again.
	 */
	public void show() {
		this.dialogShell.setVisible(true);
		this.dialogShell.open();
	}

	/**
	 * Keeps the widgets and their text, so the last order shown reappears on the next show unless
	 * refresh or clear runs first.
	 */
	public void hide() {
		this.dialogShell.setVisible(false);
	}

	/**
	 * Destroys the shell and all its child widgets; after this, SWT throws on any other method of
	 * this class, since each one touches a disposed widget.
	 */
	public void dispose() {
		this.dialogShell.dispose();
	}

	/**
	 * Puts the same "-" placeholder that refresh uses for a missing value into all 17 text boxes,
	 * so an empty window looks like an order with every field unset.
	 */
	public void clear() {
		this.txtClientOrderId.setText("-");
		this.txtOrderId.setText("-");
		this.txtAccount.setText("-");
		this.txtOrderTime.setText("-");
		this.txtOrderStatus.setText("-");
		this.txtOrderReject.setText("-");
		this.txtCurrencyPair.setText("-");
		this.txtSide.setText("-");
		this.txtOrderAmount.setText("-");
		this.txtOrderPrice.setText("-");
		this.txtSlippage.setText("-");
		this.txtOrderPriceId.setText("-");
		this.txtExecutionReject.setText("-");
		this.txtExecutionPrice.setText("-");
		this.txtExecutionTime.setText("-");
		this.txtExecutionDate.setText("-");
		this.txtSettleDate.setText("-");
	}

	/**
	 * Overwrites every text box on each call, so no value from a previously shown order survives.
	 * Must run on the SWT UI thread, like any change to these widgets.
	 */
	public void refresh(final ClientOrder order) {

		// A null order gives the same result as clear.
		if (order == null) {
			this.clear();
			return;
		}

		// Each field is checked for null on its own, so an order that is partly filled shows "-"
		// only where values are missing.
		this.txtClientOrderId.setText((order.getClientOrderId() == null) ? "-" : order
				.getClientOrderId());
		this.txtOrderId.setText((order.getOrderId() == null) ? "-" : order.getOrderId());
		this.txtAccount.setText((order.getAccount() == null) ? "-" : order.getAccount());
		// Times are formatted down to milliseconds, so two events in the same second can still be
		// told apart.
		this.txtOrderTime.setText((order.getOrderTime() == null) ? "-" : DateTimeUtils.format(
				order.getOrderTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		// Enum values are shown by their constant names through name(), not by any display text.
		this.txtOrderStatus.setText((order.getOrderStatus() == null) ? "-" : order
				.getOrderStatus().name());
		this.txtOrderReject.setText((order.getOrderRejectReason() == null) ? "-" : order
				.getOrderRejectReason().name());
		this.txtCurrencyPair.setText((order.getCurrencyPair() == null) ? "-" : order
				.getCurrencyPair().toString());
		this.txtSide.setText((order.getSide() == null) ? "-" : order.getSide().name());
		// toPlainString writes a number without exponent notation, so a large or very precise
		// amount appears with all its digits.
		this.txtOrderAmount.setText((order.getOrderAmount() == null) ? "-" : order
				.getOrderAmount().toPlainString());
		this.txtOrderPrice.setText((order.getOrderPrice() == null) ? "-" : order.getOrderPrice()
				.toPlainString());
		this.txtSlippage.setText((order.getSlippage() == null) ? "-" : order.getSlippage()
				.toPlainString());
		this.txtOrderPriceId.setText((order.getOrderPriceId() == null) ? "-" : order
				.getOrderPriceId());
		this.txtExecutionReject.setText((order.getExecutionRejectReason() == null) ? "-" : order
				.getExecutionRejectReason().name());
		this.txtExecutionPrice.setText((order.getExecutionPrice() == null) ? "-" : order
				.getExecutionPrice().toPlainString());
		this.txtExecutionTime.setText((order.getExecutionTime() == null) ? "-" : DateTimeUtils
				.format(order.getExecutionTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		// Dates and the currency pair use their own toString output, so their format depends on
		// those types, not on this dialog.
		this.txtExecutionDate.setText((order.getExecutionDate() == null) ? "-" : order
				.getExecutionDate().toString());
		this.txtSettleDate.setText((order.getSettleDate() == null) ? "-" : order.getSettleDate()
				.toString());

	}

}
