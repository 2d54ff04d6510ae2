/*
 * Places a grid block on a report page and builds the Swing panel that shows it. The block and its
 * layout constraint are the persistent state, while the panel built from them is transient and is
 * rebuilt by createPanel. Based on the block's distributed view index and column count,
 * createPanel builds a distributed pane, a distributed grid or a field input grid. Later calls
 * such as setIndex, updateField and isCompatible then branch on which of these was built. Editing
 * goes through ReportInputGridEditDialog, which changes the block and its column model in place
 * before the live panel is re-synced, and most reference, field and localization queries go
 * straight to the block.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Only what writeExternal writes is persisted, so panel, simplePane and index start empty after
 * reading and need a new createPanel and setPosition.
 */
public class ReportInputGrid implements MasterReport.ReportGenerator, Externalizable, ItemReferencer

{

    public static ResourceBundle resources = ExtResourceBundle
            .forBaseName("reports.ReportInputGrid");

    public static final long serialVersionUID = 5541413114447677996L;

    private ReportLayout.ReportLayoutConstraint layoutConstraint;

    private GridBlock block;
    private transient JPanel panel;
    /**
     * -1 until setPosition is called, and nothing else in this class changes it.
     */
    private transient int index = -1;

    public ReportInputGrid()
    {
    }

    /**
     * The type goes to the new GridBlock, and the constraint starts with its default values.
     */
    public ReportInputGrid(int type)
    {
        block = new GridBlock(type);
        layoutConstraint = new ReportLayout.ReportLayoutConstraint();
    }

    /**
     * The layout constraint is cloned rather than shared, and the panel is not copied, so the copy
     * must build its own with createPanel.
     */
    public ReportInputGrid(ReportInputGrid source)
    {
        block = new GridBlock(source.block);
        layoutConstraint = (ReportLayout.ReportLayoutConstraint) source.layoutConstraint.clone();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // A version number of 0 comes first, and readExternal reads and discards it, so the order
        // int, constraint, block must stay the same on both sides.
        out.writeInt(0);
        out.writeObject(layoutConstraint);
        out.writeObject(block);
    }

    @Override
    public void readExternal(ObjectInput inputStream) throws IOException,
            ClassNotFoundException
    {
        inputStream.readInt(); // version, not used
        Object obj = inputStream.readObject();
        // Any stored object that is not a constraint is cast to a Rectangle and wrapped with both
        // flags false.
        if (!(obj instanceof ReportLayout.ReportLayoutConstraint))
            layoutConstraint = new ReportLayout.ReportLayoutConstraint((Rectangle)obj,false,false);
        else
            layoutConstraint = (ReportLayout.ReportLayoutConstraint)obj;
        // An empty constraint gets bounds x 0, y 5, width 100, height 100, so the grid still has
        // an area on the page.
        if (layoutConstraint.isEmpty())
            layoutConstraint.setBounds(0,5,100,100);

        block = (GridBlock) inputStream.readObject();

    }

    @Override
    public MasterReport.ReportGenerator copy()
    {
        return new ReportInputGrid(this);
    }

    @Override
    public void setIndex(int index)
    {
        // The parameter, not the stored position, names the components: for example, index 3 names
        // an input grid "SimpleInputGrid3". A distributed pane names its own parts instead.
        if (panel instanceof Grid)
            ((Grid)panel).setGridName("SimpleInputGrid"+Integer.toString(index));
        else
            if (simplePane != null)
                simplePane.setComponentNames(index);
    }

    @Override
    public int getPosition()
    {
        return index;
    }

    @Override
    public void setPosition(int pos)
    {
        index = pos;
    }

    /**
     * Non-null only while the panel built is a distributed pane, and updateField, setIndex and
     * isCompatible check it to pick their branch.
     */
    private SimpleDistrPane simplePane = null;

    @Override
    public void setOwner(MasterReport mergedModel)
    {
    }


