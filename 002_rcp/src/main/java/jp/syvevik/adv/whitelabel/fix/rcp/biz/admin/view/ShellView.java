/*
 * Hosts one multi-line text widget styled as a green-on-black terminal and connects a
 * ShellController to it when built. The controller is given this view and connected, and the host
 * and port of its model's socket connector are shown as the first line; if any of that throws, a
 * failure message is shown and the text stays read-only. Disposing the view disconnects the
 * controller, logging any error. A ClearAction keeps only the last line of the widget, and getText
 * exposes the widget itself to callers.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller.ShellController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.ShellModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellView extends Composite implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellView.class);

    /**
     * Cursor, colours and font are obtained once from ResourceManager and shared by every
     * instance.
     */
    private static Cursor CURSOR_IBEAM = ResourceManager.getCursor(SWT.CURSOR_IBEAM);

    private static Color COLOR_GREEN = ResourceManager.getColor(0, 255, 0);

    private static Color COLOR_BLACK = ResourceManager.getColor(0, 0, 0);

    private static Font TEXT_FONT = ResourceManager.getFont("Courier", 10, SWT.NONE);

    private Text text;

    private ShellController controller;

    public ShellView(final Composite parent, final int style) {
        // The caller's style is kept and a border is always added.
        super(parent, style | SWT.BORDER);

        initGUI();
    }

    private void initGUI() {
        // Any exception while building the widgets or connecting is only logged, not thrown to the
        // caller.
        try {
            preInitGUI();

            this.setLayout(new GridLayout());
            this.setSize(301, 233);
            {
                text = new Text(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
                final GridData textLayoutData = new GridData();
                textLayoutData.grabExcessVerticalSpace = true;
                textLayoutData.grabExcessHorizontalSpace = true;
                textLayoutData.verticalAlignment = GridData.FILL;
                textLayoutData.horizontalAlignment = GridData.FILL;
                text.setLayoutData(textLayoutData);
                text.setToolTipText("Type 'help' or 'help -b' to find out more about the shell");
                text.setCursor(CURSOR_IBEAM);
                text.setForeground(COLOR_GREEN);
                text.setBackground(COLOR_BLACK);
                text.setFont(TEXT_FONT);
            }
            this.layout();

            postInitGUI();
        } catch (final Exception e) {
            LOGGER.error("failed to initialize gui", e);
        }
    }

    private void preInitGUI() {

    }

    private void postInitGUI() {
        controller = new ShellController();
        controller.setView(this);

        ShellModel model = controller.getModel();

        try {
            // The text is read-only while connecting and becomes editable only after connect and
            // the host and port lookup succeed; on failure it stays read-only.
            text.setEditable(false);
            controller.connect();
            String host = model.getConnector().getSocketConnector().getHost();
            int port = model.getConnector().getSocketConnector().getPort();
            // setText replaces any earlier content, so this connection line is the first text in
            // the widget.
            text.setText(new StringBuilder().append("connectted to ").append(host).append(":").append(port).append("\n")
                    .toString());
            text.setEditable(true);
        } catch (Exception e) {
            text.setText("connection failed\n");
            LOGGER.error("failed to connect", e);
        }

        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                // Disconnect errors are logged so they do not escape the dispose handling.
                try {
                    controller.disconnect();
                } catch (Exception e1) {
                    LOGGER.error("failed to disconnect", e1);
                }
            }
        });
    }

    @Override
    public void onAction(final Action action) {
        // Only ClearAction is handled; any other action is ignored.
        if (action instanceof ClearAction) {
            clear();
        }
    }

    public Text getText() {
        return text;
    }

    private void clear() {
        String text = this.text.getText();
        // Finds the start of the last line; with no line delimiter at all, nothing is cleared.
        int index = text.lastIndexOf(this.text.getLineDelimiter());
        if (index >= 0) {
            // Content becomes a carriage return followed by the last line trimmed; for
            // "a\nb\n>cmd" with delimiter "\n", index is 3, so the widget ends as "\r>cmd".
            this.text.setText(String.valueOf('\r'));
            this.text.append(text.substring(index).trim());
        }
    }

}
