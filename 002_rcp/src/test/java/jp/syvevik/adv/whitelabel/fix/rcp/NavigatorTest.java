package jp.syvevik.adv.whitelabel.fix.rcp;

import static jp.syvevik.adv.whitelabel.fix.rcp.ClientTestSupport.*;
import static org.junit.Assert.assertEquals;

import jp.syvevik.adv.whitelabel.fix.rcp.biz.misc.view.NavigatorView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** R2: the navigator tree (opening its views needs the workbench: see the product smoke run). */
public class NavigatorTest {

    @Test
    public void theTreeHoldsTheThreeFoldersAndTheirViews() throws Exception {
        Shell shell = shell();
        NavigatorView view = new NavigatorView(shell, SWT.NONE);
        Tree tree = get(view, "trNavigator");
        TreeItem root = tree.getItem(0);
        assertEquals("FIX-RCP", root.getText());
        String[] folders = { "Pricing", "Trading", "Administration" };
        for (int i = 0; i < folders.length; i++) {
            assertEquals(folders[i], root.getItem(i).getText());
            assertEquals(3, root.getItem(i).getItemCount());
        }
        assertEquals("Quote Search", root.getItem(0).getItem(0).getText());
        shell.dispose();
    }
}
