/*
 * Chooses the outline icon for a planner row from the runtime type of the node, in
 * getExpandedIcon. Each icon is loaded from an image file the first time its getter is called and
 * kept in a field, so later calls return the same Icon. The type checks run in a fixed order, and
 * a wrapper node is unwrapped by calling getExpandedIcon again on the object it holds.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.util.IconProvider;

import javax.swing.Icon;

public class PlannerOutlineIconProvider implements OutlineNodeIconProvider {
    /**
     * A null field means the icon has not been loaded yet. If loadIcon returns null, the field
     * stays null and the next call loads the file again.
     */
    private Icon workPackageIcon = null;
    private Icon taskIcon = null;
    private Icon pTaskIcon = null;
    private Icon trackTaskIcon = null;
    private Icon miniAssignmentIcon = null;
    private Icon miniAssignmentNewIcon = null;
    private Icon miniCiAssignmentIcon = null;
    private Icon resourceRequestIcon = null;
    private Icon resourceCommitmentIcon = null;

    @Override
    public boolean hasIcons() {
        // Returns false unconditionally; getIcon4 and getCollapsedIcon likewise return null, so
        // getExpandedIcon is the method here that supplies icons.
        return false;
    }

    @Override
    public Icon getIcon4(Object obj) {
        return null;
    }

    @Override
    public Icon getCollapsedIcon(Object obj) {
        return null;
    }

    public Icon getWorkPackageIcon() {
        if (workPackageIcon == null) workPackageIcon = ImageUtil.loadIcon("wpicon1.png");
        return workPackageIcon;
    }

    public Icon getTaskIcon() {
        if (taskIcon == null) taskIcon = ImageUtil.loadIcon("taskicon.png");
        return taskIcon;
    }

    public Icon getPTaskIcon() {
        if (pTaskIcon == null) pTaskIcon = ImageUtil.loadIcon("ptaskicon.png");
        return pTaskIcon;
    }

    public Icon getTrackTaskIcon() {
        if (trackTaskIcon == null) trackTaskIcon = ImageUtil.loadIcon("tracktaskicon.png");
        return trackTaskIcon;
    }

    public Icon getMiniAssignmentIcon() {
        if (miniAssignmentIcon == null) miniAssignmentIcon = ImageUtil.loadIcon("miniasgn.png");
        return miniAssignmentIcon;
    }

    public Icon getMiniCiAssignmentIcon() {
        if (miniCiAssignmentIcon == null) miniCiAssignmentIcon = ImageUtil.loadIcon("miniciasgn.png");
        return miniCiAssignmentIcon;
    }

    public Icon getMiniAssignmentNewIcon() {
        if (miniAssignmentNewIcon == null) miniAssignmentNewIcon = ImageUtil.loadIcon("miniasgnnew.png");
        return miniAssignmentNewIcon;
    }

    public Icon getResourceRequestIcon() {
        if (resourceRequestIcon == null) resourceRequestIcon = ImageUtil.loadIcon("resrequest.png");
        return resourceRequestIcon;
    }

    public Icon getResourceCommitmentIcon() {
        if (resourceCommitmentIcon == null) resourceCommitmentIcon = ImageUtil.loadIcon("rescommit.png");
        return resourceCommitmentIcon;
    }

    /**
     * Returns the icon matching the kind of outline node.
     */
    @Override
    public Icon getExpandedIcon(Object obj) {
        // A null node gets a null icon rather than the task fallback.
        if (obj != null) {
            if (obj instanceof Task) {
                Task t = (Task) obj;
                // Work package is tested first, then tracking, then PTask, so a task that is both
                // a work package and a tracking task gets the work-package icon.
                if (t.isWorkPackage()) return getWorkPackageIcon();
                if (t.isTrackingTask()) return getTrackTaskIcon();
                else if (t.isPTask()) return getPTaskIcon();
                else return getTaskIcon();
            } else if (obj instanceof AddedLaborAssignment) {
                // This check comes before LaborAssignment; if AddedLaborAssignment is a subclass
                // of it, swapping the two branches would give new assignments the plain assignment
                // icon.
                return getMiniAssignmentNewIcon();
            } else if (obj instanceof LaborAssignment) {
                return getMiniAssignmentIcon();
            } else if (obj instanceof NonLaborAssignment) {
                return getMiniCiAssignmentIcon();
            } else if (obj instanceof ResourceRequest) {
                return getResourceRequestIcon();
            } else if (obj instanceof ResourceCommitment) {
                return getResourceCommitmentIcon();
            } else if (obj instanceof IconProvider) {
                // Nodes that implement IconProvider supply their own icon, and none of the cached
                // icons is used for them.
                return ((IconProvider) obj).getIcon();
            } else if (obj instanceof FieldDataProviderProvider) {
                // Unwraps the node and recurses on its field data provider: a Task inside gets its
                // task icon, and a null provider returns null. Any other unmatched type falls back
                // to the task icon.
                return getExpandedIcon(((FieldDataProviderProvider) obj).getFieldDataProvider());
            } else return getTaskIcon();
        }
        return null;
    }
}
