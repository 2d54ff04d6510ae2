package com.selsaza.psnext.framework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OrganizationTreePopupMenu$1 implements ActionListener {
    public OrganizationTreePopupMenu val$menu;

    @Override
    public void actionPerformed(ActionEvent e) {
        ((OrganizationTreePopupMenuListener) val$menu
                .getListener()).onOrganizationAction(val$menu.getOrganization(), val$menu.getRowIndex());
    }
}
