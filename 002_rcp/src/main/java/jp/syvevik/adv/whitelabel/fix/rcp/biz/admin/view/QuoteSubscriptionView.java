/*
 * SWT panel that lists every known currency pair in a table, one row each, with a Subscribe button
 * in the first column and cells for quote request id, reject reason and subscription time. While
 * building, it creates its controller, registers it with the shared socket connector, fills the
 * rows, arranges to unregister on dispose, and finally asks the server for the current
 * subscriptions. Each notification triggers refresh, which matches rows to subscriptions by the
 * currency pair's text and fills in their cells.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.common.util.QuoteSubscription;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller.QuoteSubscriptionController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.QuoteSubscriptionModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.AllAction;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteSubscriptionView extends Composite implements View {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteSubscriptionView.class);
	private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NONE);
	/**
	 * A blank 1x20 image placed on each row's first cell, giving rows enough height for the
	 * embedded button.
	 */
	private static Image IMAGE_TABLE_HEIGHT = new Image(null, 1, 20);

	private Table tblSubscriptions;
	private TableColumn tcSubscribe;
	private TableColumn tcCurrencyPair;
	private TableColumn tcQuoteReqId;
	private TableColumn tcRejectReason;
	private TableColumn tcSubscriptionTime;

	private QuoteSubscriptionController controller;

	/**
	 * The style argument is not used; the composite always gets SWT.BORDER.
	 */
	public QuoteSubscriptionView(Composite parent, int style) {
		super(parent, SWT.BORDER);
		initGUI();
	}

	/**
	 * Any exception while building is logged and swallowed, so the panel can be left partly built
	 * and without a registered controller.
	 */
	private void initGUI() {
		try {
			preInitGUI();
			GridLayout thisLayout = new GridLayout();
			thisLayout.makeColumnsEqualWidth = true;
			setLayout(thisLayout);
			this.setSize(603, 240);
			{
				GridData table1LData = new GridData();
				table1LData.grabExcessVerticalSpace = true;
				table1LData.verticalAlignment = GridData.FILL;
				table1LData.grabExcessHorizontalSpace = true;
				table1LData.horizontalAlignment = GridData.FILL;
				tblSubscriptions = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
				tblSubscriptions.setLayoutData(table1LData);
				tblSubscriptions.setFont(TEXT_FONT);
				tblSubscriptions.setHeaderVisible(true);
				tblSubscriptions.setLinesVisible(true);
				{
					// Fixed width and not resizable, so the Subscribe button that fills this cell
					// keeps its size; the header is left blank.
					tcSubscribe = new TableColumn(tblSubscriptions, SWT.LEFT);
					tcSubscribe.setText("");
					tcSubscribe.setResizable(false);
					tcSubscribe.setWidth(70);
				}
				{
					tcCurrencyPair = new TableColumn(tblSubscriptions, SWT.LEFT);
					tcCurrencyPair.setText("Currency Pair");
					tcCurrencyPair.setResizable(true);
					tcCurrencyPair.setWidth(120);
				}
				{
					tcQuoteReqId = new TableColumn(tblSubscriptions, SWT.LEFT);
					tcQuoteReqId.setText("Quote Req Id");
					tcQuoteReqId.setResizable(true);
					tcQuoteReqId.setWidth(180);
				}
				{
					tcRejectReason = new TableColumn(tblSubscriptions, SWT.LEFT);
					tcRejectReason.setText("Reject Reason");
					tcRejectReason.setResizable(true);
					tcRejectReason.setWidth(160);
				}
				{
					tcSubscriptionTime = new TableColumn(tblSubscriptions, SWT.LEFT);
					tcSubscriptionTime.setText("Subscription Time");
					tcSubscriptionTime.setResizable(true);
					tcSubscriptionTime.setWidth(200);
				}
			}
			layout();
			postInitGUI();
		} catch (Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	private void preInitGUI() {

	}

	/**
	 * The order matters: the view is set on the controller before it is registered, so a
	 * notification never finds a null view. The list request is sent last, after every row exists,
	 * so its reply has rows to fill.
	 */
	private void postInitGUI() {
		controller = new QuoteSubscriptionController();
		controller.setView(this);
		ApplicationContext.addSocketMessageProcessor(controller);
		// Rows hold the pair as a string in their data; refresh uses it as the lookup key, and the
		// button turns it back into a CurrencyPair.
		String[] currencyPairs = CurrencyPairService.toString(controller.getModel().getAllCurrencyPairs());
		for (final String currencyPair : currencyPairs) {
			// Five cells, one per column: the first stays empty under the button, and the last
			// three show "-" until a subscription for this pair arrives.
			List<String> text = new ArrayList<String>();
			text.add("");
			text.add(currencyPair.toString());
			text.add("-");
			text.add("-");
			text.add("-");

			final TableItem ti = new TableItem(tblSubscriptions, SWT.NONE);
			ti.setImage(0, IMAGE_TABLE_HEIGHT);
			ti.setText(text.toArray(new String[0]));
			ti.setData(currencyPair);

			// The editor grabs the whole cell so the button covers column 0 of this row.
			TableEditor editor = new TableEditor(tblSubscriptions);
			editor.grabVertical = true;
			editor.grabHorizontal = true;
			Button btnLogout = new Button(tblSubscriptions, SWT.NONE);
			btnLogout.setText("Subscribe");
			btnLogout.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Each listener captures its own row's pair string, so a click subscribes only
					// that pair.
					controller.subscribe(CurrencyPair.valueOf(currencyPair));
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			editor.setEditor(btnLogout, ti, 0);
		}

		// Unregistering on dispose stops the connector from handing notifications to a controller
		// whose view is gone.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				ApplicationContext.removeSocketMessageProcessor(controller);
			}
		});

		controller.listQuoteSubscription();
	}

	@Override
	public void onAction(Action action) {
		// Only AllAction is handled; every other action is ignored.
		if ( action instanceof AllAction ) subscribeAll();
	}

	/**
	 * Sends one subscribe request per known pair; a failed send is logged by the controller and
	 * the loop carries on with the next pair.
	 */
	public void subscribeAll() {
		QuoteSubscriptionModel model = controller.getModel();
		for (CurrencyPair currencyPair : model.getAllCurrencyPairs()) {
			controller.subscribe(currencyPair);
		}
	}

	/**
	 * Builds a map from pair text to subscription, then walks the rows. If the list holds the same
	 * pair twice, the later entry wins. Rows with no match are reset to "-", so a pair dropped
	 * from the server's list is cleared here rather than keeping stale values.
	 */
	public void refresh() {
		QuoteSubscriptionModel model = controller.getModel();
		Map<String, QuoteSubscription> map = new HashMap<String, QuoteSubscription>();
		for (QuoteSubscription sub : model.getSubscriptions()) map.put(sub.getCurrencyPair().toString(), sub);
		for (TableItem item : tblSubscriptions.getItems()) {
			String currencyPair = (String)item.getData();
			QuoteSubscription sub = map.get(currencyPair);
			if (sub == null) {
				item.setText(2, "-");
				item.setText(3, "-");
				item.setText(4, "-");
				continue;
			}
			// A missing request id or reject reason shows as "-"; the reason is shown by its enum
			// constant name.
			item.setText(2, (sub.getQuoteReqId() == null ? "-" : sub.getQuoteReqId()));
			item.setText(3, (sub.getRejectReason() == null ? "-" : sub.getRejectReason().name()));
			// The time is printed to millisecond precision, such as year-month-day then hours,
			// minutes, seconds and milliseconds.
			item.setText(4, DateTimeUtils.format(sub.getSubscriptionTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
		}
	}

}
