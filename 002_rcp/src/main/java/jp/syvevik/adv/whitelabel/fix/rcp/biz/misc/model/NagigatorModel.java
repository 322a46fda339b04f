/*
 * Builds a fixed navigation tree: a hidden root, one top folder, three category folders, and nine
 * leaves whose actions open workbench views by id. Each Node links itself into the tree from its
 * constructor by calling addChild on its parent, so creation order is display order. Leaf actions
 * are ShowViewAction instances, which open the view on the active page. A PartInitException is
 * turned into an unchecked exception for the caller to handle.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.model;

import java.util.ArrayList;
import java.util.List;

import jp.syvevik.adv.whitelabel.fix.rcp.extention.application.Activator;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.eclipse.ui.PartInitException;

public class NagigatorModel {

    private Node root;

    public NagigatorModel() {
        // The root has no parent and no action; it only serves as the viewer input.
        this.root = new Node(null, "root", "root");

        Node fixRcpFolder = new Node(this.root, "FIX-RCP", "FIX-RCP");

        Node pricingFolder = new Node(fixRcpFolder, "pricing", "Pricing");
        // The new node is not stored in a variable; it stays reachable through its parent's
        // children list.
        new Node(pricingFolder, "quote-search",
                "Quote Search",
                new ShowViewAction("fix-rcp.QuoteSearchViewPart"));
        new Node(pricingFolder, "quote-history",
                "Quote History",
                new ShowViewAction("fix-rcp.QuoteHistoryViewPart"));
        new Node(pricingFolder, "quote-graph",
                "Quote Graph",
                new ShowViewAction("fix-rcp.QuoteGraphViewPart"));

        Node tradingFolder = new Node(fixRcpFolder, "trading", "Trading");
        new Node(tradingFolder, "spot-board",
                "Spot Board",
                new ShowViewAction("fix-rcp.SpotBoardViewPart"));
        new Node(tradingFolder, "order-search",
                "Order Search",
                new ShowViewAction("fix-rcp.OrderSearchViewPart"));
        new Node(tradingFolder, "order-history",
                "Order History",
                new ShowViewAction("fix-rcp.OrderHistoryViewPart"));

        Node administrationFolder = new Node(fixRcpFolder, "administration", "Administration");
        new Node(administrationFolder, "shell",
                "Shell",
                new ShowViewAction("fix-rcp.ShellViewPart"));
        new Node(administrationFolder, "session",
                "Session",
                new ShowViewAction("fix-rcp.SessionViewPart"));
        new Node(administrationFolder, "quote-subscription",
                "Quote Subscription",
                new ShowViewAction("fix-rcp.QuoteSubscriptionViewPart"));
    }

    public Node getRoot() {
        return this.root;
    }

    public void setRoot(Node root) {
        this.root = root;
    }

    /**
     * Tree node with an id, display text and an optional action; the folder nodes built above
     * carry a null action.
     */
    public static class Node {

        private String id;
        private String text;
        private Runnable action;
        private Node parent;
        /**
         * Final and handed out only as copies, so the children change only through addChild.
         */
        private final List<Node> children = new ArrayList<Node>();

        public Node(Node parent, String id, String text) {
            this(parent, id, text, null);
        }

        public Node(Node parent, String id, String text, Runnable action) {
            this.id = id;
            this.text = text;
            this.action = action;
            this.parent = parent;

            // Registering with the parent here is what attaches each node; a null parent creates a
            // detached node such as the root.
            if (this.parent != null) {
                this.parent.addChild(this);
            }
        }

        public String toString() {
            return new String(this.text);
        }

        public String getId() {
            return this.id;
        }

        public String getText() {
            return this.text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Runnable getAction() {
            return this.action;
        }

        public void setAction(Runnable action) {
            this.action = action;
        }

        public Node getParent() {
            return this.parent;
        }

        /**
         * Only replaces the parent reference; neither the old nor the new parent's children list
         * is changed.
         */
        public void setParent(Node parent) {
            this.parent = parent;
        }

        public boolean hasChildren() {
            if (this.children.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        public List<Node> getChildren() {
            // A fresh copy on each call, so callers may modify it without affecting the tree.
            return new ArrayList<NagigatorModel.Node>(this.children);
        }

        public Node getFirstChild() {
            if (this.children.size() == 0) {
                return null;
            }
            return this.getChildren().get(0);
        }

        public boolean addChild(Node aNode) {
            // contains relies on equals, which Node does not override, so only the same instance
            // is rejected, and false is returned in that case.
            if (this.children.contains(aNode)) {
                return false;
            }
            this.children.add(aNode);

            return true;
        }

    }

    private static class ShowViewAction implements Runnable {

        private String viewId;

        public ShowViewAction(String viewId) {
            this.viewId = viewId;
        }

        public void run() {
            try {
                // Needs an active workbench page; a PartInitException is rethrown unchecked with
                // the view id in its message.
                Activator.getDefault().getActivePage().showView(this.viewId);
            } catch (PartInitException e) {
                throw new NestableRuntimeException("failed to show view, id: " + viewId, e);
            }
        }
    }
}
