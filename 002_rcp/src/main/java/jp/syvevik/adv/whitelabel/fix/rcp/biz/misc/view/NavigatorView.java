/*
 * Hosts the navigator tree in a composite that fills its parent, and binds it to a
 * NavigatorController that serves as both content and label provider. postInitGUI creates the
 * controller, sets the root Node as input and expands the tree. Selecting a node expands it one
 * level if it has children and runs its action if it has one. Action failures are shown in an
 * error dialog rather than propagated.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.controller.NavigatorController;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model.NagigatorModel;
import jp.syvevik.adv.whitelabel.fix.rcp.common.rcp.View;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatorView extends Composite implements View {

  private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorView.class);
  
  private Tree trNavigator;
  private TreeViewer tvNavigator;
  
  private NavigatorController controller;

  public NavigatorView(Composite parent, int style) {
    super(parent, style);
    this.initGUI();
  }
  
  private void initGUI() {
    // Any failure during construction is logged and swallowed, which can leave the view partly
    // built.
    try {
      this.preInitGUI();
      {
        FillLayout thisLayout = new FillLayout(SWT.HORIZONTAL);
        this.setLayout(thisLayout);
        
        this.trNavigator = new Tree(this, SWT.BORDER);
        // The TreeViewer wraps the Tree created just above; its providers are set in postInitGUI.
        this.tvNavigator = new TreeViewer(this.trNavigator);
      }
      this.layout();
      this.postInitGUI();
    } catch (Exception e) {
      LOGGER.error("failed to initialize gui", e);
    }
  }

  private void preInitGUI() {
  }

  private void postInitGUI() {
    this.controller = new NavigatorController();
    this.controller.setView(this);
    
    // The content provider has to be in place before setInput, which reads the tree through it.
    this.tvNavigator.setContentProvider(this.controller);
    this.tvNavigator.setLabelProvider(this.controller);
    this.tvNavigator.setInput(this.controller.getRoot());
    // Three levels reach every leaf: FIX-RCP, then the category folders, then the view entries, so
    // the whole tree starts expanded.
    this.tvNavigator.expandToLevel(3);
    
    // Listener 
    this.tvNavigator.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        // An empty selection gives null here, so such an event is ignored.
        NagigatorModel.Node node = (NagigatorModel.Node) selection.getFirstElement();
        if (node == null) {
          return;
        }
        
        //expand the selected node by one level
        if (node.getChildren().size() != 0) {
          // Folders are expanded by one level; because they carry no action, nothing else happens
          // when one is selected.
          NavigatorView.this.tvNavigator.expandToLevel(node, 1);
        }
        
        //invoke action
        Runnable action = node.getAction();
        if (action != null) {
          try {
            // ShowViewAction rethrows PartInitException as a runtime exception, which is caught
            // and reported here.
            action.run();
          } catch (Exception e) {
            LOGGER.error("failed to perform navigator's action: " + action.toString(), e);
            MessageDialog.openError(NavigatorView.this.getShell(), "Error", "failed to perform action");
          }
        }
      }
    });
  }

  /**
   * Part of the View contract; nothing is done with the action here.
   */
  public void onAction(Action action) {
  }
}