    @Override
    public JPanel createPanel(FieldIteratorProvider iteratorProvider)
    {
        // A non-zero distributed view index chooses a distributed view, and whether the column
        // model has columns then chooses between the split pane and a plain distributed grid.
        if ( block.getDistrViewIndex() != 0)
        {
            if (block.columnModel.getColumnCount() != 0)
            {
                // The pane is wrapped in a BorderLayout panel at CENTER, so panel itself is not
                // the Grid and the instanceof Grid checks elsewhere fail for this case.
                simplePane = new SimpleDistrPane(iteratorProvider, block);
                panel = new JPanel(new BorderLayout());
                panel.add(simplePane, BorderLayout.CENTER);
            }
            else
            {
                simplePane = null;
                // simplePane is cleared in both non-pane branches so that a pane from an earlier
                // build is not reconfigured later.
                panel =  new SimpleDistrGrid(iteratorProvider, block);
            }
        } else
        {
            simplePane = null;
            panel = createInputGrid(iteratorProvider, block,false);
        }
        return panel;
    }

    public static Grid createInputGrid(FieldIteratorProvider iteratorProvider,
            GridBlock block, boolean readonly)
    {
        final Grid grid = new SimpleFieldInputGrid(iteratorProvider, block.columnModel, block);

        // A positive view definition id makes the grid read-only unless isAcceptedType accepts
        // that definition, and with no id the grid keeps its default editability.
        if (((PrimitiveBlock) block).viewDefinitionId>0)
        {
            boolean editable = SimpleFieldInputGrid.isAcceptedType(((PrimitiveBlock) block).viewDefinitionId, iteratorProvider.getSandbox().viewDefinitions );
            ((SimpleFieldInputGrid)grid).setReadOnly(!editable);
        }

        // Select the provider of a row when its row header is selected
        grid.addGridSelectionListener(new GridSelectionListener()
        {
            @Override
            public void onSelectionChanged(GridSelectionEvent event)
            {
                // Column -1 marks a click on the row header, and rows at or below 0 are ignored.
                if (event.column == -1) // row header
                {
                    if (event.row > 0)
                    {
                        // The provider is selected only when the grid sits directly in a
                        // ReportPanel whose component is a ReportFormsPane, and in any other
                        // container the click does nothing.
                        if (grid.getParent() instanceof MasterReport.ReportPanel)
                        {
                            Component component =
                                    ((MasterReport.ReportPanel)grid.getParent()).component;
                            if (component instanceof ReportFormsPane)
                            {
                                ((ReportFormsPane) component).selectProvider(
                                        ((SimpleFieldInputGrid)grid).getProviderAt(event.row));
                            }
                        }
                    }
                }
            }
        });

        grid.setRowHeaderMode(block.columnModel.getRowHeaderMode());
        grid.setColumnHeaderMode(block.columnModel.getColumnHeaderMode());
        int block_mode = block.columnModel.getDisplayMode();
        grid.setDisplayMode(block_mode);

        // The readonly argument takes precedence over the display mode, and only in that case is
        // the cell edit mode set.
        if (readonly)
        {
            grid.setColumnSizingMode(0);
            grid.setRowSizingMode(1);
            grid.setCellEditMode(1);
        }
        else if (block_mode == 0)
        {
            grid.setColumnSizingMode(2);
            grid.setRowSizingMode(0);
        }
        else
        {
            grid.setColumnSizingMode(0);
            grid.setRowSizingMode(2);
        }

        return grid;
    }

    @Override
    public JPanel buildPanel(FieldIteratorProvider iteratorProvider, List otherFields)
    {
        // otherFields is not used, so this gives the same result as createPanel.
        return createPanel(iteratorProvider);
    }


    @Override
    public void updateField(final FieldSandbox sb, FieldDataProvider provider,
            EditableFieldModel fieldModel)
    {
        // A distributed pane only needs its splitter reconfigured, and the provider and field
        // model are not passed to it.
        if (simplePane != null)
            simplePane.configureSplitter();
        else
        {
            if ( panel instanceof Grid)
            {
                GridDataModel model = ((Grid)panel).getDataModel();
                // An input grid swaps in the new provider and field model, while a distributed
                // grid model is invalidated and then all cells are redrawn, which is what the -1
                // arguments to refreshCells select.
                if (model instanceof SimpleFieldInputGridDataModel)
                    ((SimpleFieldInputGridDataModel)model).replaceProvider(provider, fieldModel);
                else
                if (model instanceof SimpleDistrGridDataModel)
                {
                    ((SimpleDistrGridDataModel)model).invalidate();
                    ((Grid)panel).refreshCells(-1,-1,-1,-1);
                }
            }
        }
    }

