/*
 * Swing panel that so far holds only an empty nested class and a shared resource bundle.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

import javax.swing.JPanel;

public class ResourceOrgTreeOptionsPanel extends JPanel
{
    public static final long serialVersionUID = -6984791137471732401L;
    class SortComponents
    {
    }

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName( "resourcemgr.ResourceOrgTreeOptionsPanel" );
}
