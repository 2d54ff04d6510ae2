/*
 * Titled panel that edits a time scale and a date label pattern held by an Options object. The
 * constructor seeds a TimeIntervalFormat from the options' current scale and pattern and lays out
 * its two combo boxes beside their labels. Choices stay in the format's combos until apply copies
 * both back into the options.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.DateLabelPattern;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeIntervalFormat;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class DistrGridTimeLabelingPanel extends ExtJTitledPanel {
    /**
     * Source and target of the edited values: the getters are read once in the constructor, and
     * the setters are called only from apply.
     */
    public interface Options {
        TimeScale getTimeScale();

        DateLabelPattern getPattern();

        void setScale(TimeScale _timeScaleOptions);

        void setPattern(DateLabelPattern _timeLabelPattern);
    }

    private Options options;
    private ExtJLabel scaleLabel = new ExtJLabel();
    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private ExtJLabel formatLabel = new ExtJLabel();
    private TimeIntervalFormat format;

    public DistrGridTimeLabelingPanel(Sandbox sandbox, Options options) {
        this.options = options;

        setTitleFromBundle(DistrFieldsEditPanel.resourceBundle, "TimeLabelBox");
        setLayout(layout);

        format = new TimeIntervalFormat(sandbox, options.getTimeScale(), options.getPattern(), false);
        // Component names let the combos be found by name.
        format.scaleCombo.setName("cbTimeScale");
        format.patternCombo.setName("cbTimePattern");

        scaleLabel.setBundleText(DistrFieldsEditPanel.resourceBundle, "TimeScaleLabel");
        // Each label is linked to the combo it describes.
        scaleLabel.setLabelFor(format.scaleCombo);

        formatLabel.setBundleText(DistrFieldsEditPanel.resourceBundle, "FormatLabel");
        formatLabel.setLabelFor(format.patternCombo);

        // Labels sit in grid column 0 and combos in column 2. The second row has weighty 1, so any
        // extra height goes to the pattern row.
        add(scaleLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));
        add(formatLabel, new GridBagConstraints(0, 1, 2, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        add(format.scaleCombo, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        add(format.patternCombo, new GridBagConstraints(2, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
    }

    /**
     * Writes the scale before the pattern and always reports success.
     */
    public boolean apply() {
        options.setScale(format.getScale());
        options.setPattern(format.getPattern());
        return true;
    }
}
