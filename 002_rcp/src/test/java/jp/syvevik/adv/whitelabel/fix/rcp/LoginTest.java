/*
 * A JUnit test that takes the login dialog through its validation and connection paths without
 * opening it. It sets the dialog's private text fields and calls its private onOK by reflection. A
 * blank host and an empty port must each be marked with an error image and must not start a
 * connection. A port with no listener must end in a failure status and a CANCEL result. The
 * server's real ports must end with OK and a running connector.
 */
package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.DlgLogin;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ImageCanvas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The login dialog. */
public class LoginTest {

    @Test
    public void loginRejectsBadInputReportsAFailedConnectionAndConnects() throws Exception {
        // Drops any connection made by earlier tests, so the final assertion sees the connection
        // this dialog makes.
        ApplicationContext.dispose();
        final DlgLogin dialog = new DlgLogin(shell(), SWT.NONE);
        final Label status = get(dialog, "lblStatus");
        Text host = get(dialog, "txtHost");
        Text port1 = get(dialog, "txtPort1");
        Text port2 = get(dialog, "txtPort2");

        // an empty host: the error mark, and OK does nothing
        host.setText(" ");
        call(dialog, "onOK");
        assertNotNull(((ImageCanvas) get(dialog, "imgHost")).getImage());
        assertTrue(((Button) get(dialog, "btnOK")).isEnabled());
        assertEquals("", status.getText());

        // a port that is not a number is refused by the field itself, an empty one is marked
        port1.setText("x");
        // The field keeps its previous text, so non-digits are refused as they are set rather than
        // when OK is pressed.
        assertEquals("6789", port1.getText());
        port1.setText("");
        host.setText(HOST);
        call(dialog, "onOK");
        assertNotNull(((ImageCanvas) get(dialog, "imgPort1")).getImage());
        assertEquals("", status.getText());

        // a port nothing listens on
        port1.setText(String.valueOf(SHELL_PORT));
        // freePort closes its socket before returning, so nothing listens on this port and the
        // connection attempt fails.
        port2.setText(String.valueOf(freePort()));
        call(dialog, "onOK");
        waitUntil("connection failure shown", () -> "Connection failed.".equals(status.getText()));
        assertEquals(SWT.CANCEL, dialog.getDialogResult());

        port2.setText(String.valueOf(FIX_PORT));
        call(dialog, "onOK");
        waitUntil("dialog closed with OK", () -> dialog.getDialogResult() == SWT.OK);
        assertTrue(ApplicationContext.getSocketConnector().isRunning());
    }
}
