/*
 * An SWT panel that lists client orders in a table, one row per client order id, with a detail
 * dialog for the selected row and a CSV export. insertFirst and insertLast first drop any row with
 * the same client order id, then add the order at the top or bottom and trim to capacity from the
 * other end. Each row keeps its ClientOrder as item data, and getText turns an order into the cell
 * strings used by both the table and dumpCsv. The dialog is built after the table in postInitGUI,
 * follows the selection only while visible, and is disposed together with this panel.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.syvevik.adv.common.utils.csv.CsvPrinter;
import jp.syvevik.adv.common.utils.csv.impl.CsvFilePrinter;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientOrderTable extends Composite {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientOrderTable.class);

	/**
	 * Shared by every instance; created once when the class loads.
	 */
	private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);

	// 1x18 image placed in the first column to force the row height
	private static Image IMAGE_TABLE_HEIGHT = new Image(null, 1, 18);

	private Table tblOrders;
	private TableColumn tcClientOrderId;
	private TableColumn tcOrderId;
	private TableColumn tcOrderTime;
	private TableColumn tcOrderStatus;
	private TableColumn tcOrderReject;
	private TableColumn tcCcy;
	private TableColumn tcSide;
	private TableColumn tcAmount;
	private TableColumn tcPrice;
	private TableColumn tcSlippage;
	private TableColumn tcOrderPriceId;
	private TableColumn tcExecutionReject;
	private TableColumn tcExecutionPrice;
	private TableColumn tcExecutionTime;
	private TableColumn tcExecutionDate;
	private TableColumn tcSettleDate;

	/**
	 * Maximum number of rows kept; zero or a negative value means no limit, and it starts at zero
	 * until setCapacity is called.
	 */
	private int capacity;

	/**
	 * Assigned in postInitGUI, after the table exists; clear and refreshDialog use it.
	 */
	private ClientOrderDetailDialog dialog;

	public ClientOrderTable(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	private void initGUI() {
		// Failures while building are logged, not thrown, so the constructor returns even if the
		// table is only partly built.
		try {
			preInitGUI();

			GridLayout thisLayout = new GridLayout();
			thisLayout.makeColumnsEqualWidth = true;
			thisLayout.marginHeight = 0;
			thisLayout.marginWidth = 0;
			setLayout(thisLayout);
			this.setSize(300, 200);
			{
				GridData tblOrdersLData = new GridData();
				tblOrdersLData.verticalAlignment = GridData.FILL;
				tblOrdersLData.grabExcessVerticalSpace = true;
				tblOrdersLData.horizontalAlignment = GridData.FILL;
				tblOrdersLData.grabExcessHorizontalSpace = true;
				// SWT.SINGLE keeps at most one selected row, which is what getSelectionIndex and
				// refreshDialog rely on.
				tblOrders = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
				tblOrders.setLayoutData(tblOrdersLData);
				tblOrders.setFont(TEXT_FONT);
				tblOrders.setHeaderVisible(true);
				tblOrders.setLinesVisible(true);
				{
					// Columns are created in the same order that getText adds values, because
					// setText(String[]) fills cells by index and dumpCsv pairs these headers with
					// those values.
					tcClientOrderId = new TableColumn(tblOrders, SWT.LEFT);
					tcClientOrderId.setText("Client Order Id");
					tcClientOrderId.setWidth(170);
				}
				{
					tcOrderId = new TableColumn(tblOrders, SWT.LEFT);
					tcOrderId.setText("Order Id");
					tcOrderId.setWidth(190);
				}
				{
					tcOrderTime = new TableColumn(tblOrders, SWT.LEFT);
					tcOrderTime.setText("Order Time");
					tcOrderTime.setWidth(200);
				}
				{
					tcOrderStatus = new TableColumn(tblOrders, SWT.LEFT);
					tcOrderStatus.setText("Status");
					tcOrderStatus.setWidth(70);
				}
				{
					tcOrderReject = new TableColumn(tblOrders, SWT.LEFT);
					tcOrderReject.setText("Order Reject");
					tcOrderReject.setWidth(120);
				}
				{
					tcCcy = new TableColumn(tblOrders, SWT.LEFT);
					tcCcy.setText("Ccy");
					tcCcy.setWidth(80);
				}
				{
					tcSide = new TableColumn(tblOrders, SWT.LEFT);
					tcSide.setText("Side");
					tcSide.setWidth(50);
				}
				{
					tcAmount = new TableColumn(tblOrders, SWT.RIGHT);
					tcAmount.setText("Amount");
					tcAmount.setWidth(80);
				}
				{
					tcPrice = new TableColumn(tblOrders, SWT.RIGHT);
					tcPrice.setText("Price");
					tcPrice.setWidth(80);
				}
				{
					tcSlippage = new TableColumn(tblOrders, SWT.RIGHT);
					tcSlippage.setText("Slippage");
					tcSlippage.setWidth(80);
				}
				{
					tcOrderPriceId = new TableColumn(tblOrders, SWT.LEFT);
					tcOrderPriceId.setText("Order Price Id");
					tcOrderPriceId.setWidth(300);
				}
				{
					tcExecutionReject = new TableColumn(tblOrders, SWT.LEFT);
					tcExecutionReject.setText("Execution Reject");
					tcExecutionReject.setWidth(150);
				}
				{
					tcExecutionPrice = new TableColumn(tblOrders, SWT.RIGHT);
					tcExecutionPrice.setText("Execution Price");
					tcExecutionPrice.setWidth(135);
				}
				{
					tcExecutionTime = new TableColumn(tblOrders, SWT.LEFT);
					tcExecutionTime.setText("Execution Time");
					tcExecutionTime.setWidth(200);
				}
				{
					tcExecutionDate = new TableColumn(tblOrders, SWT.LEFT);
					tcExecutionDate.setText("Execution Date");
					tcExecutionDate.setWidth(130);
				}
				{
					tcSettleDate = new TableColumn(tblOrders, SWT.LEFT);
					tcSettleDate.setText("Settle Date");
					tcSettleDate.setWidth(105);
				}
			}

			this.layout();

			postInitGUI();
		} catch (Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	private void preInitGUI() {
	}

	private void postInitGUI() {
		// The dialog belongs to the enclosing shell, so it is disposed explicitly when this panel
		// goes.
		dialog = new ClientOrderDetailDialog(getShell(), 0);

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dialog.dispose();
			}
		});

		tblOrders.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// The dialog is shown before refreshDialog runs, because refreshDialog does
				// nothing while the dialog is hidden.
				if (!dialog.isVisible()) {
					dialog.show();
					refreshDialog();
				}
			}
		});

		tblOrders.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every selection change updates the dialog, but only while it is visible.
				refreshDialog();
			}
		});
	}

	/**
	 * Empties the rows and the dialog; capacity is left as it was.
	 */
	public void clear() {
		tblOrders.removeAll();
		dialog.clear();
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * The header comes from the column titles; each row is rebuilt from its stored order through
	 * getText rather than read from the cells. A cancelled dialog (null path) or a blank path
	 * writes nothing.
	 */
	public void dumpCsv() {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setText("Save");
		fd.setFilterPath(SystemUtils.getUserHome().getAbsolutePath());
		fd.setFilterExtensions(new String[] { "*.csv" });
		String path = fd.open();

		if (path == null || path.trim().length() == 0) {
			return;
		}

		CsvPrinter csvPrinter = new CsvFilePrinter(new File(path));
		csvPrinter.open();

		List<String> title = new ArrayList<String>();

		for (TableColumn tc : tblOrders.getColumns()) {
			title.add(tc.getText());
		}
		csvPrinter.write(title.toArray(new String[0]));

		for (TableItem ti : tblOrders.getItems()) {
			csvPrinter.write(getText((ClientOrder) ti.getData()));
		}

		csvPrinter.close();
	}

	public void insertFirst(final ClientOrder order) {
		// The loop runs backward so that removing row i does not shift rows still to be checked;
		// every row with a matching id is removed, duplicates included.
		for (int i = tblOrders.getItemCount() - 1; i >= 0; i--) {
			ClientOrder o = (ClientOrder) tblOrders.getItem(i).getData();
			if (o.getClientOrderId().equals(order.getClientOrderId())) {
				tblOrders.remove(i);
			}
		}

		// Index 0 puts the new row at the top.
		TableItem first = new TableItem(tblOrders, SWT.NONE, 0);
		first.setImage(0, IMAGE_TABLE_HEIGHT);
		first.setText(getText(order));
		first.setData(order);

		if (capacity <= 0) {
			return;
		}

		// Extra rows are cut from the bottom. With capacity 3 and 5 rows, i runs 4 then 3, leaving
		// rows 0 to 2. If the selected row is about to go, the selection moves up one row and the
		// dialog is refreshed, so it keeps showing a row that remains.
		for (int i = tblOrders.getItemCount() - 1; i >= capacity; i--) {
			if (tblOrders.getSelectionIndex() == i) {
				tblOrders.setSelection(i - 1);
				refreshDialog();
			}
			tblOrders.remove(i);
		}
	}

	public void insertLast(final ClientOrder order) {
		for (int i = tblOrders.getItemCount() - 1; i >= 0; i--) {
			ClientOrder o = (ClientOrder) tblOrders.getItem(i).getData();
			if (o.getClientOrderId().equals(order.getClientOrderId())) {
				tblOrders.remove(i);
			}
		}

		// With no index the row is appended at the bottom.
		TableItem first = new TableItem(tblOrders, SWT.NONE);
		first.setImage(0, IMAGE_TABLE_HEIGHT);
		first.setText(getText(order));
		first.setData(order);

		if (capacity <= 0) {
			return;
		}

		// The loop runs count minus capacity times and removes row 0 each time. With capacity 3
		// and 5 rows, i runs 2 then 1, dropping the two top rows. A selected top row passes its
		// selection to row 1, which becomes row 0 after the removal.
		for (int i = tblOrders.getItemCount() - capacity; i > 0; i--) {
			if (tblOrders.getSelectionIndex() == 0) {
				tblOrders.setSelection(1);
				refreshDialog();
			}
			tblOrders.remove(0);
		}
	}

	/**
	 * Shows the selected row's order in the dialog; returns without change when the dialog is
	 * hidden or no row is selected.
	 */
	private void refreshDialog() {
		if (!dialog.isVisible()) {
			return;
		}

		int index = tblOrders.getSelectionIndex();
		if (index < 0) {
			return;
		}

		TableItem item = tblOrders.getItem(index);
		dialog.refresh((ClientOrder) item.getData());
	}

	/**
	 * Returns sixteen strings in column order. The client order id is added as it is; every other
	 * null field shows as "-".
	 */
	private String[] getText(ClientOrder order) {
		List<String> text = new ArrayList<String>();

		text.add(order.getClientOrderId());
		text.add(order.getOrderId() == null ? "-" : order.getOrderId());
		// Times are formatted to the millisecond so that orders close together in time stay
		// distinguishable.
		text.add(order.getOrderTime() == null ? "-" : DateTimeUtils.format(order.getOrderTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		text.add(order.getOrderStatus() == null ? "-" : order.getOrderStatus().name());
		text.add(order.getOrderRejectReason() == null ? "-" : order.getOrderRejectReason().name());
		text.add(order.getCurrencyPair() == null ? "-" : order.getCurrencyPair().toString());
		text.add(order.getSide() == null ? "-" : order.getSide().name());
		// toPlainString writes plain decimal digits without exponent notation, so the exported
		// amounts read as ordinary numbers.
		text.add(order.getOrderAmount() == null ? "-" : order.getOrderAmount().toPlainString());
		text.add(order.getOrderPrice() == null ? "-" : order.getOrderPrice().toPlainString());
		text.add(order.getSlippage() == null ? "-" : order.getSlippage().toPlainString());
		text.add(order.getOrderPriceId() == null ? "-" : order.getOrderPriceId());
		text.add(order.getExecutionRejectReason() == null ? "-" : order.getExecutionRejectReason().name());
		text.add(order.getExecutionPrice() == null ? "-" : order.getExecutionPrice().toPlainString());
		text.add(order.getExecutionTime() == null ? "-" : DateTimeUtils.format(order.getExecutionTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		text.add(order.getExecutionDate() == null ? "-" : order.getExecutionDate().toString());
		text.add(order.getSettleDate() == null ? "-" : order.getSettleDate().toString());

		return text.toArray(new String[0]);
	}
}
