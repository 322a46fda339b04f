/*
 * Draws a live chart of recent bid and ask quotes for one currency pair, with a toolbar of combos,
 * three tool toggles, a colour picker and a scale, and lets the user draw, select, move and delete
 * shapes laid over the chart. postInitGUI creates the controller, which receives socket messages
 * through ApplicationContext and owns the model; every listener changes the model or the mouse
 * state and then calls refresh, which redraws the content area and ends in onPaint. reset runs on
 * resize and on x-unit change: it rebuilds the background template with axes and grid and computes
 * yGridCount and maxVisibleCount, which the quote drawing depends on. onPaint copies the template
 * into the content buffer, adds quotes and shapes, copies the result to the paint GC, and then
 * draws the current tool's temporary overlay on top.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.ComparatorUtils;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller.QuoteGraphController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteGraphModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteGraphType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteStrokeType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.SwtUtils;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.graphic.BufferImage;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl.Ellipse2D;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl.Line2D;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.impl.Rectangle2D;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ColorPicker;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Graph displaying bid and ask quotes
 */
public class QuoteGraphView extends Composite implements View {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(QuoteGraphView.class);

	/**
	 * computeSize returns these two values whatever hints it is given.
	 */
	private static final int MIN_WIDTH = 800;
	private static final int MIN_HEIGHT = 300;

	/**
	 * Used for the price labels on the right margin and the time labels under the x-axis, which
	 * are drawn into the content buffer.
	 */
	private static Font TEXT_FONT = new Font(Display.getDefault(),
			"Times New Roman", 8, SWT.NONE);

	/**
	 * onCursorChanged sets these three cursors on the content area, one for each toggle tool.
	 */
	private static Cursor CURSOR_ARROW = ResourceManager
			.getCursor(SWT.CURSOR_ARROW);

	private static Cursor CURSOR_CROSS = ResourceManager
			.getCursor(SWT.CURSOR_CROSS);

	private static Cursor CURSOR_PEN = ResourceManager.getCursor(
			"cursor_pen.png", 0, 0);

	private static Color COLOR_GRAY = ResourceManager.getColor(
			128, 128, 128);

	private static Color COLOR_WHITE = ResourceManager.getColor(
			255, 255, 255);

	private static Color COLOR_BLACK = ResourceManager.getColor(
			0, 0, 0);

	private static Color COLOR_RED = ResourceManager.getColor(
			255, 0x00, 0x33);

	private static Color COLOR_GREEN = ResourceManager.getColor(
			0x33, 0xbb, 0x66);

	/**
	 * Images shown on the three toggle buttons of the toolbar.
	 */
	private static Image IMAGE_CURSOR_ARROW = ResourceManager
			.getImage("cursor_arrow.png");

	private static Image IMAGE_CURSOR_CROSS = ResourceManager
			.getImage("cursor_cross.png");

	private static Image IMAGE_CURSOR_PEN = ResourceManager
			.getImage("cursor_pen.png");

	private Composite cmpTitle;
	private Composite cmpContent;

	private Combo cmbCcy;

	private Combo cmbQuoteGraphType;

	private Combo cmbQuoteStrokeType;

	private Button btnCursorArrow;

	private Button btnCursorCross;

	private Button btnCursorPen;

	private Menu menuShapes;

	private MenuItem miLineShape;

	private MenuItem miEllipseShape;

	private MenuItem miRectangleShape;

	private MenuItem miClear;

	private ColorPicker colorPicker;

	private Scale scaleXAxisUnit;

	private Text txtInvisible;

	/**
	 * Holds the GC of the current paint event; it is assigned in the paint listener and is only
	 * usable while onPaint and the overlay methods it calls are running.
	 */
	private GC contentGC;

	/**
	 * Set on a left-button press and cleared in mouseUp; while true, paints draw the rubber band
	 * or the pending shape.
	 */
	private boolean isMouseDown;

	/**
	 * Latest mouse position inside the content area; -1 until the mouse first moves or is pressed
	 * there.
	 */
	private int curMouseX = -1;

	private int curMouseY = -1;

	/**
	 * Start of the current drag; put back to -1 after each left-button release, so it only has
	 * meaning while isMouseDown is true.
	 */
	private int mouseDownX = -1;

	private int mouseDownY = -1;

	/**
	 * Number of vertical grid lines drawn by reset.
	 */
	private int xGridCount = 0;

	/**
	 * Number of intervals between horizontal grid lines, one less than the line count. Every price
	 * label and every y-coordinate in the quote drawing is derived from it.
	 */
	private int yGridCount = 0;

	/**
	 * Pixel spacing of the vertical grid lines, which is also the spacing of the time labels under
	 * the x-axis.
	 */
	private int xGridWidth = 100;

	/**
	 * Height of the toolbar strip; the content area starts directly below it.
	 */
	private int titleHeight = 30;

