/*
 * An end-to-end JUnit test of one trade. It opens the order history and the spot board in one
 * connected shell. It then waits for the market indicator and a spot panel to receive pushed
 * prices. Next it clicks the panel's ask price with an amount entered. Finally it expects a filled
 * BUY order to show up in the history and to be found by its client order id in the order search
 * view. Views, controllers and panels are reached through private fields by reflection, and each
 * wait pumps the SWT event loop.
 */
package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;

import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.MarketIndicatorController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.MarketIndicator;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotBoardView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotPanel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotPanelManager;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotPanelPrice;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The spot board and market indicator, order history and order search. */
public class TradingTest {

    private static final CurrencyPair USDJPY = CurrencyPair.valueOf("USD/JPY");

    @Test
    public void aTradeFromASpotPanelComesBackAsAnOrderInHistoryAndSearch() throws Exception {
        Shell shell = connectedShell();
        OrderHistoryView history = new OrderHistoryView(shell, SWT.NONE);
        show(shell);
        // The pair is chosen before the trade, so the history is already set to USD/JPY when the
        // order notification arrives.
        select((Combo) get(history, "cmbCcy"), "USD/JPY");
        SpotBoardView board = new SpotBoardView(shell, SWT.NONE);
        show(shell);

        // the market indicator gets live bid/ask
        final MarketIndicatorController indicator = get((MarketIndicator) get(board, "marketIndicator"), "controller");
        waitUntil("indicator rate", () -> indicator.getModel().getSpotRate(USDJPY) != null);

        // a panel for the pair, refreshed with the pushed prices
        SpotPanelManager manager = get(board, "spotPanelManager");
        manager.openSpotPanel(USDJPY);
        List<SpotPanel> panels = get(manager, "spotPanels");
        // Index 0 assumes the panel just opened is the first one in the manager's list.
        SpotPanel panel = panels.get(0);
        final SpotPanelPrice ask = get(panel, "btnAsk");
        // The ask control holds a rate only after a price push reaches the panel. The server
        // rejects a trade without a price as invalid, and one on a rate id it does not know as an
        // unknown rate.
        waitUntil("panel price", () -> get(ask, "spotRate") != null);

        ((Text) get(panel, "txtAmount")).setText("10000");
        Event up = new Event();
        // A left-button release on the ask price. Trading at the ask is why the order below is
        // expected to be a BUY, since the server fills a BUY from its ask ladder.
        up.button = 1;
        ask.notifyListeners(SWT.MouseUp, up);

        final Table orders = get(get(history, "tblOrders"), "tblOrders");
        // The server fills the order and broadcasts it to every FIX connection, so exactly one row
        // is expected when this test is the only one trading.
        waitUntil("order in history", () -> orders.getItemCount() == 1);
        ClientOrder order = (ClientOrder) orders.getItem(0).getData();
        assertEquals(TradingSide.BUY, order.getSide());
        assertEquals(USDJPY, order.getCurrencyPair());
        // FILLED requires that the panel's rate id is still known to the server and that any
        // slippage sent covers the move to the latest ask; otherwise the server answers REJECTED.
        assertEquals("FILLED", order.getOrderStatus().name());

        OrderSearchView search = new OrderSearchView(shell, SWT.NONE);

        show(shell);
        ((Text) get(search, "txtClientOrderId")).setText(order.getClientOrderId());
        final Button btnSearch = get(search, "btnSearch");
        click(btnSearch);
        final Table found = get(get(search, "tblOrders"), "tblOrders");
        waitUntil("order searched", () -> btnSearch.isEnabled() && found.getItemCount() == 1);
        assertEquals(order.getClientOrderId(), ((ClientOrder) found.getItem(0).getData()).getClientOrderId());
        shell.dispose();
    }
}
