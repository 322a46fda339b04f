/*
 * Acts as one processor in a socket message chain and also as the controller for a graph of rates
 * and user-drawn shapes. Each incoming rate notification is stored in the model's per-pair cache,
 * whatever its currency pair. When the rate's pair matches the pair the model is showing, a view
 * refresh is queued on the view's display thread. Every message is then passed on down the chain.
 * The shape methods change selection and membership directly on the model's live shape list.
 * setView must have been called before a notification for the shown pair arrives, because process
 * dereferences the view.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteGraphModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteGraphView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteGraphType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteStrokeType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;

import org.eclipse.swt.graphics.Rectangle;

public class QuoteGraphController implements SocketMessageProcessor {

  /**
   * Handed to the model, which sizes each per-pair rate cache with it when that pair's first cache
   * is created.
   */
  private static final int DEFAULT_CAPACITY = 500;
  private static final int DEFAULT_GRID_WIDTH = 9;
  private static final int DEFAULT_GRID_HEIGHT = 20;

  private static final double DEFAULT_SELECTION_DISTANCE = 6;

  private QuoteGraphView view;
  private QuoteGraphModel model;
  /**
   * Supplies both the list of selectable pairs at construction and the per-pair scale returned by
   * getScale.
   */
  private CurrencyPairService currencyPairService = new CurrencyPairService();

  public QuoteGraphController() {
    this.model = new QuoteGraphModel();

    this.model.setCapacity(DEFAULT_CAPACITY);
    this.model.setXAxisUnit(DEFAULT_GRID_WIDTH);
    this.model.setYAxisUnit(DEFAULT_GRID_HEIGHT);

    this.model.setQuoteGraphType(QuoteGraphType.TICK);
    this.model.setQuoteStorkeType(QuoteStrokeType.BID_LINE);
    // The graph starts on this pair, so only its rates trigger refreshes until the model's pair is
    // changed.
    this.model.setCurrencyPair(CurrencyPair.valueOf("USD/JPY"));

    this.model.setSelectionDistance(DEFAULT_SELECTION_DISTANCE);

    this.model.setAllCurrencyPairs(this.currencyPairService
        .getAllCurrencyPairs());
  }

  @Override
  public void process(ProcessorChain chain, SocketTransport transport,
      Serializable message) {
    // Messages of other types are forwarded untouched and the method returns at once.
    if (!(message instanceof RateNotification)) {
      chain.proceed(transport, message);
      return;
    }

    final RateNotification n = (RateNotification) message;

    // Rates are stored for every pair, not only the shown one, so switching pairs later finds
    // history already cached.
    this.model.addRate(n.getRate());

    // if selected currency pair equals current pair, then refresh the view.
    if (this.model.getCurrencyPair().equals(n.getRate().getCurrencyPair())) {
      // SWT widgets must be touched on their display thread; asyncExec queues the refresh there
      // without blocking this caller. The disposed check covers a view that closes before the
      // queued task runs.
      this.view.getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (!view.isDisposed()) {
            view.refresh();
          }
        }
      });
    }
    // Forwarding after handling lets later processors in the chain receive the same notification.
    chain.proceed(transport, message);
  }

  public int getScale(CurrencyPair currencyPair) {
    return this.currencyPairService.getScale(currencyPair);
  }

  /**
   * Clearing every existing selection first leaves the newly added shape as the only selected one.
   */
  public void addShape(Shape shape) {
    for (Shape s : model.getShapes()) {
      s.setSelected(false);
    }
    model.addShape(shape);
    shape.setSelected(true);
  }

  /**
   * Removing through the iterator avoids a ConcurrentModificationException on the live list, and
   * each shape is disposed before it is dropped.
   */
  public void clearShapes() {
    Iterator<Shape> iter = model.getShapes().iterator();
    while (iter.hasNext()) {
      Shape shape = iter.next();
      shape.dispose();
      iter.remove();
    }
  }

  public void removeSelectedShapes() {
    Iterator<Shape> iter = model.getShapes().iterator();
    while (iter.hasNext()) {
      Shape shape = iter.next();
      if (shape.isSelected()) {
        shape.dispose();
        iter.remove();
      }
    }
  }

  public void moveSelectedShapes(int stepX, int stepY) {
    for (Shape shape : model.getShapes()) {
      if (shape.isSelected()) {
        shape.move(stepX, stepY);
      }
    }
  }

  /**
   * A shape is selected when it intersects the rectangle but does not contain it. Only shapes
   * selected by this call are returned; with deselectOthers false, earlier selections stay set but
   * are not in the list.
   */
  public List<Shape> selectShape(Rectangle rect, boolean deselectOthers) {
    List<Shape> r = new ArrayList<Shape>();
    for (Shape shape : model.getShapes()) {
      boolean contains = shape.contains(rect.x, rect.y, rect.width, rect.height);
      boolean intersects =
          shape.intersectsRectangle(rect.x, rect.y, rect.width, rect.height);

      if (!contains && intersects) {
        shape.setSelected(true);
        r.add(shape);
      } else {
        if (deselectOthers) {
          shape.setSelected(false);
        }
      }
    }
    return r;
  }

  /**
   * Selects every shape whose outline lies within the selection distance from the point (6 by
   * default), a point on the outline included; -1 means outside. Only the last match is returned;
   * it is null if there is none.
   */
  public Shape selectShape(int x, int y, boolean deselectOthers) {
    Shape r = null;
    for (Shape shape : model.getShapes()) {
      double distance = shape.getDistanceToOutline(x, y);
      // The upper bound is strict: with the default distance of 6, a distance of 5.9 selects the
      // shape and exactly 6.0 does not.
      if (distance >= 0 && distance < model.getSelectionDistance()) {
        shape.setSelected(true);
        r = shape;
      } else {
        if (deselectOthers) {
          shape.setSelected(false);
        }
      }
    }
    return r;
  }

  public QuoteGraphView getView() {
    return view;
  }

  public void setView(QuoteGraphView view) {
    this.view = view;
  }

  public QuoteGraphModel getModel() {
    return model;
  }

  public void setModel(QuoteGraphModel model) {
    this.model = model;
  }

  public CurrencyPairService getCurrencyPairService() {
    return currencyPairService;
  }

  public void setCurrencyPairService(CurrencyPairService currencyPairService) {
    this.currencyPairService = currencyPairService;
  }

}