	/**
	 * Space kept right of the y-axis for price labels and below the x-axis for time labels.
	 */
	private int rightMargin = 60;

	private int bottomMargin = 30;

	/**
	 * Smallest selection or shape size in pixels; for lines it becomes a minimum length of sqrt(2
	 * * 10 * 10), about 14.1 pixels.
	 */
	private int minRubberBand = 10;

	/**
	 * How many rates fit left of the y-axis. It stays 0 until reset runs, and while it is 0
	 * onPaint draws no quotes.
	 */
	private int maxVisibleCount = 0;

	/**
	 * Frame buffer that is recomposed on every paint from the template, quotes and shapes.
	 */
	private BufferImage content;

	/**
	 * Background holding only the axes and grid; it is rebuilt only by reset and copied into
	 * content at the start of each paint.
	 */
	private BufferImage contentTemplate;

	/**
	 * Shows the rate under the cross hair; it is visible only while the cross tool is selected.
	 */
	private QuoteDetailDialog dialog;

	private QuoteGraphController controller;

	/**
	 * The style argument is not passed on; the composite is always created with SWT.BORDER.
	 */
	public QuoteGraphView(Composite parent, int style) {
		super(parent, SWT.BORDER);
		initGUI();
	}

	/**
	 * Any exception during construction is only logged, so construction carries on even if part of
	 * the GUI failed to build.
	 */
	private void initGUI() {
		try {
			preInitGUI();

			// With no layout manager, every child is placed by setBounds here and again in the
			// resize listener.
			this.setLayout(null);
			this.setSize(600, 400);
			{
				cmpTitle = new Composite(this, SWT.NONE);
				cmpTitle.setBounds(0, 0, 300, titleHeight);
				cmpTitle.setBackground(COLOR_WHITE);
				// cmbCcy
				{
					cmbCcy = new Combo(cmpTitle, SWT.READ_ONLY);
					cmbCcy.setBounds(0, 2, 80, 26);
				}
				// cmbQuoteGraphType
				{
					cmbQuoteGraphType = new Combo(cmpTitle, SWT.READ_ONLY);
					cmbQuoteGraphType.setBounds(80, 2, 80, 26);
				}
				// cmbQuoteStrokeType
				{
					cmbQuoteStrokeType = new Combo(cmpTitle, SWT.READ_ONLY);
					cmbQuoteStrokeType.setBounds(160, 2, 80, 26);
				}
				// The tool buttons are placed left to right, 25 pixels each, starting at 250, so
				// the colour picker begins at 250 + 75 + 1 = 326.
				int x = 250;
				// Select Tool
				{
					btnCursorArrow = new Button(cmpTitle, SWT.TOGGLE);
					btnCursorArrow.setImage(IMAGE_CURSOR_ARROW);
					btnCursorArrow.setBounds(x, 0, 25, 26);
					btnCursorArrow
							.setToolTipText("Click or drag to select shapes");
					x += 25;
				}
				// Cursor Tool
				{
					btnCursorCross = new Button(cmpTitle, SWT.TOGGLE);
					btnCursorCross.setImage(IMAGE_CURSOR_CROSS);
					btnCursorCross.setBounds(x, 0, 25, 26);
					btnCursorCross.setToolTipText("Show cross hair");
					x += 25;
				}
				// Pen Tool
				{
					btnCursorPen = new Button(cmpTitle, SWT.TOGGLE);
					btnCursorPen.setImage(IMAGE_CURSOR_PEN);
					btnCursorPen.setBounds(x, 0, 25, 26);
					btnCursorPen.setToolTipText("Draw shapes");
					x += 25;
				}
				// Pen Color
				{
					colorPicker = new ColorPicker(cmpTitle, SWT.NONE);
					colorPicker.setBounds(x + 1, 0, 104, 26);
				}
				// scaleXAxisUnit
				{
					// The scale value is the x-axis unit, the pixels given to each rate, from 3 to
					// 16. Its listener writes the value into the model.
					scaleXAxisUnit = new Scale(cmpTitle, SWT.HORIZONTAL);
					scaleXAxisUnit.setBackground(COLOR_WHITE);
					scaleXAxisUnit.setBounds(435, -10, 160, 33);
					scaleXAxisUnit.setMinimum(3);
					scaleXAxisUnit.setMaximum(16);
					scaleXAxisUnit.setIncrement(1);
					scaleXAxisUnit.setPageIncrement(2);
				}
				// This popup opens under the pen button when the pen tool is picked. The radio
				// items choose the shape built by drawPendingShape, and Clear removes every shape.
				menuShapes = new Menu(getShell(), SWT.POP_UP);
				miLineShape = new MenuItem(menuShapes, SWT.RADIO);
				miLineShape.setText("Line");
				miLineShape.setSelection(true);
				miEllipseShape = new MenuItem(menuShapes, SWT.RADIO);
				miEllipseShape.setText("Ellipse");
				miRectangleShape = new MenuItem(menuShapes, SWT.RADIO);
				miRectangleShape.setText("Rectangle");
				new MenuItem(menuShapes, SWT.SEPARATOR);
				miClear = new MenuItem(menuShapes, SWT.NONE);
				miClear.setText("Clear");
			}
			{
				cmpContent = new Composite(this, SWT.NONE);
				cmpContent
						.setBounds(0, titleHeight, 300, 170);
				// A zero-size, read-only text placed just outside the area. It takes focus when
				// the mouse enters the chart, so the key listener gets Delete and the arrow keys.
				txtInvisible = new Text(cmpContent, SWT.READ_ONLY);
				txtInvisible.setTextLimit(1);
				txtInvisible.setBounds(-1, -1, 0, 0);
			}

			// Layout runs before postInitGUI, which reads the model into the widgets and attaches
			// all listeners.
			this.layout();
			postInitGUI();
		} catch (Exception e) {
			LOGGER.error("failed to initialize gui", e);
		}
	}

