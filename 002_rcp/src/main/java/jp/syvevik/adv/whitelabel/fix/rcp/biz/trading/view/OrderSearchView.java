/*
 * Builds an order search panel with a row of filter inputs (client order id, start date and time,
 * currency pair, result limit) above a table of client orders, all placed with fixed pixel bounds.
 * Once the widgets exist, postInitGUI creates the controller, registers it for socket messages,
 * copies the model's starting values into the inputs and adds listeners that write choices back
 * into the model. Pressing Search copies the order time and id into the model, disables the button
 * and asks the controller to search. reset then refills the table from the model's orders and
 * enables the button again. A dispose listener unregisters the controller.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import java.util.Calendar;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.OrderSearchController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.OrderSearchModel;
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

public class OrderSearchView extends Composite implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderSearchView.class);

    private Label lblClientOrderId;
    private Text txtClientOrderId;
    private Label lblOrderTime;
    private DateTime dateOrderTime;
    private DateTime timeOrderTime;
    private Label lblCcy;
    private Combo cmbCcy;
    private Label lblLimit;
    private Combo cmbLimit;
    private Button btnSearch;
    private ClientOrderTable tblOrders;

    private OrderSearchController controller;

    public OrderSearchView(Composite parent, int style) {
        super(parent, style);
        initGUI();
    }

    /**
     * Every widget is created before postInitGUI runs, because postInitGUI reads and wires them.
     * Any exception is only logged, which can leave the view partly built.
     */
    private void initGUI() {
        try {
            preInitGUI();
            // With no layout manager, the setBounds values below are used exactly as given. Only
            // the table is moved again later, by the resize listener.
            this.setLayout(null);
            this.setSize(816, 400);
            {
                lblClientOrderId = new Label(this, SWT.RIGHT);
                lblClientOrderId.setText("Client Order Id:");
                lblClientOrderId.setBounds(5, 8, 105, 18);
            }
            {
                txtClientOrderId = new Text(this, SWT.SINGLE | SWT.BORDER);
                // Limits input to 30 characters.
                txtClientOrderId.setTextLimit(30);
                txtClientOrderId.setBounds(115, 5, 120, 20);
            }
            {
                lblOrderTime = new Label(this, SWT.RIGHT);
                lblOrderTime.setText("Order Time (from):");
                lblOrderTime.setBounds(240, 8, 115, 18);
            }
            {
                dateOrderTime = new DateTime(this, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
                dateOrderTime.setBounds(360, 5, 90, 20);
            }
            {
                timeOrderTime = new DateTime(this, SWT.TIME | SWT.MEDIUM | SWT.BORDER);
                timeOrderTime.setBounds(455, 5, 75, 20);
            }
            {
                lblCcy = new Label(this, SWT.RIGHT);
                lblCcy.setText("Ccy:");
                lblCcy.setBounds(535, 8, 30, 18);
            }
            {
                cmbCcy = new Combo(this, SWT.READ_ONLY | SWT.BORDER);
                cmbCcy.setBounds(570, 5, 80, 20);
            }
            {
                lblLimit = new Label(this, SWT.RIGHT);
                lblLimit.setText("Limit:");
                lblLimit.setBounds(655, 8, 40, 18);
            }
            {
                cmbLimit = new Combo(this, SWT.READ_ONLY | SWT.BORDER);
                cmbLimit.setText("100");
                cmbLimit.setBounds(700, 5, 45, 20);
            }
            {
                btnSearch = new Button(this, SWT.PUSH | SWT.CENTER);
                btnSearch.setText("Search");
                btnSearch.setBounds(755, 5, 60, 20);
            }
            {
                tblOrders = new ClientOrderTable(this, SWT.NONE);
                // The table starts below the 30-pixel filter row. Its size is recomputed whenever
                // the view is resized.
                tblOrders.setBounds(5, 30, 804, 365);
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
        // The controller owns the model used below, and it needs this view before it is registered
        // to receive socket messages.
        controller = new OrderSearchController();
        controller.setView(this);
        ApplicationContext.addSocketMessageProcessor(controller);
        
        // initialize value
        OrderSearchModel model = controller.getModel();
        tblOrders.setCapacity(0);
        
        // A null id in the model is shown as an empty field.
        txtClientOrderId.setText(model.getClientOrderId() == null ? "" : model.getClientOrderId());
        // The date and time pickers are filled field by field from the model's order time.
        dateOrderTime.setYear(DateTimeUtils.getYear(model.getOrderTime()));
        dateOrderTime.setMonth(DateTimeUtils.getMonth(model.getOrderTime()));
        dateOrderTime.setDay(DateTimeUtils.getDayOfMonth(model.getOrderTime()));
        timeOrderTime.setHours(DateTimeUtils.getHourOfDay(model.getOrderTime()));
        timeOrderTime.setMinutes(DateTimeUtils.getMinute(model.getOrderTime()));
        timeOrderTime.setSeconds(DateTimeUtils.getSecond(model.getOrderTime()));
        cmbCcy.setItems(CurrencyPairService.toString(model.getAllCurrencyPairs(), "-"));
        // With no currency pair in the model, the combo shows "-".
        cmbCcy.setText((model.getCurrencyPair() == null) ? "-" : model.getCurrencyPair().toString());
        cmbLimit.setItems(new String[] {"50", "100", "500"});
        // The limit combo gets its items first, because a read-only combo only accepts text that
        // matches one of its items.
        cmbLimit.setText(String.valueOf(model.getLimit()));

        // Listener
        
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Unregisters the controller so socket messages are no longer sent to it once its
                // widgets are disposed.
                ApplicationContext.removeSocketMessageProcessor(controller);
            }
        });
        addControlListener(new ControlListener() {
            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                // Keeps a 5-pixel margin on each side and 30 pixels for the filter row. For
                // example, a client area of 816 by 400 gives a table 806 wide and 365 high.
                Rectangle area = getClientArea();
                tblOrders.setBounds(5, 30, area.width - 10, area.height - 35);
            }
        });
        txtClientOrderId.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Any text in the id field disables all other filters, and emptying the field
                // enables them again. The check runs on every key release.
                boolean hasText = txtClientOrderId.getText().length() > 0;
                cmbCcy.setEnabled(!hasText);
                cmbLimit.setEnabled(!hasText);
                dateOrderTime.setEnabled(!hasText);
                timeOrderTime.setEnabled(!hasText);
            }
        });
        cmbCcy.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Any combo text that CurrencyPair.isValid rejects clears the currency filter by
                // storing null. Any other text is parsed into a pair.
                if (!CurrencyPair.isValid(cmbCcy.getText())) {
                    controller.getModel().setCurrencyPair(null);
                } else {
                    controller.getModel().setCurrencyPair(CurrencyPair.valueOf(cmbCcy.getText())); 
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        cmbLimit.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Every item in this read-only combo is a numeric string, so the selected text
                // parses as an int.
                controller.getModel().setLimit(Integer.parseInt(cmbLimit.getText())); 
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        btnSearch.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The Calendar starts at the current moment, and then every field down to
                // milliseconds is overwritten. SWT's DateTime reports the month as 0 to 11, the
                // same scale as Calendar.MONTH, so March comes back as 2 and is passed through
                // unchanged.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, dateOrderTime.getYear());
                c.set(Calendar.MONTH, dateOrderTime.getMonth());
                c.set(Calendar.DAY_OF_MONTH, dateOrderTime.getDay());
                c.set(Calendar.HOUR_OF_DAY, timeOrderTime.getHours());
                c.set(Calendar.MINUTE, timeOrderTime.getMinutes());
                c.set(Calendar.SECOND, timeOrderTime.getSeconds());
                c.set(Calendar.MILLISECOND, 0);
                // The currency pair and limit are already in the model from their own listeners.
                // Only the time and id are copied at search time.
                controller.getModel().setOrderTime(c.getTime());
                controller.getModel().setClientOrderId(txtClientOrderId.getText());
                // The button stays disabled until reset runs. If search throws, the error is
                // logged and shown, and the button is enabled again here.
                btnSearch.setEnabled(false);
                try {
                    controller.search();
                } catch (Exception ex) {
                    LOGGER.error("failed to search", ex);
                    MessageDialog.openError(getShell(), "Error", "failed to search, detail: " + ex.getMessage());
                    btnSearch.setEnabled(true);
                }
            }
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });                             
        tblOrders.addListener(SWT.MeasureItem , new Listener() {
        	@Override
        	public void handleEvent(Event event) {
        		// Gives every table row a fixed height of 18 pixels.
        		event.height = 18;
        	}
        });
    }

    @Override
    public void onAction(Action action) {
        // A CSV action writes out the table and a clear action empties it. Any other action is
        // ignored.
        if (action instanceof CsvAction) {
            tblOrders.dumpCsv();
        } else if (action instanceof ClearAction) {
            tblOrders.clear();
        }
    }

    /**
     * Rebuilds the table from the model's current orders, appending each in list order, and makes
     * Search usable again.
     */
    public void reset() {
        btnSearch.setEnabled(true);
        tblOrders.clear();
        for (ClientOrder order : controller.getModel().getOrders()) {
            tblOrders.insertLast(order);
        }
    }
}
