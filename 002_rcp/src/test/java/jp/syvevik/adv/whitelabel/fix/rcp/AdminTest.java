/*
 * JUnit tests that drive the client's admin views against the server that ClientTestSupport starts
 * on loopback. Each test opens a connected shell, builds one view in it and lays it out. It then
 * pumps the SWT event loop through waitUntil until the server's data appears. A user action is
 * simulated by firing the widget's own listeners, and the test waits again for the resulting
 * change. Each test disposes only its shell: connectedShell reuses a connector that is still
 * running, so the connection is shared by later tests.
 */
package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.QuoteSubscriptionView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.SessionView;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.ShellView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The shell, sessions and quote subscription views. */
public class AdminTest {

    @Test
    public void theShellViewShowsTheServersAnswersAndQuitClosesIt() throws Exception {
        Shell shell = connectedShell();
        ShellView view = new ShellView(shell, SWT.NONE);
        show(shell);
        final Text text = view.getText();
        // A trailing '>' means the shell's prompt has arrived, so the view is ready for input
        // before anything is typed.
        waitUntil("prompt", () -> text.getText().endsWith(">"));
        enter(text, "echo -m hi");
        // Matching the reply between two line delimiters keeps the typed command line itself,
        // where "hi" follows a space, from satisfying the wait.
        waitUntil("echo answered", () -> text.getText().contains(Text.DELIMITER + "hi" + Text.DELIMITER));
        enter(text, "history");
        waitUntil("history answered", () -> text.getText().contains("] echo -m hi"));
        enter(text, "quit");
        waitUntil("shell closed", () -> text.getText().endsWith("shell closed"));
        assertFalse(text.getEditable());
        shell.dispose();
    }

    /** Types a line at the prompt and presses Enter. */
    private static void enter(Text text, String line) {
        // The line is appended first, and only then is the carriage return fired at the KeyUp
        // listeners. No native key press happens, so the view sees the Enter only through this
        // event.
        text.append(line + Text.DELIMITER);
        Event e = new Event();
        e.character = SWT.CR;
        text.notifyListeners(SWT.KeyUp, e);
    }

    @Test
    public void aLogoutFromTheSessionListMarksTheSessionLoggedOut() throws Exception {
        Shell shell = connectedShell();
        SessionView view = new SessionView(shell, SWT.NONE);
        show(shell);
        final Table table = get(view, "tblSessions");
        // The item count is checked first because getItem(0) throws on an empty table. Column 3
        // holds the Y/N flag that the logout turns to N.
        waitUntil("session listed", () -> table.getItemCount() >= 1 && "Y".equals(table.getItem(0).getText(3)));
        click(button(table, "Logout"));
        waitUntil("logged out", () -> table.getItemCount() >= 1 && "N".equals(table.getItem(0).getText(3)));
        assertEquals("CLOSED", table.getItem(0).getText(4));
        shell.dispose();
    }

    @Test
    public void subscribingAPairGivesItANewSubscription() throws Exception {
        Shell shell = connectedShell();
        QuoteSubscriptionView view = new QuoteSubscriptionView(shell, SWT.NONE);
        show(shell);
        final Table table = get(view, "tblSubscriptions");
        // Waits until the first row shows a real value in column 2 rather than an empty cell or a
        // dash.
        waitUntil("subscriptions listed", () -> !"".equals(table.getItem(0).getText(2)) && !"-".equals(table.getItem(0).getText(2)));
        final TableItem first = table.getItem(0);
        // The same TableItem is read again after the click, so this wait relies on the view
        // updating the row in place when the new subscription list is broadcast.
        final String before = first.getText(2);
        click(button(table, "Subscribe"));
        waitUntil("new subscription", () -> !before.equals(first.getText(2)));
        shell.dispose();
    }

    /** The button of the first row (the row editors are children of the table, in row order). */
    private static Button button(Table table, String label) {
        for (Control c : table.getChildren()) {
            if (c instanceof Button && label.equals(((Button) c).getText())) {
                return (Button) c;
            }
        }
        // Failing with an AssertionError, rather than returning null, reports the missing label as
        // a test failure.
        throw new AssertionError("no button " + label);
    }
}