    @Override
    public void refresh4()
    {
        // Drops the panel, so getPanel returns null and later instanceof checks fail until
        // createPanel runs again.
        panel = null;
    }

    @Override
    public void loadContext(Sandbox sb, MasterReport.ContextProvider provider)
    {
        block.remapProvider(sb, provider);
    }

    @Override
    public boolean referencesItem(Object obj)
    {
        return block.referencesItem(obj);
    }

    @Override
    public void getLocalizableItems(Object ownerObj, long instance, String instanceName,
            List<LocalizableItem> items)
    {
        block.getLocalizableItems(ownerObj, instance, instanceName, items);
    }

    @Override
    public boolean usesField(Field field)
    {
        return block.matchesField(field);
    }

    @Override
    public void collectFields(Sandbox sandbox, int pageLocation, Set set)
    {
        block.collectReferencedFields(sandbox, pageLocation, set);
    }

    @Override
    public boolean isCompatible(Sandbox sb, ReportComponent reportComponent)
    {


        // The providers go to the dialog in the order primary, secondary, distributed.
        FieldListProvider[] iterProviders = new FieldListProvider[] {
                sb.getPrimaryFieldListProvider(),
                sb.getSecondaryFieldListProvider(),
                sb.getDistributedFieldListProvider()
        };

        ReportInputGridEditDialog dlg = new ReportInputGridEditDialog(
                sb, block, getColumnModel(), iterProviders, reportComponent);

        // The result is read only after show returns, and getFieldData is true only if the
        // dialog's OK passed every check.
        dlg.show();
        if (dlg.getFieldData())
        {
            // The dialog has already changed the shared column model, so an existing grid only
            // needs its header and display modes re-applied, and a distributed pane only needs its
            // splitter reconfigured.
            if ( panel instanceof Grid )
            {
                ((Grid)panel).setRowHeaderMode(getColumnModel().getRowHeaderMode());
                ((Grid)panel).setColumnHeaderMode(getColumnModel().getColumnHeaderMode());
                ((Grid)panel).setDisplayMode( getColumnModel().getDisplayMode());
            }
            else
            if (simplePane != null)
                simplePane.configureSplitter();
            return true;
        }

        return false;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public ReportLayout.ReportLayoutConstraint getLayoutConstraint()
    {
        return layoutConstraint;
    }

    @Override
    public double getScale()
    {
        return 0;
    }

    @Override
    public Color getForeground()
    {
        return Color.black;
    }

    @Override
    public Color getBackground2()
    {
        return Color.white;
    }

    @Override
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public String getTitleText()
    {
        return resources.getString("InputGridDescription");
    }

    @Override
    public FormatInfo getFormat()
    {
        return null;
    }

    @Override
    public void collectItems(Sandbox sb, Collection items)
    {
    }

    @Override
    public void propagate(Sandbox sb, MasterReport model)
    {
    }

    @Override
    public void applyPageSetup(Collection exportFormats, PageSetupPreference pageSetup)
    {
    }

    @Override
    public void collectReports(FieldIteratorProvider iterator, List outReports)
    {
    }

    @Override
    public void setEditable4(boolean mode)
    {
    }

    @Override
    public void collectIds(Set ids)
    {
        block.collectIds(ids);
    }

    @Override
    public void collectProjects(FieldIteratorProvider iterator, Collection projs)
    {
    }

    @Override
    public void layoutPanel()
    {
    }

    @Override
    public void applyIterator(FieldIteratorProvider iterator)
    {
    }

    /**
     * The block's own model object is returned and the edit dialog writes into it, so changes show
     * up in the block without a copy.
     */
    public SimpleFieldInputGrid.SimpleFieldInputGridColumnModel getColumnModel()
    {
        return block.columnModel;
    }
}
