/*
 * Holds a fixed table of fourteen node outlines, indexed 0 to 13, each a closed polygon in
 * unit-square coordinates whose last vertex repeats the first, paired by index with an Insets2D
 * margin. The static block fills both arrays once at class load; getVertices returns an outline
 * and getPolygonParameters bundles index, outline and insets. Instances separately keep an ordered
 * list of shape sets in shapeSets2, which getPrimaryShapeSet reads by position and equals compares
 * element by element.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.projectplanner.NodeShapeStyle;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PolygonPanel;

import java.awt.geom.Point2D;
import java.io.Externalizable;

public class WFNodeShapeStyle extends NodeShapeStyle implements Externalizable {

	public static final long serialVersionUID = 1L;
    private LinkedNodeList shapeSets2;
    /**
     * outlines and insets are parallel arrays: entry i of each describes the same shape, so a new
     * shape needs both filled at one index and the size 14 raised in both.
     */
    private static final Point2D.Float[][] outlines = new Point2D.Float[14][];
    private static final PolygonPanel.Insets2D[] insets = new PolygonPanel.Insets2D[14];

    static
    {
        // Fraction of the unit width used to slant, point or notch the side edges, reused as the
        // matching left and right inset, so those shapes reserve 0.09 on each side.
        float nodeCuvature = 0.09f;

        // 0 - rectangle

        outlines[0] = new Point2D.Float[5];
        // Points are (x, y) in a 0 to 1 square; y grows downward, as the up arrow's tip at (0.5,
        // 0) and the down arrow's at (0.5, 1) show.
        outlines[0][0] = new Point2D.Float(0.0f, 0.0f);
        outlines[0][1] = new Point2D.Float(1.0f, 0.0f);
        outlines[0][2] = new Point2D.Float(1.0f, 1.0f);
        outlines[0][3] = new Point2D.Float(0.0f, 1.0f);
        outlines[0][4] = new Point2D.Float(0.0f, 0.0f);
        // The arrow entries below fit an argument order of top, left, bottom, right, as in
        // java.awt.Insets: each arrow's margin is 0 on its flat tail side and 0.25 on the other
        // three.
        insets[0] = new PolygonPanel.Insets2D(0.0f, 0.0f, 0.0f, 0.0f);

        // 1 - skewed right

        outlines[1] = new Point2D.Float[5];
        // The top edge starts c in from the left and the bottom edge stops c short of the right,
        // so with c = 0.09 x runs 0.09 to 1 at the top and 0 to 0.91 at the bottom.
        outlines[1][0] = new Point2D.Float(nodeCuvature, 0.0f);
        outlines[1][1] = new Point2D.Float(1.0f, 0.0f);
        outlines[1][2] = new Point2D.Float(1.0f - nodeCuvature, 1.0f);
        outlines[1][3] = new Point2D.Float(0.0f, 1.0f);
        outlines[1][4] = new Point2D.Float(nodeCuvature, 0.0f);
        insets[1] = new PolygonPanel.Insets2D(0.0f, nodeCuvature, 0.0f, nodeCuvature);

        // 2 - skewed left

        outlines[2] = new Point2D.Float[5];
        outlines[2][0] = new Point2D.Float(0.0f, 0.0f);
        outlines[2][1] = new Point2D.Float(1.0f - nodeCuvature, 0.0f);
        outlines[2][2] = new Point2D.Float(1.0f, 1.0f);
        outlines[2][3] = new Point2D.Float(nodeCuvature, 1.0f);
        outlines[2][4] = new Point2D.Float(0.0f, 0.0f);
        insets[2] = new PolygonPanel.Insets2D(0.0f, nodeCuvature, 0.0f, nodeCuvature);

        // 3 - hexagon

        outlines[3] = new Point2D.Float[7];
        // Flat top and bottom run from x 0.09 to 0.91, and the side points reach x 0 and 1 at mid
        // height.
        outlines[3][0] = new Point2D.Float(nodeCuvature, 0.0f);
        outlines[3][1] = new Point2D.Float(1.0f - nodeCuvature, 0.0f);
        outlines[3][2] = new Point2D.Float(1.0f, 0.5f);
        outlines[3][3] = new Point2D.Float(1.0f - nodeCuvature, 1.0f);
        outlines[3][4] = new Point2D.Float(nodeCuvature, 1.0f);
        outlines[3][5] = new Point2D.Float(0.0f, 0.5f);
        outlines[3][6] = new Point2D.Float(nodeCuvature, 0.0f);
        insets[3] = new PolygonPanel.Insets2D(0.0f, nodeCuvature, 0.0f, nodeCuvature);

        // 4 - rectangle with notched sides

        outlines[4] = new Point2D.Float[7];
        outlines[4][0] = new Point2D.Float(0.0f, 0.0f);
        outlines[4][1] = new Point2D.Float(1.0f, 0.0f);
        outlines[4][2] = new Point2D.Float(1.0f - nodeCuvature, 0.5f);
        outlines[4][3] = new Point2D.Float(1.0f, 1.0f);
        outlines[4][4] = new Point2D.Float(0.0f, 1.0f);
        outlines[4][5] = new Point2D.Float(nodeCuvature, 0.5f);
        outlines[4][6] = new Point2D.Float(0.0f, 0.0f);
        insets[4] = new PolygonPanel.Insets2D(0.0f, nodeCuvature, 0.0f, nodeCuvature);

        // 5 - diamond

        outlines[5] = new Point2D.Float[5];
        // The diamond spans only x 0.25 to 0.75, so its side insets are 0.25 plus half of c,
        // 0.295.
        outlines[5][0] = new Point2D.Float(0.5f, 0.0f);
        outlines[5][1] = new Point2D.Float(0.75f, 0.5f);
        outlines[5][2] = new Point2D.Float(0.5f, 1.0f);
        outlines[5][3] = new Point2D.Float(0.25f, 0.5f);
        outlines[5][4] = new Point2D.Float(0.5f, 0.0f);
        insets[5] = new PolygonPanel.Insets2D(0.0f, 0.25f + nodeCuvature / 2.0f, 0.0f, 0.25f + nodeCuvature / 2.0f);

        // 6 - rectangle

        outlines[6] = new Point2D.Float[5];
        // Same outline and zero insets as shape 0; shape 8 repeats the outline again but with c
        // side insets.
        outlines[6][0] = new Point2D.Float(0.0f, 0.0f);
        outlines[6][1] = new Point2D.Float(1.0f, 0.0f);
        outlines[6][2] = new Point2D.Float(1.0f, 1.0f);
        outlines[6][3] = new Point2D.Float(0.0f, 1.0f);
        outlines[6][4] = new Point2D.Float(0.0f, 0.0f);
        insets[6] = new PolygonPanel.Insets2D(0.0f, 0.0f, 0.0f, 0.0f);

        // 7 - narrow rectangle

        outlines[7] = new Point2D.Float[5];
        // Covers only the middle half of the width, with the same 0.295 side insets as the
        // diamond.
        outlines[7][0] = new Point2D.Float(0.25f, 0.0f);
        outlines[7][1] = new Point2D.Float(0.75f, 0.0f);
        outlines[7][2] = new Point2D.Float(0.75f, 1.0f);
        outlines[7][3] = new Point2D.Float(0.25f, 1.0f);
        outlines[7][4] = new Point2D.Float(0.25f, 0.0f);
        insets[7] = new PolygonPanel.Insets2D(0.0f, 0.25f + nodeCuvature / 2.0f, 0.0f, 0.25f + nodeCuvature / 2.0f);

        // 8 - rectangle

        outlines[8] = new Point2D.Float[5];
        outlines[8][0] = new Point2D.Float(0.0f, 0.0f);
        outlines[8][1] = new Point2D.Float(1.0f, 0.0f);
        outlines[8][2] = new Point2D.Float(1.0f, 1.0f);
        outlines[8][3] = new Point2D.Float(0.0f, 1.0f);
        outlines[8][4] = new Point2D.Float(0.0f, 0.0f);
        insets[8] = new PolygonPanel.Insets2D(0.0f, nodeCuvature, 0.0f, nodeCuvature);

        // 9 - right arrow

        outlines[9] = new Point2D.Float[8];
        outlines[9][0] = new Point2D.Float(0.5f, 0.0f);
        outlines[9][1] = new Point2D.Float(1.0f, 0.5f);
        outlines[9][2] = new Point2D.Float(0.5f, 1.0f);
        outlines[9][3] = new Point2D.Float(0.5f, 0.75f);
        outlines[9][4] = new Point2D.Float(0.0f, 0.75f);
        outlines[9][5] = new Point2D.Float(0.0f, 0.25f);
        outlines[9][6] = new Point2D.Float(0.5f, 0.25f);
        outlines[9][7] = new Point2D.Float(0.5f, 0.0f);
        insets[9] = new PolygonPanel.Insets2D(0.25f, 0.0f, 0.25f, 0.25f);

        // 10 - left arrow

        outlines[10] = new Point2D.Float[8];
        outlines[10][0] = new Point2D.Float(0.5f, 0.0f);
        outlines[10][1] = new Point2D.Float(0.5f, 0.25f);
        outlines[10][2] = new Point2D.Float(1.0f, 0.25f);
        outlines[10][3] = new Point2D.Float(1.0f, 0.75f);
        outlines[10][4] = new Point2D.Float(0.5f, 0.75f);
        outlines[10][5] = new Point2D.Float(0.5f, 1.0f);
        outlines[10][6] = new Point2D.Float(0.0f, 0.5f);
        outlines[10][7] = new Point2D.Float(0.5f, 0.0f);
        insets[10] = new PolygonPanel.Insets2D(0.25f, 0.25f, 0.25f, 0.0f);

        // 11 - down arrow

        outlines[11] = new Point2D.Float[8];
        outlines[11][0] = new Point2D.Float(0.25f, 0.0f);
        outlines[11][1] = new Point2D.Float(0.75f, 0.0f);
        outlines[11][2] = new Point2D.Float(0.75f, 0.5f);
        outlines[11][3] = new Point2D.Float(1.0f, 0.5f);
        outlines[11][4] = new Point2D.Float(0.5f, 1.0f);
        outlines[11][5] = new Point2D.Float(0.0f, 0.5f);
        outlines[11][6] = new Point2D.Float(0.25f, 0.5f);
        outlines[11][7] = new Point2D.Float(0.25f, 0.0f);
        insets[11] = new PolygonPanel.Insets2D(0.0f, 0.25f, 0.25f, 0.25f);

        // 12 - up arrow

        outlines[12] = new Point2D.Float[8];
        outlines[12][0] = new Point2D.Float(0.5f, 0.0f);
        outlines[12][1] = new Point2D.Float(1.0f, 0.5f);
        outlines[12][2] = new Point2D.Float(0.75f, 0.5f);
        outlines[12][3] = new Point2D.Float(0.75f, 1.0f);
        outlines[12][4] = new Point2D.Float(0.25f, 1.0f);
        outlines[12][5] = new Point2D.Float(0.25f, 0.5f);
        outlines[12][6] = new Point2D.Float(0.0f, 0.5f);
        outlines[12][7] = new Point2D.Float(0.5f, 0.0f);
        insets[12] = new PolygonPanel.Insets2D(0.25f, 0.25f, 0.0f, 0.25f);

        // 13 - Star

        float sinFortyFive = (float) Math.sin(Math.toRadians(18));
        float cosFortyFive = (float) Math.cos(Math.toRadians(18));

        float sinNinty = (float) Math.sin(Math.toRadians(54));

        float ll = (float) Math.sin(Math.toRadians(36));

        // The outer radius makes the star fill the height exactly: the centre sits at y = ri, the
        // top point at y 0 and the lower points at ri + ri·sin 54° = 1. That gives ri about 0.553
        // and innerRadius, half of it, about 0.276.
        float ri = (1 / (1 + sinNinty));
        float innerRadius = ri * 0.5f;

        outlines[13] = new Point2D.Float[11];
        outlines[13][0] = new Point2D.Float(0.5f, 0f);
        outlines[13][1] = new Point2D.Float(0.5f + innerRadius * ll, ri - (innerRadius * sinNinty));
        // The outer side points are put on the square's edges, x 1 here and x 0 for vertex 8, at
        // height ri − ri·sin 18°, about 0.382.
        outlines[13][2] = new Point2D.Float(1f, ri - (ri * sinFortyFive));
        outlines[13][3] = new Point2D.Float(0.5f + innerRadius * cosFortyFive, ri + (innerRadius * sinFortyFive));
        // The lower outer points sit at x 0.5 ± ri·sin 36°, about 0.825 and 0.175, on the bottom
        // edge.
        outlines[13][4] = new Point2D.Float(0.5f + ri * ll, ri + (ri * sinNinty));
        outlines[13][5] = new Point2D.Float(0.5f, ri + innerRadius);
        outlines[13][6] = new Point2D.Float(0.5f - (ri * ll), ri + (ri * sinNinty));
        outlines[13][7] = new Point2D.Float(0.5f - (innerRadius * cosFortyFive), ri + (innerRadius * sinFortyFive));
        outlines[13][8] = new Point2D.Float(0f, ri - (ri * sinFortyFive));
        outlines[13][9] = new Point2D.Float(0.5f - (innerRadius * ll), ri - (innerRadius * sinNinty));
        outlines[13][10] = new Point2D.Float(0.5f, 0f);
        // These insets bound the inner pentagon: top ri − innerRadius·sin 54° ≈ 0.329, left and
        // right 0.5 − innerRadius·cos 18° ≈ 0.237, bottom 1 − (ri + innerRadius) ≈ 0.171.
        insets[13] = new PolygonPanel.Insets2D(ri - (innerRadius * sinNinty), 0.5f - (innerRadius * cosFortyFive), 1f - (ri + innerRadius),
                0.5f - (innerRadius * cosFortyFive));
    }

    /**
     * Returns the shared static array itself, so changing its points changes the shape for every
     * caller; an index outside 0 to 13 throws ArrayIndexOutOfBoundsException.
     */
    public static Point2D.Float[] getVertices(int index) {
        return outlines[index];
    }

    /**
     *
     * @param index
     * @return
     */
    public static PolygonPanel.Parameters getPolygonParameters(int index) {
        // Packs the index with the outline and insets at that same index, under the same bounds as
        // getVertices.
        return new PolygonPanel.Parameters(index, outlines[index], insets[index]);
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.projectplanner.NodeShapeStyle#getPrimaryShapeSet(int)
     */
    @Override
    public NodeShapeStyle.ShapeSet getPrimaryShapeSet(int index) {
        // Only the upper bound is checked: an index at or past the list size yields null rather
        // than an exception.
        if (index < shapeSets2.size())
            return (NodeShapeStyle.ShapeSet) shapeSets2.get(index);
        else
            return (NodeShapeStyle.ShapeSet) null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WFNodeShapeStyle) {
            WFNodeShapeStyle objStyle = (WFNodeShapeStyle) obj;
            // Both lists are walked in step from the start, and the first pair of shape sets that
            // differ makes the styles unequal.
            ExtIterator iStyles1 = shapeSets2.nodeIterator();
            iStyles1.rewind();
            ExtIterator iStyles2 = objStyle.shapeSets2.nodeIterator();
            iStyles2.rewind();
            while (iStyles1.hasNext() && iStyles2.hasNext()) {
                NodeShapeStyle.ShapeSet style1 = (NodeShapeStyle.ShapeSet) iStyles1.next();
                NodeShapeStyle.ShapeSet style2 = (NodeShapeStyle.ShapeSet) iStyles2.next();
                if (!style1.equals(style2))
                    return false;
            }
            // Equal only if both lists ran out together, so a list that is a prefix of the other
            // does not match: two sets against three whose first two are equal gives false.
            return (!iStyles1.hasNext() && !iStyles2.hasNext());
        } else
            return false;
    }
}
