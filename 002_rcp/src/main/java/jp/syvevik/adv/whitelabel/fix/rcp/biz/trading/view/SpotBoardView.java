/*
 * Shows a market indicator on the left and a spot panel manager that fills the rest of the width.
 * Selecting a currency pair in the indicator opens a spot panel for that pair in the manager. A
 * SpotBoardController is created with this view, registered for socket messages, and removed again
 * when the view is disposed.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller.SpotBoardController;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.extention.command.ClearAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotBoardView extends Composite implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpotBoardView.class);

    /**
     * Always reported by computeSize, whatever hints the caller passes.
     */
    private static final int MIN_WIDTH = 800;
    private static final int MIN_HEIGHT = 300;

    private MarketIndicator marketIndicator;
    private SpotPanelManager spotPanelManager;

    /**
     * Pixels of space between the indicator and the panel manager.
     */
    private int gap = 3;

    private SpotBoardController controller;

    public SpotBoardView(Composite parent, int style) {
        super(parent, style);
        initGUI();
    }

    private void initGUI() {
        try {
            preInitGUI();
            this.setSize(736, 565);
            {
                marketIndicator = new MarketIndicator(this, SWT.NONE);
                marketIndicator.setBounds(0, 0, 385, 500);
            }
            {
                spotPanelManager = new SpotPanelManager(this, SWT.NONE);
                spotPanelManager.setBounds(388, 0, 269, 500);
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
        controller = new SpotBoardController();
        controller.setView(this);
        ApplicationContext.addSocketMessageProcessor(controller);

        // Listener
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                ApplicationContext.removeSocketMessageProcessor(controller);
            }
        });
        addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle clientArea = getClientArea();
                // The indicator keeps its current width and stretches to the full height, while
                // the manager takes the remaining width. For example, a client area 736 wide with
                // a 385-wide indicator places the manager at x=388 with width 736-385-3=348.
                marketIndicator.setBounds(0, 0, marketIndicator.getSize().x, clientArea.height);
                spotPanelManager.setBounds(marketIndicator.getBounds().width + gap, 0, clientArea.width - marketIndicator.getBounds().width - gap, clientArea.height);
            }
        });
        marketIndicator.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The selection event's data is cast straight to CurrencyPair, so the indicator
                // has to send a pair there.
                CurrencyPair currencyPair = (CurrencyPair) e.data;
                spotPanelManager.openSpotPanel(currencyPair);
            }
        });
    }

    /**
     * Ignores both hints and always asks for 800 by 300.
     */
    @Override
    public Point computeSize(int xHint, int yHint) {
        return new Point(MIN_WIDTH, MIN_HEIGHT);
    }

    @Override
    public void onAction(Action action) {
        // Only a clear action is handled, by emptying the panel manager. Any other action is
        // ignored.
        if (action instanceof ClearAction) {
            spotPanelManager.clear();
        }
    }
}
