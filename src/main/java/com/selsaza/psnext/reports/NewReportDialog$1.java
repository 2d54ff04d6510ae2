package com.selsaza.psnext.reports;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class NewReportDialog$1 implements ActionListener {
    public NewReportDialog dialog;

    @Override
    public void actionPerformed(ActionEvent actionevent) {
        // Touching the base-report control selects the use-base option, so the choice matches what
        // the user changed.
        dialog.useBaseButton.setSelected(true);
    }
}
