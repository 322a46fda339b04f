/*
 * Runs the login connection off the UI thread and reports the outcome back to the dialog. The
 * constructor fills the model with defaults, which the view copies into its fields. The view
 * writes the user's values back into the same model before calling connect. ConnectionTask reads
 * those values on the worker thread, then posts the result to the view through the display's
 * asyncExec, so the view is only touched on the UI thread.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.controller;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model.DlgLoginModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.DlgLogin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlgLoginController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DlgLoginController.class);

    private DlgLogin view;
    private DlgLoginModel model;

    private ExecutorService executor;

    public DlgLoginController() {
        // A single worker thread, so connection attempts run one at a time in the order they were
        // submitted.
        this.executor = Executors.newFixedThreadPool(1);
        this.model = new DlgLoginModel();
        this.model.setHost("");
        this.model.setPort1(6789);
        this.model.setPort2(6790);
    }

    public void dispose() {
        // shutdownNow interrupts a running attempt and drops queued ones; after this the executor
        // rejects further submissions, so connect must not be called again.
        this.executor.shutdownNow();
    }

    public void connect() {
        this.executor.submit(new ConnectionTask());
    }

    public DlgLogin getView() {
        return this.view;
    }

    public void setView(DlgLogin view) {
        this.view = view;
    }

    public DlgLoginModel getModel() {
        return this.model;
    }

    public void setModel(DlgLoginModel model) {
        this.model = model;
    }

    private class ConnectionTask implements Runnable {

        public void run() {
            boolean succeed = false;

            try {
                // Any exception from initialization counts as a failed connection; it is logged
                // and reported as false rather than thrown.
                ApplicationContext.initialize(model.getHost(), model.getPort1(), model.getPort2());
                succeed = true;
            } catch (Exception e) {
                LOGGER.error("failed to connect", e);
            }

            // Copied into a final local so the anonymous Runnable below can capture it.
            final boolean connected = succeed;

            // Widgets may only be touched on the UI thread, so the result is handed to the view's
            // display instead of being applied here.
            view.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    view.onConnectionResult(connected);
                }
            });
        }
    }
}
