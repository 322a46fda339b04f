/*
 * Lets the user search stored quotes by rate id, or else by a start date and time, currency pair
 * and row limit, and shows the results in a quote table. Each control writes into a
 * QuoteSearchModel held by a QuoteSearchController, which is registered as a socket message
 * processor until the view is disposed. Pressing Search copies the date, time and rate id into the
 * model, disables the button and calls controller.search(). reset() then re-enables the button and
 * lists the model's result rates in order. Typing a rate id disables the other criteria.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view;

import java.util.Calendar;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller.QuoteSearchController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteSearchModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.CsvAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quote Search View
 */
public class QuoteSearchView extends Composite implements View {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteSearchView.class);

	// controls
	private Label lblRateId;
	private Text txtRateId;
	private Label lblRateTime;
	private DateTime dateRateTime;
	private DateTime timeRateTime;
	private Label lblCcy;
	private Combo cmbCcy;
	private Label lblLimit;
	private Combo cmbLimit;
	private Button btnSearch;
	/**
	 * Result table, filled only by reset().
	 */
	private QuoteTable tblQuotes;

	// controller
	private QuoteSearchController controller;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param style
	 */
	public QuoteSearchView(Composite parent, int style) {
		super(parent, style);
		initGUI();
	}

	/**
	 * Initializes GUI components
	 */
	private void initGUI() {
		try {
			preInitGUI();
			setLayout(null);
			this.setSize(816, 400);
			{
				lblRateId = new Label(this, SWT.RIGHT);
				lblRateId.setText("Rate Id:");
				lblRateId.setBounds(5, 8, 60, 18);
			}
			{
				txtRateId = new Text(this, SWT.SINGLE | SWT.BORDER);
				// At most 40 characters can be typed as a rate id.
				txtRateId.setTextLimit(40);
				txtRateId.setBounds(70, 5, 120, 20);
			}
			{
				lblRateTime = new Label(this, SWT.RIGHT);
				lblRateTime.setText("Rate Time (from):");
				lblRateTime.setBounds(195, 8, 115, 18);
			}
			{
				// Date and time are edited in two separate widgets and combined into one timestamp
				// only when Search is pressed.
				dateRateTime = new DateTime(this, SWT.DATE | SWT.BORDER | SWT.MEDIUM);
				dateRateTime.setBounds(315, 5, 90, 20);
			}
			{
				timeRateTime = new DateTime(this, SWT.TIME | SWT.BORDER | SWT.MEDIUM);
				timeRateTime.setBounds(410, 5, 75, 20);
			}
			{
				lblCcy = new Label(this, SWT.RIGHT);
				lblCcy.setText("Ccy:");
				lblCcy.setBounds(490, 8, 30, 18);
			}
			{
				cmbCcy = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
				cmbCcy.setBounds(525, 5, 80, 20);
			}
			{
				lblLimit = new Label(this, SWT.RIGHT);
				lblLimit.setText("Limit:");
				lblLimit.setBounds(610, 8, 40, 18);
			}
			{
				cmbLimit = new Combo(this, SWT.BORDER | SWT.READ_ONLY);
				cmbLimit.setText("100");
				cmbLimit.setBounds(655, 5, 45, 20);
			}
			{
				btnSearch = new Button(this, SWT.CENTER | SWT.PUSH);
				btnSearch.setText("Search");
				btnSearch.setBounds(710, 5, 60, 20);
			}
			{
				tblQuotes = new QuoteTable(this, 0);
				// Initial bounds match the resize rule: an 816×400 area gives an 804×365 table.
				tblQuotes.setBounds(5, 30, 804, 365);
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
		controller = new QuoteSearchController();
		controller.setView(this);
		// The dispose listener below undoes this registration.
		ApplicationContext.addSocketMessageProcessor(controller);

		QuoteSearchModel model = controller.getModel();

		// Grid
		tblQuotes.setCapacity(0);

		// Rate Id
		txtRateId.setText(model.getRateId() == null ? "" : model.getRateId());

		// Rate Time
		dateRateTime.setYear(DateTimeUtils.getYear(model.getRateTime()));
		dateRateTime.setMonth(DateTimeUtils.getMonth(model.getRateTime()));
		dateRateTime.setDay(DateTimeUtils.getDayOfMonth(model.getRateTime()));
		timeRateTime.setHours(DateTimeUtils.getHourOfDay(model.getRateTime()));
		timeRateTime.setMinutes(DateTimeUtils.getMinute(model.getRateTime()));
		timeRateTime.setSeconds(DateTimeUtils.getSecond(model.getRateTime()));

		// CurrencyPair
		cmbCcy.setItems(CurrencyPairService.toString(model.getAllCurrencyPairs(), "-"));
		cmbCcy.setText(model.getCurrencyPair() == null ? "-" : model.getCurrencyPair().toString());

		// Limit
		cmbLimit.setItems(new String[] { "50", "100", "500" });
		cmbLimit.setText(String.valueOf(model.getLimit()));

		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				ApplicationContext.removeSocketMessageProcessor(controller);
			}
		});

		this.addControlListener(new ControlListener() {

			@Override
			public void controlMoved(ControlEvent e) {
				// does nothing
			}

			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = getClientArea();
				// Same resize rule as at startup: 5 px side margins and a 30 px strip reserved for
				// the search row.
				tblQuotes.setBounds(5, 30, area.width - 10, area.height - 35);
			}
		});

		txtRateId.addKeyListener(new KeyListener() {

			/**
			 * Key press event.
			 * 
			 * @param e
			 *            key event.
			 */
			@Override
			public void keyPressed(KeyEvent e) {
				// nothing to do.
			}

			/**
			 * Key release event.
			 * <p>
			 * While a rate id is entered, the other search conditions are disabled; otherwise they are enabled.
			 * 
			 * @param e
			 *            key event.
			 */
			@Override
			public void keyReleased(KeyEvent e) {
				// Enablement is re-evaluated on each key release, so clearing the rate id
				// re-enables the other criteria.
				boolean hasText = txtRateId.getText().length() > 0;

				// change enabled of input control
				cmbCcy.setEnabled(!hasText);
				cmbLimit.setEnabled(!hasText);
				dateRateTime.setEnabled(!hasText);
				timeRateTime.setEnabled(!hasText);
			}
		});

		cmbCcy.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// "-" and any other text that is not a valid pair set the model's pair to null.
				if (!CurrencyPair.isValid(cmbCcy.getText())) {
					// empty currency pair
					controller.getModel().setCurrencyPair(null);
				} else {
					controller.getModel().setCurrencyPair(CurrencyPair.valueOf(cmbCcy.getText()));
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// does nothing
			}
		});

		cmbLimit.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.getModel().setLimit(Integer.parseInt(cmbLimit.getText()));
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// does nothing
			}
		});

		btnSearch.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The calendar starts at the current time and every field is overwritten. SWT
				// DateTime months and Calendar.MONTH are both zero-based, so getMonth() is passed
				// through unchanged.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, dateRateTime.getYear());
				c.set(Calendar.MONTH, dateRateTime.getMonth());
				c.set(Calendar.DATE, dateRateTime.getDay());
				c.set(Calendar.HOUR_OF_DAY, timeRateTime.getHours());
				c.set(Calendar.MINUTE, timeRateTime.getMinutes());
				c.set(Calendar.SECOND, timeRateTime.getSeconds());
				// Milliseconds are zeroed because Calendar.getInstance() carries the current
				// milliseconds, which the widgets cannot show.
				c.set(Calendar.MILLISECOND, 0);
				controller.getModel().setRateTime(c.getTime());
				// The rate id is stored as typed, so an empty field gives the model "" rather than
				// null.
				controller.getModel().setRateId(txtRateId.getText());

				// The button stays disabled while a search is outstanding. It is re-enabled either
				// by the catch block below when search() throws, or by reset().
				btnSearch.setEnabled(false);
				try {
					controller.search();
				} catch (Exception ex) {
					LOGGER.error("failed to search", ex);
					// Shows the exception message to the user, in addition to logging it.
					MessageDialog.openError(getShell(), "Error", "failed to search, detail: " + ex.getMessage());
					btnSearch.setEnabled(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// does nothing
			}
		});

		tblQuotes.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Fixes every table row at 18 px high.
				event.height = 18;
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
	 * Reset contents
	 */
	public void reset() {
		// Re-enabling here releases the lock taken when Search was pressed.
		btnSearch.setEnabled(true);
		tblQuotes.clear();
		for (Rate rate : controller.getModel().getRates()) {
			// Appended at the end, so the table keeps the model's order: results [r1, r2, r3]
			// display top to bottom as r1, r2, r3.
			tblQuotes.insertLast(rate);
		}
	}
}
