/*
 * Gives the leaf tasks of a summary task temporary copies of the summary's own links, so searches
 * over leaf-task links see dependencies that are only held at summary level. collectParentLinks
 * adds the copies, each a ParentTempLink recorded in tempLinks; revertLinks disconnects every
 * recorded copy, while resetLinks only empties the record. CritChainLinks calls resetLinks, then
 * collectParentLinks for every task, then revertLinks once its path checks are done.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

public class ParentLinks {
    private Project project;
    private LinkedNodeList<ParentTempLink> tempLinks;


    public ParentLinks(Project _project) {
        project = _project;
        tempLinks = new LinkedNodeList<ParentTempLink>();
        // The record of copies stays out of undo, in line with ParentTempLink, which suspends undo
        // recording while it edits task link lists.
        tempLinks.setUndoEnabled(false);
    }

    public void resetLinks() {
        // Does not disconnect anything. Copies still connected at this point would stay on their
        // tasks with no record left to remove them.
        tempLinks.clear();
    }

    public void revertLinks() {
        ExtListIterator itr = tempLinks.extListIterator();
        for (itr.toFirst(); itr.hasNext(); ) {
            ParentTempLink parentLink = (ParentTempLink) itr.next();
            parentLink.disconnect();
        }

        tempLinks.clear();
    }

    public void collectParentLinks(Task sync) {
        // Tasks that are not summaries add no copies.
        if (sync.isSummary()) {
            //  Copy each successor link of the summary task onto its leaf tasks
            ExtListIterator itr = sync.successorLinkIterator();
            // For each successor link of the summary, every leaf task (held in the variable
            // parent) gets a copy pointing at the same successor.
            for (itr.toFirst(); itr.hasNext(); ) {
                TaskLink sl = (TaskLink) itr.next();
                Task succ = sl.getSuccessor();

                // A fresh leaf iterator is made for each link, so every leaf is visited once per
                // link.
                ExtIterator parents = sync.leafTaskIterator(false);
                for (parents.toFirst(); parents.hasNext(); ) {
                    Task parent = (Task) parents.next();
                    Verify.check(!parent.isSummary());

                    // Leaves already linked to the successor are skipped, so no duplicate link is
                    // added.
                    if (!isLinked(parent, succ)) {
                        ParentTempLink pl = new ParentTempLink();
                        pl.connect(sl, parent, succ);
                        tempLinks.add(pl);
                    }
                }
            }

            //  Copy each predecessor link of the summary task onto its leaf tasks
            ExtListIterator predItr = sync.predecessorLinkIterator();
            for (predItr.toFirst(); predItr.hasNext(); ) {
                TaskLink pl = (TaskLink) predItr.next();
                Task pred = pl.getPredecessor();

                ExtIterator parents = sync.leafTaskIterator(false);
                for (parents.toFirst(); parents.hasNext(); ) {
                    Task parent = (Task) parents.next();
                    Verify.check(!parent.isSummary());

                    // Same rule for incoming links: a leaf already linked from pred gets no copy.
                    if (!isLinked(pred, parent)) {
                        ParentTempLink pll = new ParentTempLink();
                        pll.connect(pl, pred, parent);
                        tempLinks.add(pll);
                    }
                }
            }
        }
    }

    private boolean isLinked(Task pred, Task succ) {
        return pred.isLinkedTo(succ);
    }
}
