package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller.QuoteGraphController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteGraphView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteTable;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl.Line2D;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Quote search, quote history and the quote graph. */
public class PricingTest {

    private static final CurrencyPair USDJPY = CurrencyPair.valueOf("USD/JPY");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void quoteSearchListsTheServersRatesOfThePairAndWritesThemAsCsv() throws Exception {
        Shell shell = connectedShell();
        QuoteSearchView view = new QuoteSearchView(shell, SWT.NONE);
        show(shell);
        Thread.sleep(1500);
        select((Combo) get(view, "cmbCcy"), "USD/JPY");
        final Button search = get(view, "btnSearch");
        click(search);
        final Table table = get(get(view, "tblQuotes"), "tblQuotes");
        waitUntil("search answered", () -> search.isEnabled() && table.getItemCount() > 0);
        for (TableItem item : table.getItems()) {
            assertEquals(USDJPY, ((Rate) item.getData()).getCurrencyPair());
        }

        // the CSV action: the save dialog is answered as a user would, by typing a path
        final File csv = new File(tmp.getRoot(), "quotes.csv");
        Thread typist = new Thread() {
            @Override
            public void run() {
                try {
                    // waits for the save dialog, then types the path into its name field
                    if (new ProcessBuilder("timeout", "30", "xdotool", "search", "--sync", "--name", "^Save").start().waitFor() != 0) {
                        // no dialog seen: whatever is open is cancelled, so the test fails instead of hanging
                        new ProcessBuilder("xdotool", "key", "Escape").start().waitFor();
                        return;
                    }
                    Thread.sleep(500);
                    new ProcessBuilder("xdotool", "key", "ctrl+a").start().waitFor();
                    new ProcessBuilder("xdotool", "type", "--delay", "20", csv.getAbsolutePath()).start().waitFor();
                    Thread.sleep(300);
                    new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        typist.start();
        ((QuoteTable) get(view, "tblQuotes")).dumpCsv();
        typist.join();
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(table.getItemCount() + 1, lines.size());
        assertTrue(lines.get(1).contains("USD/JPY"));
        shell.dispose();
    }

    @Test
    public void quoteHistoryListsPushedRatesOfTheChosenPair() throws Exception {
        Shell shell = connectedShell();
        QuoteHistoryView view = new QuoteHistoryView(shell, SWT.NONE);
        show(shell);
        select((Combo) get(view, "cmbCcy"), "EUR/USD");
        final Table table = get(get(view, "tblQuotes"), "tblQuotes");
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

        Line2D line = new Line2D(10, 10, 110, 10);
        controller.getModel().addShape(line);
        Shape selected = controller.selectShape(50, 10, true);
        assertSame(line, selected);
        assertTrue(line.isSelected());
        assertNull(controller.selectShape(50, 100, true));
        assertFalse(line.isSelected());
        shell.dispose();
    }
}
