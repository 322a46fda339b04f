/*
 * Shows the sessions reported by a SessionController in a five-column table, one row per
 * SessionNotification entry, with a Logout button laid over the first cell of each row. Building
 * the view creates the table, then the controller, registers that controller with
 * ApplicationContext as a socket message processor and asks it to list sessions; disposing the
 * view unregisters it. refresh rebuilds every row from the notification held in the controller's
 * model. Each row's Logout button, or an AllAction for all rows, asks the controller to log out a
 * session by its id, read from the entry stored on the row.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view;

import java.util.ArrayList;
import java.util.List;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SessionNotification;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller.SessionController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.SessionModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.AllAction;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

public class SessionView extends Composite implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionView.class);

    /**
     * Monospaced font obtained once from ResourceManager and shared by every instance of the view.
     */
    private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);

    // blank image used to enlarge the row height so the logout buttons fit
    private static Image IMAGE_TABLE_HEIGHT = new Image(null, 1, 20);

    /**
     * Column order (logout, session id, start time, logged on, trading status) must match the
     * order of the strings refresh builds for each row.
     */
    private Table tblSessions;
    private TableColumn tcLogout;
    private TableColumn tcSessionId;
    private TableColumn tcStartTime;
    private TableColumn tcIsLoggedOn;
    private TableColumn tcTradingSessionStatus;

    private SessionController controller;

    /**
     * One TableEditor per row now shown, each holding that row's Logout button; refresh disposes
     * and clears them all before building new rows.
     */
    private final List<TableEditor> editors = new ArrayList<TableEditor>();

    public SessionView(final Composite parent, final int style) {
        super(parent, SWT.BORDER);

        initGUI();
    }

    private void initGUI() {
        // Any exception while building widgets or wiring the controller is only logged, so the
        // view can end up without a controller.
        try {
            preInitGUI();

            final GridLayout thisLayout = new GridLayout();
            thisLayout.makeColumnsEqualWidth = true;
            this.setLayout(thisLayout);
            this.setSize(603, 240);
            {
                final GridData table1LData = new GridData();
                table1LData.grabExcessVerticalSpace = true;
                table1LData.verticalAlignment = GridData.FILL;
                table1LData.grabExcessHorizontalSpace = true;
                table1LData.horizontalAlignment = GridData.FILL;
                // SINGLE with FULL_SELECTION selects one whole row at a time, and HIDE_SELECTION
                // hides that selection when the table loses focus.
                tblSessions = new Table(this, SWT.SINGLE | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
                tblSessions.setLayoutData(table1LData);
                tblSessions.setFont(TEXT_FONT);
                tblSessions.setHeaderVisible(true);
                tblSessions.setLinesVisible(true);
                // Headerless, fixed-width first column that holds only the Logout button; its cell
                // text is the empty string refresh puts there.
                tcLogout = new TableColumn(tblSessions, SWT.LEFT);
                tcLogout.setText("");
                tcLogout.setResizable(false);
                tcLogout.setWidth(60);
                tcSessionId = new TableColumn(tblSessions, SWT.LEFT);
                tcSessionId.setText("Session Id");
                tcSessionId.setResizable(true);
                tcSessionId.setWidth(250);
                tcStartTime = new TableColumn(tblSessions, SWT.LEFT);
                tcStartTime.setText("Start Time");
                tcStartTime.setResizable(true);
                tcStartTime.setWidth(210);
                tcIsLoggedOn = new TableColumn(tblSessions, SWT.LEFT);
                tcIsLoggedOn.setText("Is Logged On");
                tcIsLoggedOn.setResizable(true);
                tcIsLoggedOn.setWidth(120);
                tcTradingSessionStatus = new TableColumn(tblSessions, SWT.LEFT);
                tcTradingSessionStatus.setText("Trading Session Status");
                tcTradingSessionStatus.setResizable(true);
                tcTradingSessionStatus.setWidth(200);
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
        controller = new SessionController();
        controller.setView(this);

        // This registration is undone by the dispose listener below, so the controller stops
        // getting socket messages once the view is disposed.
        ApplicationContext.addSocketMessageProcessor(controller);

        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                ApplicationContext.removeSocketMessageProcessor(controller);
            }
        });

        controller.listSession();
    }

    @Override
    public void onAction(final Action action) {
        // Only AllAction is handled; any other action is ignored.
        if (action instanceof AllAction) {
            logoutAll();
        }
    }

    public void logoutAll() {
        // Sends one logout request per row now shown, using the entry refresh stored as the row's
        // data; with no rows, nothing is sent.
        for (TableItem ti : tblSessions.getItems()) {
            SessionNotification.Entry entry = (SessionNotification.Entry) ti.getData();

            controller.logoutSession(entry.getSessionId());
        }
    }

    public void refresh() {
        // removeAll() drops the rows but not the Logout buttons or TableEditors made for them,
        // which were created as children of the table, so those are disposed here first.
        for (final TableEditor oldEditor : editors) {
            oldEditor.getEditor().dispose();
            oldEditor.dispose();
        }
        editors.clear();
        tblSessions.removeAll();

        final SessionModel model = controller.getModel();

        final SessionNotification notification = model.getNotification();

        // With no notification yet, the table stays empty after the clearing above.
        if (notification == null) {
            return;
        }

        for (final SessionNotification.Entry entry : notification.getEntries()) {
            // One string per column in table order; the first is empty because the button covers
            // that cell, the start time keeps milliseconds, the logged-on flag becomes Y or N and
            // the status shows its enum constant name.
            List<String> text = new ArrayList<String>();
            text.add("");
            text.add(entry.getSessionId());
            text.add(DateTimeUtils.format(entry.getStartTime(), "yyyy-MM-dd HH:mm:ss.SSS"));
            text.add(entry.isLoggedOn() ? "Y" : "N");
            text.add(entry.getTradingSessionStatus().name());

            TableItem ti = new TableItem(tblSessions, SWT.NONE);
            ti.setImage(0, IMAGE_TABLE_HEIGHT);
            ti.setText(text.toArray(new String[0]));
            // The entry is kept on the row so logoutAll can read its session id later.
            ti.setData(entry);

            TableEditor editor = new TableEditor(tblSessions);
            editor.grabVertical = true;
            editor.grabHorizontal = true;

            final Button btnLogout = new Button(tblSessions, SWT.NONE);
            btnLogout.setText("Logout");
            btnLogout.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // The listener captures this row's entry, so each button logs out its own
                    // session.
                    controller.logoutSession(entry.getSessionId());
                }
            });

            // Binds the button to column 0 of this row; grabHorizontal and grabVertical make it
            // fill the whole cell.
            editor.setEditor(btnLogout, ti, 0);
            editors.add(editor);
        }
    }

}
