package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;

/**
 * Implements gridElementColumnModel as required by GridElement.
 * This means the data in the preference object becomes live.
 */
public class ForumGridColModel extends DefaultFieldGridColumnModel implements Externalizable {
        /**
         * Column widths are kept in the forum preference held by the container, not in this model,
         * so reads and writes always go through it.
         */
        public static final long serialVersionUID = 1L;

        public boolean useAltPreferences = false;
        public ForumPreference.ForumPreferenceContainer m_container;

        public ForumGridColModel () {
        }

        public ForumGridColModel (ForumPreference.ForumPreferenceContainer container, boolean useAltPreferences) {
                m_container = container;
                this.useAltPreferences = useAltPreferences;
        }


        public boolean isColumnVisible (int visibleIndex) {
                return true;
        }

        /**
         * Records a width change; a modelIndex of -1 or less changes nothing, though a copy and
         * save may still occur.
         */
        public void moveColumn(int modelIndex, int width) {
            boolean needSaving = false;
            // the list that holds the container's preference (the view's document or issue list)
            ActiveItemPreferenceList ap = m_container.getPreferenceManager().getList();

            //avoid replacing transactional data unless there is no data yet
            if (! (Client.getServices().getTransaction().isInTransaction()) && ! (m_container.getPreference().isPersonal())) {
                // A non-persistent preference is replaced by a persistent copy and re-observed, so
                // the width lands on data that can be saved; this only happens outside an active
                // transaction.
                m_container.setPreference((ForumPreference)m_container.getPreferenceManager().copyItem(m_container.getPreference(), true));
                m_container.attachObserver();
                needSaving = true;
            }

            if (modelIndex > -1)
                    m_container.getPreference().getGridPreference (Util.getSandbox()).setColumnWidth (modelIndex, width);

            //store the preferences only if our instance is attached to a "live" preferences (not a temp container)
            if (needSaving) {
                    ap.save();
            }
        }

        public int getColumnWidth(int index) {
            return (m_container.getPreference().getGridPreference(Util.getSandbox()).getColumnWidth (index));
        }
    }
