/*
 * Shows the order history for one currency pair in a table, with a combo to choose the pair and a
 * checkbox for auto refresh. The view creates its controller, registers it as a socket message
 * processor, and reads from the model the table capacity, the auto-refresh flag, the pair list and
 * the current pair. Choosing a pair or turning auto refresh on rebuilds the table from the model's
 * orders, and append adds single orders at the top. CSV and clear actions go straight to the
 * table.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.OrderHistoryController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.OrderHistoryModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.CsvAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderHistoryView extends Composite implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrderHistoryView.class);

    private Label lblCcy;
    private Combo cmbCcy;
    private Button btnAutoRefresh;
    private ClientOrderTable tblOrders;
    private OrderHistoryController controller;

    public OrderHistoryView(Composite parent, int style) {
        super(parent, style);
        initGUI();
    }

    private void initGUI() {
        try {
            preInitGUI();
            // The null layout uses absolute bounds: the starting 400x300 size and the table bounds
            // leave 5 px margins, with 30 px at the top for the controls.
            this.setLayout(null);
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
                tblOrders = new ClientOrderTable(this, SWT.NONE);
                tblOrders.setBounds(5, 30, 390, 265);
            }
            this.layout();
            postInitGUI();
        } catch (Exception e) {
            // Construction failures are only logged, so the view can be left without a controller
            // or listeners.
            LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {
    }

    private void postInitGUI() {
        this.controller = new OrderHistoryController();
        this.controller.setView(this);
        ApplicationContext.addSocketMessageProcessor(controller);
        OrderHistoryModel model = this.controller.getModel();
        // The table capacity comes from the model and is set before any row is added.
        tblOrders.setCapacity(model.getCapacity());
        btnAutoRefresh.setSelection(model.isAutoRefresh());
        // The combo items are the string forms of the model's pairs. The current pair must be
        // non-null here, and the selection handler parses the text back with CurrencyPair.valueOf,
        // so the item strings must be forms it accepts.
        cmbCcy.setItems(CurrencyPairService.toString(model.getAllCurrencyPairs()));
        cmbCcy.setText(model.getCurrencyPair().toString());

        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Only unregisters the controller; nothing else is released here.
                ApplicationContext.removeSocketMessageProcessor(controller);
            }
        });

        addControlListener(new ControlListener() {

            @Override
            public void controlMoved(ControlEvent e) {
            }

            @Override
            public void controlResized(ControlEvent e) {
                Rectangle area = getClientArea();
                // Keeps 5 px margins on the left, right and bottom: width minus 10, height minus
                // the 30 px top band and 5 px.
                tblOrders.setBounds(5, 30, area.width - 10, area.height - 35);
            }
        });

        cmbCcy.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                OrderHistoryModel model = controller.getModel();
                // Stores the newly chosen pair, then rebuilds the table for it.
                model.setCurrencyPair(CurrencyPair.valueOf(cmbCcy.getText()));
                reset();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        btnAutoRefresh.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                OrderHistoryModel model = controller.getModel();
                // Turning auto refresh on rebuilds the table to catch up. Turning it off only
                // stores the flag and leaves the rows as they are.
                model.setAutoRefresh(btnAutoRefresh.getSelection());

                if (model.isAutoRefresh()) {
                    reset();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }

    @Override
    public void onAction(Action action) {
        // Action types other than CSV and clear are ignored.
        if (action instanceof CsvAction) {
            tblOrders.dumpCsv();
        } else if (action instanceof ClearAction) {
            tblOrders.clear();
        }
    }

    public void append(ClientOrder order) {
        // insertFirst puts the newest order at the top.
        tblOrders.insertFirst(order);
    }

    public void reset() {
        tblOrders.clear();
        OrderHistoryModel model = controller.getModel();

        // Each order is inserted at the top, so the table shows the model's list in reverse:
        // orders A, B, C appear as C, B, A.
        for (ClientOrder order : model.getOrders(model.getCurrencyPair())) {
            tblOrders.insertFirst(order);
        }
    }

}
