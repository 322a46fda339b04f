/*
 * Adapts the navigator model's Node tree to a JFace TreeViewer, acting as both content provider
 * and label provider. Each callback casts the element to a Node and delegates to it. The viewer's
 * input is the root node, whose children become the top-level rows, so the root itself is never
 * shown. Nodes with children get one image and childless nodes another.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.controller;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model.NagigatorModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.NavigatorView;
import jp.syvevik.adv.whitelabel.fix.rcp.res.ResourceManager;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class NavigatorController extends LabelProvider implements ITreeContentProvider {

    /**
     * Loaded once per class and shared by every instance.
     */
    private static Image IMAGE_NODE = ResourceManager.getImage("navigator_node.png");
    private static Image IMAGE_LEAF = ResourceManager.getImage("navigator_leaf.png");

    private NavigatorView view;
    private NagigatorModel model;

    public NavigatorController() {
        this.model = new NagigatorModel();
    }

    public NagigatorModel.Node getRoot() {
        return this.model.getRoot();
    }

    public NavigatorView getView() {
        return view;
    }

    public void setView(NavigatorView view) {
        this.view = view;
    }

    public NagigatorModel getModel() {
        return model;
    }

    public void setModel(NagigatorModel model) {
        this.model = model;
    }

    public Object getParent(Object object) {
        NagigatorModel.Node t = (NagigatorModel.Node) object;
        return t.getParent();
    }

    public boolean hasChildren(Object object) {
        NagigatorModel.Node t = (NagigatorModel.Node) object;
        return t.hasChildren();
    }

    public Object[] getChildren(Object object) {
        NagigatorModel.Node t = (NagigatorModel.Node) object;
        // Node.getChildren returns a copy, so the array reflects the tree at the moment of this
        // call.
        return t.getChildren().toArray();
    }

    public Object[] getElements(Object object) {
        // The input is the root Node, so the top-level elements are its children, here the single
        // "FIX-RCP" folder.
        return this.getChildren(object);
    }

    /**
     * Nothing to update: every callback reads the Node tree directly.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public String getText(Object object) {
        NagigatorModel.Node t = (NagigatorModel.Node) object;
        return t.getText();
    }

    public Image getImage(Object object) {
        NagigatorModel.Node t = (NagigatorModel.Node) object;
        // Decided by current children: "Pricing" has three and gets IMAGE_NODE, while "Quote
        // Search" has none and gets IMAGE_LEAF.
        return t.hasChildren() ? IMAGE_NODE : IMAGE_LEAF;
    }
}
