/*
 * Shows a scrolling history of quotes for one currency pair, chosen from a combo box, with an
 * auto-refresh check box above a quote table. After building the widgets, the view creates a
 * QuoteHistoryController and registers it as a socket message processor until the view is
 * disposed. Control states are seeded from the controller's model, and user changes are written
 * back into that model. New rates arrive through append(). reset() rebuilds the table from the
 * model's stored rates for the selected pair.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller.QuoteHistoryController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteHistoryModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.CsvAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quote History View
 */
public class QuoteHistoryView extends Composite implements View {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteHistoryView.class);

	// controls
	private Label lblCcy;
	private Combo cmbCcy;
	private Button btnAutoRefresh;
	/**
	 * Table that receives every displayed rate. Its capacity is taken from the model.
	 */
	private QuoteTable tblQuotes;

	// controller
	private QuoteHistoryController controller;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 */
	public QuoteHistoryView(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	/**
	 * Initializes GUI components
	 */
	private void initGUI() {
		try {
			// Empty hook, called before any widget is created.
			preInitGUI();
			setLayout(null);
			this.setSize(400, 300);
			{
				lblCcy = new Label(this, SWT.RIGHT);
				lblCcy.setBounds(5, 8, 30, 18);
				lblCcy.setText("Ccy:");
			}
			{
				cmbCcy = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
				cmbCcy.setBounds(40, 5, 80, 20);
			}
			{
				btnAutoRefresh = new Button(this, SWT.CHECK | SWT.LEFT);
				btnAutoRefresh.setText("Auto Refresh");
				btnAutoRefresh.setBounds(130, 5, 90, 20);
			}
			{
				tblQuotes = new QuoteTable(this, 0);
				// Initial bounds match the resize rule below: for a 400×300 area, the table is
				// 390×265.
				tblQuotes.setBounds(5, 30, 390, 265);
			}
			this.layout();
			postInitGUI();
		} catch (Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	/**
	 * Pre-initializes GUI components
	 */
	private void preInitGUI() {
		// does nothing
	}

	/**
	 * Post-initializes GUI components
	 */
	private void postInitGUI() {
		// bind controller
		controller = new QuoteHistoryController();
		// Registration links the controller to this view so it receives socket messages. The
		// dispose listener below removes it again, so it stops receiving them after the view is
		// gone.
		controller.setView(this);
		ApplicationContext.addSocketMessageProcessor(controller);

		// From here on, initial control states are copied from the model, so the view opens with
		// the model's capacity, auto-refresh flag and currency pair.
		QuoteHistoryModel model = controller.getModel();

		// Grid
		tblQuotes.setCapacity(model.getCapacity());

		// Auto Refresh
		btnAutoRefresh.setSelection(model.isAutoRefresh());

		// CurrencyPair
		cmbCcy.setItems(CurrencyPairService.toString(model.getAllCurrencyPairs()));
		// The combo items are built from the model's currency pairs, so its text can later be
		// turned back into a pair with CurrencyPair.valueOf.
		cmbCcy.setText(model.getCurrencyPair().toString());

		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				ApplicationContext.removeSocketMessageProcessor(controller);
			}
		});

		this.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getClientArea();
				// Keeps a 5 px margin on the left and right and a 30 px strip for the controls at
				// the top: a 600×400 area gives a 590×365 table.
				tblQuotes.setBounds(5, 30, area.width - 10, area.height - 35);
			}
		});

		cmbCcy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				QuoteHistoryModel model = controller.getModel();
				// Changing the pair updates the model, then reset() refills the table with the
				// stored rates for the new pair.
				model.setCurrencyPair(CurrencyPair.valueOf(cmbCcy.getText()));
				reset();
			}
		});

		btnAutoRefresh.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				QuoteHistoryModel model = controller.getModel();
				// Only switching auto-refresh on triggers a reset. Switching it off leaves the
				// current table contents in place.
				model.setAutoRefresh(btnAutoRefresh.getSelection());
				if (model.isAutoRefresh()) {
					reset();
				}
			}
		});
	}

	/**
	 * Handle action
	 * 
	 * {@link View#onAction(Action)}
	 */
	@Override
	public void onAction(Action action) {
		// Any action other than CSV or Clear is ignored.
		if (action instanceof CsvAction) {
			tblQuotes.dumpCsv();
		} else if (action instanceof ClearAction) {
			tblQuotes.clear();
		}
	}

	/**
	 * Append a rate
	 * 
	 * @param rate
	 */
	public void append(Rate rate) {
		// Inserted at the top, so the newest rate appears first.
		tblQuotes.insertFirst(rate);
	}

	/**
	 * Reset contents
	 */
	public void reset() {
		// The table is emptied first, so rates are never duplicated.
		tblQuotes.clear();
		QuoteHistoryModel model = controller.getModel();
		// Each rate is inserted at the top, so the table ends up in reverse list order: rates [r1,
		// r2, r3] display as r3, r2, r1.
		for (Rate rate : model.getRates(model.getCurrencyPair())) {
			tblQuotes.insertFirst(rate);
		}
	}
}
