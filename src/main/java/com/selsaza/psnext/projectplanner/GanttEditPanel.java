package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

/**
 * The "Gantt" page of the Gantt view's preferences: what the chart shows (today line, links,
 * non-working time, summary bars, ...). Each check box writes its option into the edited
 * preference at once.
 */
public class GanttEditPanel extends ExtJPanel {

    public static final long serialVersionUID = 1L;

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.GanttEditPanel");

    private final TaskGanttView.ViewPreference pref;
    private final Sandbox sandbox;

    public GanttEditPanel(Sandbox sandbox, TaskGanttView.ViewPreference pref) {
        this.sandbox = sandbox;
        this.pref = pref;
        setLayout(new BorderLayout());

        ExtJTitledPanel showPanel = new ExtJTitledPanel();
        showPanel.bindTitle(resourceBundle, "Show");
        showPanel.setLayout(new ExtGridBagLayout());

        int row = 0;
        row = addOption(showPanel, row, "Today_line", pref.isShowTodayLine(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setShowTodayLine(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        row = addOption(showPanel, row, "Links", pref.isShowLinks(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setShowLinks(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        row = addOption(showPanel, row, "Non_working_time", pref.isShowNonWorkingTime(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setShowNonWorkingTime(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        row = addOption(showPanel, row, "Summary_bars", pref.isShowSummaryBars(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setShowSummaryBars(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        row = addOption(showPanel, row, "Combine_summary_bars", pref.isCombineSummaryBars(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setCombineSummaryBars(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        row = addOption(showPanel, row, "Detailed_bars", pref.isDetailedBars(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setDetailedBars(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        addOption(showPanel, row, "All_project_tasks", pref.isAllProjectTasks(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                GanttEditPanel.this.pref.setAllProjectTasks(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        add(showPanel, BorderLayout.NORTH);
    }

    private int addOption(ExtJTitledPanel panel, int row, String key, boolean selected, ItemListener listener) {
        ExtJCheckBox box = new ExtJCheckBox(resourceBundle, key);
        box.setSelected(selected);
        box.addItemListener(listener);
        panel.add(box, new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 6, 4, 6), 0, 0));
        return row + 1;
    }

    public Sandbox getSandbox() {
        return sandbox;
    }
}
