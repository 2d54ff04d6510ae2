/*
 * Turns the selected paths of a JTree into strings of node texts joined by |, reading each node's
 * text with FEST's cell reader. getSelectedPaths converts each selected TreePath through
 * pathToString.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.fest.swing.driver.BasicJTreeCellReader;

public class TreeSelections {

    public static String pathToString(JTree tree, TreePath treePath) {
        BasicJTreeCellReader treeCellReader = new BasicJTreeCellReader();

        StringBuffer buffer = new StringBuffer(10);
        for (int i = 0; i < treePath.getPathCount(); i++) {
        	// A hidden root is left out. With an invisible root, the path Root, A, B gives A|B,
        	// and with a visible root it gives Root|A|B.
        	if (i == 0 && !tree.isRootVisible())
        		continue;

            Object component = treePath.getPathComponent(i);
            // The separator goes before each node after the first one written, so skipping the
            // root leaves no leading |.
            if (buffer.length() > 0) {
                buffer.append('|');
            }
            buffer.append(treeCellReader.valueAt(tree, component));
        }
        return buffer.toString();
    }

    public static String[] getSelectedPaths(JTree tree) {
        ArrayList out = new ArrayList();

        // getSelectionPaths returns null when nothing is selected, and this loop is then skipped.
        TreePath[] paths = tree.getSelectionPaths();
        for (int i = 0; paths != null && i < paths.length; i++) {
            out.add(pathToString(tree, paths[i]));
        }

        // The strings follow the order of getSelectionPaths, and an empty selection gives an empty
        // array.
        return (String[]) out.toArray(new String[out.size()]);
    }
}
