/*
 * JUnit tests for the three pricing views against the server ClientTestSupport starts, which
 * pushes a new rate for each pair every 500 ms. Quote search must return only rates of the chosen
 * pair. Quote history must list pushed rates of its pair. The graph's model must collect rates and
 * select a shape when its outline is clicked. Widgets and controllers are reached through private
 * fields by reflection, and each wait pumps the SWT event loop.
 */
package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller.QuoteGraphController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteGraphView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl.Line2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/** Quote search, quote history and the quote graph. */
public class PricingTest {

    private static final CurrencyPair USDJPY = CurrencyPair.valueOf("USD/JPY");

    @Test
    public void quoteSearchListsTheServersRatesOfThePair() throws Exception {
        Shell shell = connectedShell();
        QuoteSearchView view = new QuoteSearchView(shell, SWT.NONE);
        show(shell);
        // The search returns only rates the server already holds, so the test first lets prices
        // accumulate: with a tick at 0, 500, 1000 and 1500 ms, that is about four rates per pair.
        Thread.sleep(1500);
        select((Combo) get(view, "cmbCcy"), "USD/JPY");
        final Button search = get(view, "btnSearch");
        click(search);
        // The view's tblQuotes field is itself an object with an SWT Table field of the same name,
        // hence the nested get.
        final Table table = get(get(view, "tblQuotes"), "tblQuotes");
        // The button must be enabled again as well as rows being present, so the wait covers the
        // search having completed and not just rows appearing.
        waitUntil("search answered", () -> search.isEnabled() && table.getItemCount() > 0);
        for (TableItem item : table.getItems()) {
            assertEquals(USDJPY, ((Rate) item.getData()).getCurrencyPair());
        }
        shell.dispose();
    }

    @Test
    public void quoteHistoryListsPushedRatesOfTheChosenPair() throws Exception {
        Shell shell = connectedShell();
        QuoteHistoryView view = new QuoteHistoryView(shell, SWT.NONE);
        show(shell);
        select((Combo) get(view, "cmbCcy"), "EUR/USD");
        final Table table = get(get(view, "tblQuotes"), "tblQuotes");
        // At least two rows shows that rates keep arriving for the chosen pair, not that a single
        // one was listed.
        waitUntil("pushed rates listed", () -> table.getItemCount() >= 2);
        for (TableItem item : table.getItems()) {
            assertEquals("EUR/USD", ((Rate) item.getData()).getCurrencyPair().toString());
        }
        shell.dispose();
    }

    @Test
    public void quoteGraphKeepsPushedRatesAndSelectsAShapeClickedOnItsOutline() throws Exception {
        Shell shell = connectedShell();
        QuoteGraphView view = new QuoteGraphView(shell, SWT.NONE);
        show(shell);
        select((Combo) get(view, "cmbCcy"), "USD/JPY");
        final QuoteGraphController controller = get(view, "controller");
        waitUntil("graph rates", () -> controller.getModel().getRates(USDJPY).size() >= 2);

        // A horizontal segment from (10,10) to (110,10): the point (50,10) lies on it, and
        // (50,100) is 90 pixels below it.
        Line2D line = new Line2D(10, 10, 110, 10);
        controller.getModel().addShape(line);
        Shape selected = controller.selectShape(50, 10, true);
        assertSame(line, selected);
        assertTrue(line.isSelected());
        // A click that hits no shape returns null and, as the next assertion checks, also clears
        // the line's earlier selection.
        assertNull(controller.selectShape(50, 100, true));
        assertFalse(line.isSelected());
        shell.dispose();
    }
}
