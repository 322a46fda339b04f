/*
 * Shows rate quotes as rows of an SWT table and keeps a detail dialog in step with the selected
 * row. Each row holds one Rate: its id, time, tradable flag, currency pair, and the first ask and
 * bid ladder levels. Callers push rates with insertFirst or insertLast. When a positive capacity
 * is set, each insert trims rows from the opposite end and first moves a selection that would be
 * removed onto a row that stays. Each row keeps its Rate as item data, so refreshDialog and
 * dumpCsv read the Rate back rather than the cell text, and getText alone turns a Rate into cell
 * strings.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.csv.CsvPrinter;
import jp.syvevik.adv.common.utils.csv.impl.CsvFilePrinter;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteTable extends Composite {
	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteTable.class);
	/**
	 * Held in static fields, so this font and the image below are created once on the default
	 * display and shared by every instance; this class never disposes them.
	 */
	private static Font TEXT_FONT = new org.eclipse.swt.graphics.Font(
			Display.getDefault(), "Courier", 8, SWT.NORMAL);
	/**
	 * A blank image 1 pixel wide and 18 tall, set on each row's first cell so the table sizes rows
	 * to at least its height.
	 */
	private static Image IMAGE_TABLE_HEIGHT = new Image(null, 1, 18);

	private Table tblQuotes;
	private TableColumn tcRateId;
	private TableColumn tcRateTime;
	private TableColumn tcTradable;
	private TableColumn tcCurrencyPair;
	private TableColumn tcAskPrice;
	private TableColumn tcAskUpperAmount;
	private TableColumn tcBigPrice;
	private TableColumn tcBigUpperAmount;
	/**
	 * Maximum number of rows kept by the insert methods; zero, the default, or any negative value
	 * turns trimming off.
	 */
	private int capacity;

	/**
	 * Created in postInitGUI and disposed together with this composite; while visible it shows the
	 * Rate of the selected row.
	 */
	private QuoteDetailDialog dialog;

	public QuoteTable(Composite parent, int style) {
		super(parent, style);
		this.initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		// Any exception during setup is logged and not rethrown, so the constructor returns even
		// if the table or dialog was not fully built.
		try {
			preInitGUI();

			GridLayout thisLayout = new GridLayout();
			thisLayout.makeColumnsEqualWidth = true;
			thisLayout.marginHeight = 0;
			thisLayout.marginWidth = 0;
			this.setLayout(thisLayout);
			this.setSize(300, 200);
			{
				GridData tblOrdersLData = new GridData();
				tblOrdersLData.verticalAlignment = GridData.FILL;
				tblOrdersLData.grabExcessVerticalSpace = true;
				tblOrdersLData.horizontalAlignment = GridData.FILL;
				tblOrdersLData.grabExcessHorizontalSpace = true;
				// Single full-row selection, so getSelectionIndex yields at most one index for
				// refreshDialog and the trimming loops.
				tblQuotes = new Table(this, SWT.FULL_SELECTION | SWT.SINGLE
						| SWT.BORDER);
				tblQuotes.setLayoutData(tblOrdersLData);
				tblQuotes.setFont(TEXT_FONT);
				tblQuotes.setHeaderVisible(true);
				tblQuotes.setLinesVisible(true);

				// Columns are created in the same order in which getText fills its array, and
				// dumpCsv takes its header from them; adding or moving a column means changing
				// both places.
				tcRateId = new TableColumn(tblQuotes, SWT.LEFT);
				tcRateId.setText("Rate Id");
				tcRateId.setWidth(300);

				tcRateTime = new TableColumn(tblQuotes, SWT.LEFT);
				tcRateTime.setText("Rate Time");
				tcRateTime.setWidth(200);

				tcTradable = new TableColumn(tblQuotes, SWT.LEFT);
				tcTradable.setText("Tradable");
				tcTradable.setWidth(80);

				tcCurrencyPair = new TableColumn(tblQuotes, SWT.LEFT);
				tcCurrencyPair.setText("Ccy");
				tcCurrencyPair.setWidth(70);

				tcAskPrice = new TableColumn(tblQuotes, SWT.RIGHT);
				tcAskPrice.setText("A-Price");
				tcAskPrice.setWidth(80);

				tcAskUpperAmount = new TableColumn(tblQuotes, SWT.RIGHT);
				tcAskUpperAmount.setText("A-Upper");
				tcAskUpperAmount.setWidth(90);

				tcBigPrice = new TableColumn(tblQuotes, SWT.RIGHT);
				tcBigPrice.setText("B-Price");
				tcBigPrice.setWidth(80);

				tcBigUpperAmount = new TableColumn(tblQuotes, SWT.RIGHT);
				tcBigUpperAmount.setText("B-Upper");
				tcBigUpperAmount.setWidth(90);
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
		// Opened on the shell that holds this table and disposed by the listener below when the
		// table goes away.
		dialog = new QuoteDetailDialog(getShell(), SWT.NONE);

		this.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dialog.dispose();
			}
		});
		tblQuotes.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click only opens a hidden dialog and then fills it from the current
				// selection; while it is visible, the selection listener keeps it current.
				if (!dialog.isVisible()) {
					dialog.show();
					refreshDialog();
				}
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		tblQuotes.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshDialog();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Empties the dialog as well, so it no longer shows a Rate whose row has just been removed.
	 */
	public void clear() {
		tblQuotes.removeAll();
		dialog.clear();
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void dumpCsv() {
		FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
		fd.setText("Save");
		fd.setFilterPath(SystemUtils.getUserHome().getAbsolutePath());
		String[] filterExt = { "*.csv" };
		fd.setFilterExtensions(filterExt);
		String path = fd.open();
		// A cancelled file dialog returns null; a blank path is handled the same way and nothing
		// is written.
		if (path == null || path.trim().length() == 0) {
			return;
		}

		CsvPrinter csvPrinter = new CsvFilePrinter(new File(path));
		csvPrinter.open();

		List<String> title = new ArrayList<String>();
		// The first line is the column titles; each following line is rebuilt from the row's Rate
		// through getText, in on-screen row order.
		for (TableColumn tc : tblQuotes.getColumns()) {
			title.add(tc.getText());
		}
		csvPrinter.write(title.toArray(new String[0]));

		for (TableItem ti : tblQuotes.getItems()) {
			csvPrinter.write(getText((Rate) ti.getData()));
		}

		csvPrinter.close();
	}

	public void insertFirst(Rate rate) {
		TableItem first = new TableItem(tblQuotes, SWT.NONE, 0);
		first.setImage(0, IMAGE_TABLE_HEIGHT);
		first.setText(getText(rate));
		first.setData(rate);

		// Trims from the bottom. With capacity 3 and four rows after the insert, i takes only the
		// value 3, so the oldest row goes. If that row is selected, the selection first moves up
		// one and the dialog is refreshed before the row is removed.
		if (capacity > 0) {
			for (int i = tblQuotes.getItemCount() - 1; i >= capacity; i--) {
				if (tblQuotes.getSelectionIndex() == i) {
					tblQuotes.setSelection(i - 1);
					refreshDialog();
				}
				tblQuotes.remove(i);
			}
		}
	}

	public void insertLast(Rate rate) {
		TableItem first = new TableItem(tblQuotes, SWT.NONE);
		first.setImage(0, IMAGE_TABLE_HEIGHT);
		first.setText(getText(rate));
		first.setData(rate);

		if (capacity > 0) {
			// Trims from the top. With capacity 3 and five rows, the loop runs twice and removes
			// index 0 each time. If row 0 is selected, the selection first moves to row 1, which
			// becomes row 0 after the removal, so the dialog ends up on a surviving row.
			for (int i = tblQuotes.getItemCount() - capacity; i > 0; i--) {
				if (tblQuotes.getSelectionIndex() == 0) {
					tblQuotes.setSelection(1);
					refreshDialog();
				}
				tblQuotes.remove(0);
			}
		}
	}

	/**
	 * Returns quietly when the dialog is hidden or no row is selected; otherwise passes the
	 * selected row's Rate to the dialog.
	 */
	private void refreshDialog() {
		if (!dialog.isVisible()) {
			return;
		}

		int index = tblQuotes.getSelectionIndex();
		if (index < 0) {
			return;
		}

		TableItem item = tblQuotes.getItem(index);
		dialog.refresh((Rate) item.getData());
	}

	/**
	 * Builds eight cell strings in column order; a null time, pair, price or amount becomes "-",
	 * and the tradable flag becomes "Y" or "N".
	 */
	private String[] getText(Rate rate) {
		List<String> text = new ArrayList<String>();

		text.add(rate.getRateId());
		text.add((rate.getRateTime() == null) ? "-" : DateTimeUtils.format(
				rate.getRateTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		text.add(rate.isTradable() ? "Y" : "N");
		text.add((rate.getCurrencyPair() == null) ? "-" : rate
				.getCurrencyPair().toString());

		// Only the first ask ladder and the first bid ladder are shown; a Rate whose ladder list
		// is empty makes get(0) throw.
		Rate.Ladder askLadder1 = (Rate.Ladder) rate.getAskLadders().get(0);
		text.add((askLadder1.getPrice() == null) ? "-" : askLadder1.getPrice()
				.toPlainString());
		text.add((askLadder1.getUpperAmount() == null) ? "-" : askLadder1
				.getUpperAmount().toPlainString());

		Rate.Ladder bidLadder1 = (Rate.Ladder) rate.getBidLadders().get(0);
		text.add((bidLadder1.getPrice() == null) ? "-" : bidLadder1.getPrice()
				.toPlainString());
		text.add((bidLadder1.getUpperAmount() == null) ? "-" : bidLadder1
				.getUpperAmount().toPlainString());

		return text.toArray(new String[0]);
	}
}
