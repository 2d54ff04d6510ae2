package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDistrColumnModel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.LocalizableString;

import java.io.Externalizable;

/**
 * Preference behind a distribution view: view options, column models, name and sandbox. It can be
 * cloned and serialized, and copyFrom overwrites it from an edited copy.
 */
public interface DistrViewPreference
   extends EditPanel.EditPanelProvider,
           DistrViewEditPanel.Options,
           AllProjectsPanel.Pref,
           Cloner,
           FieldSortListProvider,
           Externalizable
{
   Sandbox getSandbox();

   @Override
   DistrViewOptions getViewOptions();

   FieldGridColumnModel getGridColumnModel();

   @Override
   FieldGridDistrColumnModel getColumnModel();

   void setLocalizableString(LocalizableString str);

   LocalizableString getLocalizableString();

   void copyFrom(DistrViewPreference pref);

   /** The view that shows this preference (refreshed after the preference is edited), or null. */
   Owner getOwner();

   void setOwner(Owner owner);

   /** A view showing a distribution view preference. */
   interface Owner {
      /** Shows the (edited) preference again. */
      void refresh(Sandbox sandbox, boolean prefChanged);
   }
}
