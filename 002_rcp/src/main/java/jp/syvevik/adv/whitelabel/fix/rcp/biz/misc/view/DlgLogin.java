/*
 * Shows a modal login dialog that collects a host and two ports, validates them, and hands the
 * connection attempt to DlgLoginController. initGUI builds an absolutely positioned form, wires
 * the listeners, then creates the controller and copies its model defaults into the fields. open
 * installs a display-wide Enter key filter, centres the shell, and runs a nested event loop until
 * the shell is disposed, then returns dialogResult. OK or Enter triggers onOK, which validates the
 * fields, writes them into the model, disables both buttons and starts the background connect.
 * onConnectionResult later re-enables the buttons and either shows a failure or closes with
 * SWT.OK.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.controller.DlgLoginController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model.DlgLoginModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.listener.DigitVerifyListener;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.widget.ImageCanvas;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlgLogin extends Dialog {

  private static final Logger LOGGER = LoggerFactory.getLogger(DlgLogin.class);

  /**
   * Static resources, created once and shared by every dialog instance.
   */
  private static Font TEXT_FONT = ResourceManager.getFont("Courier", 8, SWT.NORMAL);
  private static Font TEXT_FONT_BOLD = ResourceManager.getFont("Courier", 8, SWT.BOLD);
  private static Color COLOR_RED = ResourceManager.getColor(255, 0, 0);
  private static Color COLOR_BLACK = ResourceManager.getColor(0, 0, 0);

  private static Image IMAGE_ERROR = ResourceManager.getImage("error.png");

  private Shell dialogShell;
  private Label lblHost;
  private Text txtHost;
  private ImageCanvas imgHost;
  private Label lblPort1;
  private Text txtPort1;
  private ImageCanvas imgPort1;
  private Label lblPort2;
  private Text txtPort2;
  private ImageCanvas imgPort2;
  private Button btnOK;
  private Button btnCancel;
  private Label lblStatus;

  /**
   * Display-wide filter for Enter; registered in open and removed when the shell is disposed.
   */
  private Listener keyListener;

  /**
   * Stays SWT.CANCEL unless a connection succeeds, so closing through the Cancel button or the
   * title bar returns SWT.CANCEL.
   */
  private int dialogResult = SWT.CANCEL;

  private DlgLoginController controller;

  public DlgLogin(Shell parent, int style) {
    super(parent, style);
    this.initGUI();
  }

  private void initGUI() {
    try {
      Shell parent = this.getParent();
      // Application-modal: the application's other windows are blocked while the dialog is open.
      this.dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
      // Null layout: every widget below is placed in pixels with setBounds.
      this.dialogShell.setLayout(null);
      this.dialogShell.setFont(TEXT_FONT);
      this.dialogShell.setText("Login");
      this.dialogShell.pack();
      // This fixed size replaces the packed size, and open centres the shell using it.
      this.dialogShell.setSize(250, 180);
      {
        this.lblHost = new Label(this.dialogShell, SWT.NONE);
        this.lblHost.setText("Host:");
        this.lblHost.setAlignment(SWT.RIGHT);
        this.lblHost.setBounds(0, 12, 100, 18);
        this.lblHost.setFont(TEXT_FONT);
      
        this.txtHost = new Text(this.dialogShell, SWT.BORDER);
        this.txtHost.setTextLimit(50);
        this.txtHost.setBounds(110, 10, 110, 20);
        this.txtHost.setFont(TEXT_FONT);
        
        // Shows the error image beside the host field when validation fails; otherwise it holds no
        // image.
        this.imgHost = new ImageCanvas(this.dialogShell, null);
        this.imgHost.setLayout(null);
        this.imgHost.setBounds(220, 10, 20, 20);
        this.imgHost.setFont(TEXT_FONT);
      }
      {
        this.lblPort1 = new Label(this.dialogShell, SWT.NONE);
        this.lblPort1.setText("Port 1:");
        this.lblPort1.setAlignment(SWT.RIGHT);
        this.lblPort1.setBounds(0, 42, 100, 18);
        this.lblPort1.setFont(TEXT_FONT);
      
        this.txtPort1 = new Text(this.dialogShell, SWT.BORDER);
        // At most five characters, so any digits typed here fit in an int: "99999" parses to
        // 99999.
        this.txtPort1.setTextLimit(5);
        this.txtPort1.setBounds(110, 40, 50, 20);
        this.txtPort1.setFont(TEXT_FONT);
        this.txtPort1.addVerifyListener(new DigitVerifyListener(false));
        
        this.imgPort1 = new ImageCanvas(this.dialogShell, null);
        this.imgPort1.setLayout(null);
        this.imgPort1.setBounds(160, 40, 20, 20);
        this.imgPort1.setFont(TEXT_FONT);
      }
      {
        this.lblPort2 = new Label(this.dialogShell, SWT.RIGHT);
        this.lblPort2.setText("Port 2:");
        this.lblPort2.setAlignment(SWT.RIGHT);
        this.lblPort2.setBounds(0, 72, 100, 18);
        this.lblPort2.setFont(TEXT_FONT);
      
        this.txtPort2 = new Text(this.dialogShell, SWT.BORDER);
        this.txtPort2.setTextLimit(5);
        this.txtPort2.setBounds(110, 70, 50, 20);
        this.txtPort2.setFont(TEXT_FONT);
        this.txtPort2.addVerifyListener(new DigitVerifyListener(false));
        
        this.imgPort2 = new ImageCanvas(this.dialogShell, null);
        this.imgPort2.setLayout(null);
        this.imgPort2.setBounds(160, 70, 20, 20);
        this.imgPort2.setFont(TEXT_FONT);
      }
      {
        this.btnCancel = new Button(this.dialogShell, SWT.PUSH | SWT.CENTER);
        this.btnCancel.setText("Cancel");
        this.btnCancel.setBounds(35, 100, 70, 20);
        this.btnCancel.setFont(TEXT_FONT);
      
        this.btnOK = new Button(this.dialogShell, SWT.PUSH | SWT.CENTER);
        this.btnOK.setText("OK");
        this.btnOK.setBounds(145, 100, 70, 20);
        this.btnOK.setFont(TEXT_FONT);
      }
      {
        this.lblStatus = new Label(this.dialogShell, SWT.BORDER);
        this.lblStatus.setBounds(0, 130, 250, 18);
        this.lblStatus.setForeground(COLOR_BLACK);
        this.lblStatus.setFont(TEXT_FONT_BOLD);
      }
    } catch (Exception e) {
      LOGGER.error("failed to initialize gui", e);
    }
    
    //Key Listener
    this.keyListener = new Listener() {
      public void handleEvent(Event e) {
        // The filter is registered only for KeyUp, but the type is checked again here.
        if (e.type != SWT.KeyUp) {
          return;
        }

        // Both the main Enter key and keypad Enter submit, whichever widget has focus.
        if (e.keyCode == SWT.CR) {
          onOK();
        } else if (e.keyCode == SWT.KEYPAD_CR) {
          onOK();
        }
      }
    };

    //Listeners
    this.btnOK.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        onOK();
      }
    });
    
    this.btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        //cancel
        dialogResult = SWT.CANCEL;
        
        //close
        dialogShell.close();
      }
    });
    
    this.txtHost.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Selecting the whole field on focus or click makes typing replace the old value.
        txtHost.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        // Leaving any field revalidates all three, refreshing every error image, and enables OK
        // only if all of them pass.
        btnOK.setEnabled(validate());
      }
    });
    
    this.txtHost.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        txtHost.selectAll();
      }
    });
    
    this.txtPort1.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        txtPort1.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        btnOK.setEnabled(validate());
      }
    });
    
    this.txtPort1.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        txtPort1.selectAll();
      }
    });
    
    this.txtPort2.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        txtPort2.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        btnOK.setEnabled(validate());
      }
    });
    
    this.txtPort2.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent e) {
        txtPort2.selectAll();
      }
    });
    
    // Created after the widgets exist, because the controller later calls getDisplay and
    // onConnectionResult on this view.
    this.controller = new DlgLoginController();
    this.controller.setView(this);
    
    DlgLoginModel model = this.controller.getModel();
    // A null model value shows as an empty field; with the controller's defaults the fields read
    // "", "6789" and "6790".
    this.txtHost.setText(model.getHost() == null ? "" : model.getHost());
    this.txtPort1.setText(model.getPort1() == null ? "" : model.getPort1().toString());
    this.txtPort2.setText(model.getPort2() == null ? "" : model.getPort2().toString());
  }

  public int open() {
    //Add key filter
    this.dialogShell.getDisplay().addFilter(SWT.KeyUp, this.keyListener);

    //Add dispose listener
    this.dialogShell.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent de) {
        //Remove key filter
        dialogShell.getDisplay().removeFilter(SWT.KeyUp, keyListener);
        
        //Dispose controller its self 
        controller.dispose();
      }
    });

    //Add shell listener
    this.dialogShell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {
        // A disabled Cancel means an attempt is running; vetoing the close keeps the shell alive
        // for onConnectionResult.
        if (!btnCancel.isEnabled()) {
          e.doit = false;
        }
      }
    });

    //Show dialog
    Point size = this.dialogShell.getSize();
    // Centres the shell on the display: on a 1920x1080 display the 250x180 shell is placed at
    // (835, 450).
    int x = (this.dialogShell.getDisplay().getBounds().width - size.x) / 2;
    int y = (this.dialogShell.getDisplay().getBounds().height - size.y) / 2;
    this.dialogShell.setLocation(x, y);
    this.dialogShell.open();

    Display display = this.dialogShell.getDisplay();
    // Nested event loop: open blocks its caller until the shell is disposed, while still
    // dispatching events, including the controller's asyncExec result.
    while (!this.dialogShell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }

    return this.dialogResult;
  }

  public int getDialogResult() {
    return this.dialogResult;
  }
  
  public Display getDisplay() {
    return this.dialogShell.getDisplay();
  }

  /**
   * Runs on the UI thread, posted through asyncExec by the controller's task.
   */
  public void onConnectionResult(boolean connected) {
    this.btnOK.setEnabled(true);
    this.btnCancel.setEnabled(true);
    
    if (!connected) {
      this.lblStatus.setForeground(COLOR_RED);
      this.lblStatus.setText("Connection failed.");
    } else {
      // Set before close so that open returns SWT.OK; closing disposes the shell and ends the loop
      // in open.
      this.dialogResult = SWT.OK;
      this.dialogShell.close();
    }
  }

  private void onOK() {
    // Cancel is disabled only while a connection is in progress.
    if (!this.btnCancel.isEnabled()) {
      return;
    }
    // validate also refreshes the error images; on failure the model is left unchanged and nothing
    // is sent.
    if (!validate()) {
      return;
    }
    
    DlgLoginModel model = this.controller.getModel();
    model.setHost(this.txtHost.getText());
    // Parsing cannot fail here, because validate has just confirmed that both port fields parse.
    model.setPort1(Integer.parseInt(this.txtPort1.getText()));
    model.setPort2(Integer.parseInt(this.txtPort2.getText()));
    
    // Disabling both buttons marks the attempt as in progress; onOK and the shell-close listener
    // both check this state.
    this.btnOK.setEnabled(false);
    this.btnCancel.setEnabled(false);
    this.lblStatus.setForeground(COLOR_BLACK);
    this.lblStatus.setText("Connecting...");
    
    // Returns immediately; the outcome arrives later in onConnectionResult.
    this.controller.connect();
  }

  private boolean validate() {
    // Every field is checked even after one fails, so all error images are updated in one pass.
    boolean r = true;

    String host = this.txtHost.getText();
    // A host made only of whitespace counts as empty.
    if (host.trim().length() == 0) {
      r = false;
      this.imgHost.setImage(IMAGE_ERROR);
    } else {
      this.imgHost.setImage(null);
    }
    
    String shellAcceptorPort = this.txtPort1.getText();
    try {
      // Any text Integer.parseInt accepts passes, including "0"; an empty field throws and fails.
      Integer.parseInt(shellAcceptorPort);
      this.imgPort1.setImage(null);
    } catch (Exception e) {
      r = false;
      this.imgPort1.setImage(IMAGE_ERROR);
    }
    
    String scoketAcceptorPort = this.txtPort2.getText();
    try {
      Integer.parseInt(scoketAcceptorPort);
      this.imgPort2.setImage(null);
    } catch (Exception e) {
      r = false;
      this.imgPort2.setImage(IMAGE_ERROR);
    }

    return r;
  }
}
