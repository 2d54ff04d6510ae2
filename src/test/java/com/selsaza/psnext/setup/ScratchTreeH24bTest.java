package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.*;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.Util;
import org.junit.Test;

public class ScratchTreeH24bTest {
    @Test
    public void explore() throws Throwable {
        System.out.println("HEADLESS " + java.awt.GraphicsEnvironment.isHeadless());
        LoggedInClient admin = LoggedInClient.start("scratchtree24b");
        Util.setClientMode(true);
        Organization root = admin.sandbox.getOrgRoot();
        System.out.println("ROOT " + root + " util==" + (Util.getCurrentSandbox() == admin.sandbox));
        OrganizationTreeGrid grid = new OrganizationTreeGrid(admin.sandbox, (DefaultFieldGridColumnModel) null, 1L);
        System.out.println("ROWS " + grid.getDataModel().getNumRows() + " rowModel=" + grid.getFilteredRowModel().getNumRows() + " cols=" + grid.getDataModel().getNumColumns());
        com.selsaza.psnext.util.ExtIterator it = grid.getFilteredRowModel().createRowIterator();
        it.reset();
        while (it.hasNext()) System.out.println("  it " + it.next());
        for (long tf : new long[] {1L, 2L, 4L, 8L}) {
            Object list = admin.sandbox.getViewPreferences().getPreferenceList(20, tf);
            com.selsaza.psnext.util.ActiveItemPreferenceList al = (com.selsaza.psnext.util.ActiveItemPreferenceList) list;
            Object cur = al.getActiveItem();
            System.out.println("PREF " + tf + " list=" + list.getClass().getName() + " current=" + cur + (cur == null ? "" : " class=" + cur.getClass().getName()));
            if (cur instanceof OrgTreeView.ViewPreference) {
                Object cm = ((OrgTreeView.ViewPreference) cur).getOptions().getColumnModel();
                System.out.println("   cm=" + cm + " count=" + (cm == null ? -1 : ((com.selsaza.psnext.spreadsheet.FieldGridColumnModel) cm).getFieldCount()));
            }
        }
        com.selsaza.psnext.util.ExtIterator st = new com.selsaza.psnext.util.SubTreeExtIterator(root);
        st.reset();
        System.out.println("SUB current=" + st.current() + " hasNext=" + st.hasNext());
    }
}