	private void preInitGUI() {
	}

	private void postInitGUI() {

		// The view is handed to the controller before it is registered for socket messages. The
		// dispose listener below unregisters it.
		controller = new QuoteGraphController();
		controller.setView(this);
		ApplicationContext.addSocketMessageProcessor(controller);
		QuoteGraphModel model = controller.getModel();

		dialog = new QuoteDetailDialog(this.getShell(), SWT.NONE);

		cmbCcy.setItems(CurrencyPairService
				.toString(model.getAllCurrencyPairs()));
		cmbCcy.setText(model.getCurrencyPair().toString());

		cmbQuoteGraphType.setItems(QuoteGraphType.displayValues());
		cmbQuoteGraphType.setText(model.getQuoteGraphType().getValue());

		cmbQuoteStrokeType.setItems(QuoteStrokeType.displayValues());
		cmbQuoteStrokeType.setText(model.getQuoteStorkeType().getValue());

		btnCursorArrow.setSelection(true);
		scaleXAxisUnit.setSelection(model.getXAxisUnit());

		// The 1x1 buffers are placeholders; the first resize calls reset, which sizes them to the
		// content area.
		content = new BufferImage(getDisplay(), 1, 1);
		contentTemplate = new BufferImage(getDisplay(), 1, 1);

		// The controller is unregistered from socket messages, and the dialog, menu and
		// buffers are disposed, when this view is disposed.
		this.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ApplicationContext
						.removeSocketMessageProcessor(controller);
				dialog.dispose();
				menuShapes.dispose();
				content.dispose();
				contentTemplate.dispose();
			}
		});

		// Stretches the toolbar to full width and gives the content area the rest of the height.
		// reset then rebuilds the background and the visible count for the new size.
		this.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle clientArea = getClientArea();
				cmpTitle.setBounds(0, 0, clientArea.width, titleHeight);
				cmpContent.setBounds(0, titleHeight, clientArea.width,
						clientArea.height - titleHeight);
				reset();
			}
		});

		// The combo text is parsed back into a CurrencyPair. Only a repaint is needed, because the
		// background does not depend on the pair.
		cmbCcy.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CurrencyPair currencyPair = CurrencyPair
						.valueOf(cmbCcy.getText());
				controller.getModel().setCurrencyPair(currencyPair);
				refresh();
			}
		});

		cmbQuoteStrokeType.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				QuoteStrokeType graphType = QuoteStrokeType.parse(cmbQuoteStrokeType
						.getText());
				controller.getModel().setQuoteStorkeType(graphType);
				refresh();
			}
		});

		// The three toggles behave as a radio group: each handler selects its own button, even if
		// the click had turned it off, and clears the other two.
		btnCursorArrow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				btnCursorArrow.setSelection(true);
				btnCursorCross.setSelection(false);
				btnCursorPen.setSelection(false);
				onCursorChanged();
			}
		});

		btnCursorCross.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				btnCursorArrow.setSelection(false);
				btnCursorCross.setSelection(true);
				btnCursorPen.setSelection(false);
				onCursorChanged();
			}
		});

		btnCursorPen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				btnCursorArrow.setSelection(false);
				btnCursorCross.setSelection(false);
				btnCursorPen.setSelection(true);
				onCursorChanged();
			}
		});

		miClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				controller.clearShapes();
				refresh();
			}
		});

		// The x-unit changes maxVisibleCount, so reset must run before the repaint.
		scaleXAxisUnit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				controller.getModel().setXAxisUnit(
						scaleXAxisUnit.getSelection());
				reset();
				refresh();
			}
		});

		// The paint GC is stored so that onPaint and the overlay methods can draw on it; it must
		// not be used outside this callback.
		cmpContent.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent pe) {
				contentGC = pe.gc;
				onPaint();
			}
		});

		// Moving focus to the hidden text lets arrow and Delete keys act on the selected shapes
		// while the pointer is over the chart.
		cmpContent.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				txtInvisible.setFocus();
			}
		});

		// The arrow and pen tools repaint only while dragging. The cross tool repaints on every
		// move so the cross hair follows the pointer and the dialog updates.
		cmpContent.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				curMouseX = e.x;
				curMouseY = e.y;
				if (btnCursorArrow.getSelection()) {
					if (isMouseDown) {
						refresh();
					}
				} else if (btnCursorCross.getSelection()) {
					refresh();
				} else if (btnCursorPen.getSelection()) {
					if (isMouseDown) {
						refresh();
					}
				}
			}
		});

		cmpContent.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Only button 1 starts a drag; other buttons leave the drag state unchanged.
				if (e.button != 1) {
					return;
				}
				curMouseX = e.x;
				curMouseY = e.y;
				mouseDownX = e.x;
				mouseDownY = e.y;
				isMouseDown = true;
				refresh();
			}

			public void mouseUp(MouseEvent e) {
				if (e.button != 1) {
					return;
				}
				curMouseX = e.x;
				curMouseY = e.y;
				// The finally block clears the drag state and repaints even if selection or adding
				// a shape throws, so a failed drag does not leave a stale rubber band.
				try {
					if (btnCursorArrow.getSelection()) {
						selectShape();
					} else if (btnCursorPen.getSelection()) {
						drawPendingShape(true);
					}
				} finally {
					mouseDownX = -1;
					mouseDownY = -1;
					isMouseDown = false;
					refresh();
				}
			}
		});

		txtInvisible.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Each key calls the controller and then repaints. The arrow keys move the
				// selected shapes one unit along the matching axis.
				if (e.keyCode == 127) { // Delete
					controller.removeSelectedShapes();
					refresh();
				} else if (e.keyCode == 0x1000001) { // Up
					controller.moveSelectedShapes(0, -1);
					refresh();
				} else if (e.keyCode == 0x1000002) { // Down
					controller.moveSelectedShapes(0, 1);
					refresh();
				} else if (e.keyCode == 0x1000003) { // Left
					controller.moveSelectedShapes(-1, 0);
					refresh();
				} else if (e.keyCode == 0x1000004) { // Right
					controller.moveSelectedShapes(1, 0);
					refresh();
				}
			}
		});

	}

	public Point computeSize(int xHint, int yHint) {
		return new Point(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	public void onAction(Action action) {
		// nothing to do
	}

	/**
	 * The redraw is queued, and the paint event that follows runs onPaint.
	 */
	public void refresh() {
		cmpContent.redraw();
	}

	protected void onPaint() {

		// Copying the template first wipes out the previous frame. Shapes are drawn after the
		// quotes so they stay on top.
		content.getGC().drawImage(contentTemplate.getImage(), 0, 0);

		QuoteGraphModel model = controller.getModel();
		List<Rate> rates = model.getRates(model.getCurrencyPair());
		// Skipped when there are no rates, or before the first reset has set maxVisibleCount.
		if (rates.size() > 0 && maxVisibleCount > 0) {
			drawQuotes(rates);
		}

		content.getGC().setForeground(COLOR_BLACK);
		content.getGC().setLineStyle(SWT.LINE_SOLID);
		for (Shape shape : model.getShapes()) {
			shape.draw(content.getGC());
		}

		// Overlays are drawn straight onto the paint GC after the copy, so they are never kept in
		// the buffer and disappear on the next paint.
		contentGC.drawImage(content.getImage(), 0, 0);
		if (btnCursorCross.getSelection()) {
			drawCrossHair();
		} else if (btnCursorArrow.getSelection()) {
			if (isMouseDown) {
				drawRubberBand();
			}
		} else if (btnCursorPen.getSelection()) {
			if (isMouseDown) {
				drawPendingShape(false);
			}
		}
	}

	/**
	 * Fired when cursor changed
	 */
	protected void onCursorChanged() {
		// Drag detection is turned off only for the cross hair, which works on plain mouse moves.
		if (btnCursorArrow.getSelection()) {
			cmpContent.setCursor(CURSOR_ARROW);
			cmpContent.setDragDetect(true);
		} else if (btnCursorCross.getSelection()) {
			cmpContent.setCursor(CURSOR_CROSS);
			cmpContent.setDragDetect(false);
		} else if (btnCursorPen.getSelection()) {
			cmpContent.setCursor(CURSOR_PEN);
			cmpContent.setDragDetect(true);
		}
		// The dialog is hidden for every tool except the cross hair. On entering cross mode it is
		// cleared and shown once, and stays open while that tool remains selected.
		if (!btnCursorCross.getSelection()) {
			dialog.hide();
			refresh();
		} else {
			if (!dialog.isVisible()) {
				dialog.clear();
				dialog.show();
				refresh();
			}
		}
		if (btnCursorPen.getSelection()) {
			// The shape menu pops up just under the pen button; toDisplay turns the button's
			// coordinates into screen coordinates.
			Rectangle bounds = btnCursorPen.getBounds();
			menuShapes.setLocation(toDisplay(bounds.x, bounds.y
					+ bounds.height));
			menuShapes.setVisible(true);
		}
	}

	/**
	 * Draw cross hair cursor
	 */
	private void drawCrossHair() {
		// The dotted lines span the whole buffer and are drawn on the paint GC, not into the
		// buffer.
		Point contentSize = content.getSize();
		// Draw cross hair
		contentGC.setForeground(COLOR_BLACK);
		contentGC.setLineStyle(SWT.LINE_DOT);
		contentGC.drawLine(0, curMouseY, contentSize.x, curMouseY);
		contentGC.drawLine(curMouseX, 0, curMouseX, contentSize.y);
		// Show the rate under the cursor in the detail dialog
		QuoteGraphModel model = controller.getModel();
		// Counts rate slots between the pointer and the y-axis. For example, with width 800,
		// margin 60, pointer x 700 and unit 5, the result is 40 / 5 = 8, which selects the
		// ninth-newest rate.
		int xIndex = (contentSize.x - rightMargin - curMouseX)
				/ model.getXAxisUnit();
		List<Rate> rates = model.getRates(model.getCurrencyPair());
		// Outside the plotted range the dialog is cleared rather than showing a stale rate.
		if (xIndex < 0 || xIndex >= rates.size()) {
			dialog.clear();
		} else {
			dialog.refresh((Rate) rates.get(rates.size() - 1 - xIndex));
		}
	}

	/**
	 * Draw rubber band for selecting shapes
	 */
	private void drawRubberBand() {
		// A press without movement draws no band; mouseUp then treats it as a point click.
		if (mouseDownX == curMouseX && mouseDownY == curMouseY) {
			return;
		}
		Rectangle rect = SwtUtils.toRectangle(mouseDownX, mouseDownY,
				curMouseX, curMouseY);
		// A thin drag is widened to minRubberBand in each direction so the band stays visible,
		// matching the rectangle that selectShape uses.
		if (rect.width < minRubberBand) {
			rect.width = minRubberBand;
		}
		if (rect.height < minRubberBand) {
			rect.height = minRubberBand;
		}
		contentGC.setForeground(COLOR_BLACK);
		contentGC.setLineStyle(SWT.LINE_DOT);
		contentGC.drawRectangle(rect);
	}

	/**
	 * Draw a pending-add shape on GraphicsContext
	 * 
	 * @param finished
	 *            if true, add the pending shape to shapes list
	 */
	private void drawPendingShape(boolean finished) {
		// Nothing is drawn or added until the pointer has moved away from the press point.
		if (mouseDownX == curMouseX && mouseDownY == curMouseY) {
			return;
		}
		Shape shape = null;
		if (miLineShape.getSelection()) {
			// The line's end point is pushed out so the line is at least as long as the diagonal
			// of a minRubberBand square.
			double distance = Math.sqrt(Math.pow(minRubberBand, 2) * 2);
			Point min = SwtUtils.ensureDistance(mouseDownX, mouseDownY,
					curMouseX, curMouseY, distance);
			shape = new Line2D(mouseDownX, mouseDownY, min.x, min.y);
		} else if (miEllipseShape.getSelection()) {
			// Ellipses and rectangles get at least a minRubberBand by minRubberBand box.
			Rectangle min = SwtUtils.ensureArea(mouseDownX, mouseDownY,
					curMouseX, curMouseY, minRubberBand, minRubberBand);
			shape = new Ellipse2D(min);
		} else if (miRectangleShape.getSelection()) {
			Rectangle min = SwtUtils.ensureArea(mouseDownX, mouseDownY,
					curMouseX, curMouseY, minRubberBand, minRubberBand);
			shape = new Rectangle2D(min);
		}
		// Each shape gets a solid line style and the colour currently chosen in the picker.
		shape.setLineStyle(SWT.LINE_SOLID);
		shape.setForeground(colorPicker.getForegroundRGB());

		// While dragging, the shape is only previewed on the paint GC; on mouse up it is handed to
		// the controller and kept in the model.
		if (!finished) {
			shape.draw(contentGC);
		} else {
			controller.addShape(shape);
		}
	}

	/**
	 * Select shapes using rubber band that both mouse up and mouse down
	 * happened on chart
	 */
	protected void selectShape() {
		// A click with no movement selects by point; a drag selects by rectangle, widened to at
		// least minRubberBand in each direction.
		if (mouseDownX == curMouseX && mouseDownY == curMouseY) {
			controller.selectShape(curMouseX, curMouseY, true);
		} else {
			Rectangle rect = SwtUtils.toRectangle(mouseDownX, mouseDownY,
					curMouseX, curMouseY);
			if (rect.width < minRubberBand) {
				rect.width = minRubberBand;
			}
			if (rect.height < minRubberBand) {
				rect.height = minRubberBand;
			}
			controller.selectShape(rect, true);
		}
	}

	/**
	 * Draw background of chart
	 */
	private void reset() {

		QuoteGraphModel model = controller.getModel();

		Rectangle contentArea = cmpContent.getClientArea();
		// Both buffers follow the content client area, so the coordinates used in every drawing
		// method are relative to that area.
		content.resize(contentArea.width, contentArea.height);

		contentTemplate.resize(contentArea.width, contentArea.height);
		contentTemplate.getGC().setBackground(COLOR_WHITE);
		contentTemplate.getGC().fillRectangle(0, 0, contentArea.width,
				contentArea.height);

		// y-axis and x-axis
		contentTemplate.getGC().setForeground(COLOR_BLACK);
		// The y-axis sits rightMargin from the right edge and the x-axis sits bottomMargin from
		// the bottom; each extends 5 pixels past the other.
		contentTemplate.getGC().drawLine(contentArea.width - rightMargin, 0,
				contentArea.width - rightMargin, contentArea.height - bottomMargin + 5);
		contentTemplate.getGC().drawLine(0, contentArea.height - bottomMargin,
				contentArea.width - rightMargin + 5, contentArea.height - bottomMargin);

		// At top end of y-axis
		contentTemplate.getGC().setBackground(COLOR_BLACK);
		// Triangles 6 pixels long and 6 pixels wide are drawn as arrowheads at the top of the
		// y-axis and the left end of the x-axis.
		contentTemplate.getGC().fillPolygon(new int[] {
				contentArea.width - rightMargin, 
				0, 
				contentArea.width - rightMargin - 3, 
				0 + 6, 
				contentArea.width - rightMargin + 3, 
				0 + 6, 
				contentArea.width - rightMargin, 0 });

		// At left end of x-axis
		contentTemplate.getGC().fillPolygon(new int[] { 
				0, 
				contentArea.height - bottomMargin, 
				6, 
				contentArea.height - bottomMargin - 3,
				6, 
				contentArea.height - bottomMargin + 3, 
				0, 
				contentArea.height - bottomMargin });

		contentTemplate.getGC().setForeground(COLOR_GRAY);
		contentTemplate.getGC().setLineStyle(SWT.LINE_DOT);

		// draw horizontal dot lines
		int lastY = 0;
		// Starting at -1 makes yGridCount count intervals. With height 200, margin 30 and unit 20,
		// the lines fall at y 160, 140 and so on down to 20: eight lines, so yGridCount is 7.
		yGridCount = -1;
		int xAxisUnit = model.getXAxisUnit();
		int yAxisUnit = model.getYAxisUnit();
		// The first line is half a unit above the x-axis, and no line is drawn closer than half a
		// unit to the top.
		for (int y = (contentArea.height - bottomMargin - (yAxisUnit / 2)); y >= (yAxisUnit / 2); y -= yAxisUnit) {
			lastY = y;
			++yGridCount;
			contentTemplate.getGC().drawLine(0, y, contentArea.width - rightMargin + 5, y);
		}
		
		// draw vertical dot lines
		xGridCount = 0;
		// Vertical lines run leftward from the y-axis every xGridWidth pixels, from the topmost
		// horizontal line down to just below the x-axis. A width of 800 gives lines at 640, 540
		// and so on to 40, seven in all.
		for (int x = contentArea.width - rightMargin - xGridWidth; x > 0; x -= xGridWidth) {
			++xGridCount;
			contentTemplate.getGC().drawLine(x, lastY, x, contentArea.height - bottomMargin + 5);
		}

		// Width 800, margin 60 and unit 5 give 740 / 5 = 148 visible rates.
		maxVisibleCount = (contentArea.width - rightMargin) / xAxisUnit;
	}

	/**
	 * Draw rates for current currency pair
	 * 
	 * @param rates
	 *            rates of the current currency pair
	 */
	private void drawQuotes(final List<Rate> rates) {
		
		BigDecimal maxAsk = null;
		BigDecimal minAsk = null;
		BigDecimal maxBid = null;
		BigDecimal minBid = null;
		
		QuoteGraphModel model = controller.getModel();

		int scale = controller.getScale(model.getCurrencyPair());

		int xIndex = 0;
		// Walks from the newest rate backward and stops after maxVisibleCount rates, so the price
		// range covers only what is drawn. Only the first ladder entry of each side is used.
		for (int i = rates.size() - 1; i >= 0; --i) {
			Rate rate = rates.get(i);
			++xIndex;
			if (xIndex > maxVisibleCount) {
				break;
			}
			minBid = ComparatorUtils.nullableMin(minBid, rate.getBidLadders()
					.get(0).getPrice());
			maxBid = ComparatorUtils.nullableMax(maxBid, rate.getBidLadders()
					.get(0).getPrice());
			minAsk = ComparatorUtils.nullableMin(minAsk, rate.getAskLadders()
					.get(0).getPrice());
			maxAsk = ComparatorUtils.nullableMax(maxAsk, rate.getAskLadders()
					.get(0).getPrice());
		}
		// The bid line and the histogram scale to the bid range only; for BID_ASK_LINE the range
		// is widened to include the ask prices.
		BigDecimal maxBidAsk = maxBid;
		BigDecimal minBidAsk = minBid;
		if (model.getQuoteStorkeType() == QuoteStrokeType.BID_ASK_LINE) {
			maxBidAsk = ComparatorUtils.nullableMax(maxBidAsk, maxAsk);
			minBidAsk = ComparatorUtils.nullableMin(minBidAsk, minAsk);
		}
		// A flat range is widened by 0.1 percent each way, so max minus min is not zero when the
		// prices are turned into integers.
		if (maxBidAsk.compareTo(minBidAsk) == 0) {
			maxBidAsk = maxBidAsk.multiply(new BigDecimal("1.001"));
			minBidAsk = minBidAsk.multiply(new BigDecimal("0.999"));
		}
		
		Point contentSize = content.getSize();
		
		// Moving the decimal point by the pair's scale turns prices into integers; with scale 3,
		// 110.123 becomes 110123.
		int max = maxBidAsk.movePointRight(scale).intValue();
		int min = minBidAsk.movePointRight(scale).intValue();
		
		// When the span is smaller than the grid count, each label step becomes one integer unit
		// and max is raised to match. For example, min 110120, max 110123 and 7 intervals give a
		// max of 110127.
		float step = (float) (max - min) / yGridCount;
		if (step < 1) {
			step = 1;
			max = min + yGridCount;
		}
		
		content.getGC().setFont(TEXT_FONT);
		content.getGC().setForeground(COLOR_BLACK);

		int gridHeight = model.getYAxisUnit();
		// Label i sits beside horizontal grid line i counted up from the x-axis, raised 10 pixels
		// to centre the text. Its value is min + i * step, turned back into a price and rounded
		// down to the pair's scale.
		for (int i = 0; i <= yGridCount; ++i) {
			int x = contentSize.x - rightMargin + 8;
			int y = contentSize.y - bottomMargin
					- gridHeight/2
					- i * gridHeight - 10;

			BigDecimal price = new BigDecimal(min + i*step)
					.movePointLeft(scale).setScale(scale, RoundingMode.DOWN);
			content.getGC().drawString(price.toPlainString(), x, y, true);

		}
		// Any other stroke type draws price labels only.
		if (model.getQuoteStorkeType() == QuoteStrokeType.BID_LINE
				|| model.getQuoteStorkeType() == QuoteStrokeType.BID_ASK_LINE) {
			drawBidAskLine(rates, max, min);
		} else if (model.getQuoteStorkeType() == QuoteStrokeType.BID_HISTOGRAM) {
			drawBidHistogram(rates, max, min);
		}
	}

	/**
	 * Draw bid-ask line on content image template
	 * 
	 * @param rates
	 *            list of {@link Rate}
	 * @param max
	 *            maximum {@link BigDecimal} price multiplied with 10 ^
	 *            scale
	 * @param min
	 *            minimum {@link BigDecimal} price multiplied with 10 ^
	 *            scale
	 */
	private void drawBidAskLine(final List<Rate> rates, int max, int min) {
		
		int lastBidX = -1;
		int lastBidY = -1;

		int lastAskX = -1;
		int lastAskY = -1;

		Point contentSize = content.getSize();

		QuoteGraphModel model = controller.getModel();

		int xAxisUnit = model.getXAxisUnit();
		int yAxisUnit = model.getYAxisUnit();
		int scale = controller.getScale(model.getCurrencyPair());

		// Pixels per integer price unit. It maps the max - min span onto the yGridCount *
		// yAxisUnit pixels between the lowest and the highest grid line.
		float factor = (float) (yGridCount * yAxisUnit) / (max - min);

		int xIndex = 0;
		for (int i = rates.size() - 1; i >= 0; --i) {
			Rate rate = rates.get(i);
			++xIndex;
			if (xIndex > maxVisibleCount) {
				break;
			}
			int bid = rate.getBidLadders().get(0).getPrice()
					.movePointRight(scale).intValue();
			int xDistance = xIndex * xAxisUnit;
			int yDistanceBid = (int) ((bid - min) * factor);
			// The newest rate, with xIndex 1, sits one unit left of the y-axis, and each older
			// rate sits one unit further left.
			int curBidX = contentSize.x - rightMargin - xIndex * xAxisUnit;
			int curBidY = contentSize.y - bottomMargin - yAxisUnit/2
					- yDistanceBid;
			content.getGC().setForeground(COLOR_GREEN);
			// The newest point has no earlier point, so it is drawn as a horizontal stub one unit
			// wide reaching to the axis. After that, each point joins the one before it.
			if (lastBidX >= 0 && lastBidY >= 0) {
				content.getGC().drawLine(lastBidX, lastBidY, curBidX, curBidY);
			} else {
				content.getGC().drawLine(curBidX, curBidY, curBidX + xAxisUnit,
						curBidY);
			}
			lastBidX = curBidX;
			lastBidY = curBidY;

			// The ask line uses the same min and factor as the bid line, so both share the price
			// labels.
			if (model.getQuoteStorkeType() == QuoteStrokeType.BID_ASK_LINE) {
				int ask = rate.getAskLadders().get(0).getPrice()
						.movePointRight(scale).intValue();
				int yDistanceAsk = (int) ((ask - min) * factor);
				int curAskX = contentSize.x - rightMargin - xIndex * xAxisUnit;
				int curAskY = contentSize.y - bottomMargin - yAxisUnit/2
						- yDistanceAsk;

				content.getGC().setForeground(COLOR_RED);
				if (lastAskX >= 0 && lastAskY >= 0) {
					content.getGC()
							.drawLine(lastAskX, lastAskY, curAskX, curAskY);
				} else {
					content.getGC().drawLine(curAskX, curAskY,
							curAskX + xAxisUnit, curAskY);
				}
				lastAskX = curAskX;
				lastAskY = curAskY;
			}

			// draw string at each "xGridWidth" point
			int xGridDistance = xDistance / xGridWidth * xGridWidth;
			if (xIndex == 1 || (xDistance - xGridDistance < xAxisUnit)) {
				content.getGC().setForeground(COLOR_BLACK);
				content.getGC()
						.drawString(
								DateTimeUtils.format(rate.getRateTime(),
										"HH:mm:ss"),
								contentSize.x - rightMargin - xGridDistance + 2,
								contentSize.y - bottomMargin, true);
			}
		}
	}

	/**
	 * Draw histogram of bid price on content image template
	 * 
	 * @param rates
	 *            list of {@link Rate}
	 * @param max
	 *            maximum {@link BigDecimal} price multiplied with 10 ^
	 *            scale
	 * @param min
	 *            minimum {@link BigDecimal} price multiplied with 10 ^
	 *            scale
	 */
	private void drawBidHistogram(final List<Rate> rates, int max, int min) {
		Point contentSize = content.getSize();

		QuoteGraphModel model = controller.getModel();

		int xAxisUnit = model.getXAxisUnit();
		int yAxisUnit = model.getYAxisUnit();
		int scale = controller.getScale(model.getCurrencyPair());

		// Same pixel mapping as the line chart, so the bar tops line up with the price labels.
		float factor = (float) (yGridCount * yAxisUnit) / (max - min);

		int xIndex = 0;
		for (int i = rates.size() - 1; i >= 0; --i) {
			Rate rate = rates.get(i);
			++xIndex;
			if (xIndex > maxVisibleCount) {
				break;
			}
			int bid = rate.getBidLadders().get(0).getPrice()
					.movePointRight(scale).intValue();
			int xDistance = xIndex * xAxisUnit;
			int yDistance = (int) ((bid - min) * factor);
			// The one-pixel offset and the width of xAxisUnit - 2 leave a gap between neighbouring
			// bars.
			int x = contentSize.x - rightMargin - xDistance + 1;
			int y = contentSize.y - bottomMargin - yAxisUnit/2
					- yDistance;
			// Each bar reaches down to the x-axis, because y + yDistance + yAxisUnit/2 equals the
			// axis row. A unit of exactly 2 gets a one-pixel line instead of a filled rectangle.
			if (xAxisUnit >= 2) {
				if (xAxisUnit == 2) {
					content.getGC().setForeground(COLOR_GREEN);
					content.getGC().drawLine(x, y, x, y + yDistance + yAxisUnit/2);

				} else {
					content.getGC().setBackground(COLOR_GREEN);
					content.getGC().fillRectangle(x, y, xAxisUnit - 2,
							yDistance + yAxisUnit/2);
				}
			}
			// Only bars wider than 6 pixels get the raised button edge drawn over the fill.
			if (xAxisUnit > 6) {
				SwtUtils.drawButtonUp(content.getGC(), x, y, xAxisUnit - 2,
						yDistance + yAxisUnit/2);
			}
			// draw string at each xGridWidth
			int xGridDistance = xDistance / xGridWidth * xGridWidth;
			if (xIndex == 1 || (xDistance - xGridDistance < xAxisUnit)) {
				content.getGC().setForeground(COLOR_BLACK);
				content.getGC()
						.drawString(
								DateTimeUtils.format(rate.getRateTime(),
										"HH:mm:ss"),
								contentSize.x - rightMargin - xGridDistance + 2,
								contentSize.y - bottomMargin, true);
			}
		}

	}
}
