/*
 * Base class for report generators that keep a layout constraint and one reusable wrapper panel.
 * createPanel stores the field provider, commits its schedule, asks the subclass's createPanel2
 * for the content and places it in the centre of the wrapper; buildPanel delegates to createPanel,
 * and updateField calls initPanel again with the stored provider. refresh4 drops the wrapper so
 * the next createPanel builds a new one. Many interface methods are empty or return fixed
 * defaults, and serialization is left to subclasses through Externalizable.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public abstract class AbstractReportGenerator implements Externalizable, MasterReport.ReportGenerator
{
   /**
    * Changing this value makes streams written with the old value unreadable by Java
    * serialization.
    */
   public static final long serialVersionUID = 907939130266064370L;
   /**
    * Position and size of the generator inside the report layout; the copy constructor clones it
    * and setConstraint replaces it.
    */
   public ReportLayout.ReportLayoutConstraint layoutConstraint = new ReportLayout.ReportLayoutConstraint();
   /**
    * Null until createPanel first receives content, and again after refresh4.
    */
   public JPanel panel;
   /**
    * Remembered by createPanel so updateField can rebuild with the same provider.
    */
   public FieldIteratorProvider provider;

   public abstract void initPanel(FieldIteratorProvider fip);
   public abstract JPanel createPanel2(FieldIteratorProvider fip);

   
   @Override
   public abstract boolean isCompatible(Sandbox sandbox, ReportComponent rc);
   @Override
   public abstract void applyPageSetup(Collection printsets2, PageSetupPreference psp);
   @Override
   public abstract void loadContext(Sandbox sandbox, MasterReport.ContextProvider cp);
   @Override
   public abstract void collectFields(Sandbox sandbox, int i, Set fieldset);
   @Override
   public abstract boolean usesField(Field f);
   @Override
   public abstract MasterReport.ReportGenerator copy();
   @Override
   public abstract void writeExternal(ObjectOutput out) throws IOException;
   @Override
   public abstract void readExternal(ObjectInput in) throws IOException, ClassNotFoundException;

   @Override
   public abstract String getTitleText();

   public AbstractReportGenerator()
   {
   }

   /**
    * The constraint is cloned so the copy can be moved without moving the original; panel and
    * provider are not copied, so the copy builds its own panel.
    */
   public AbstractReportGenerator(AbstractReportGenerator o)
   {
      this();
      layoutConstraint = (ReportLayout.ReportLayoutConstraint) o.layoutConstraint.clone();
   }

   @Override
   public void setIndex(int i)
   {
   }

   @Override
   public int getPosition()
   {
      return -1;
   }

   @Override
   public void setPosition(int i)
   {
   }

   @Override
   public JPanel createPanel(FieldIteratorProvider fip)
   {
      provider = fip;
      // The schedule is committed before createPanel2 reads data from the provider.
      if (fip!=null) fip.commitSchedule();
      
      JPanel np = createPanel2(fip);
      
      if (np!=null)
      {
         // The first call creates the wrapper; later calls empty and reuse the same instance, so a
         // caller already holding getPanel's result sees the new content.
         if (panel==null)
         {
            panel = (new JPanel(new BorderLayout()) {
               public void paint(Graphics g) {
                  super.paint(g);
               }} );
         }
         else
         {
            panel.removeAll();
         }
         panel.add(np, BorderLayout.CENTER);
         // The wrapper copies the content's opacity, so transparent content is not painted over by
         // an opaque wrapper background.
         if (panel.isOpaque()!=np.isOpaque())
            panel.setOpaque(np.isOpaque());
         panel.validate();
      }
      else if (panel!=null)
      {
         panel.removeAll();
      }
      
      return panel;
   }

   @Override
   public void setOwner(MasterReport mr)
   {
   }

   /**
    * Accepts either a ready constraint or a plain Rectangle; any other non-null type fails with a
    * ClassCastException at the Rectangle cast.
    */
   public void setConstraint(Object c)
   {
      if (!(c instanceof ReportLayout.ReportLayoutConstraint))
         c = new ReportLayout.ReportLayoutConstraint ((Rectangle) c, false, false);
      layoutConstraint = (ReportLayout.ReportLayoutConstraint) c;
   }


   @Override
   public void layoutPanel()
   {
   }

   @Override
   public void collectReports(FieldIteratorProvider fip, List coll)
   {
   }

   @Override
   public JPanel buildPanel(FieldIteratorProvider fip, List coll)
   {
      return createPanel(fip);
   }

   @Override
   public JPanel getPanel()
   {
      return panel;
   }

   @Override
   public void refresh4()
   {
      // getPanel returns null until the next createPanel call creates a fresh wrapper.
      panel=null;
   }

   @Override
   public void setEditable4(boolean b)
   {
   }

   @Override
   public ReportLayout.ReportLayoutConstraint getLayoutConstraint()
   {
      return layoutConstraint;
   }

   @Override
   public void updateField(FieldSandbox fsb, FieldDataProvider fdp, EditableFieldModel efm)
   {
      // Does nothing before the first createPanel call, because provider is still null then.
      if (provider!=null) initPanel(provider);
   }

   @Override
   public double getScale()
   {
      // The result is (y + 500000) * 100000 + x, which orders generators by y first and then x
      // while 0 <= x < 100000; for example y = 10 and x = 20 give 50001000020.
      double y = layoutConstraint.y;
      y += 5.0 * 100000.0;
      y *= 100000.0;
      y += layoutConstraint.x;
      
      return y;
   }

   @Override
   public void propagate(Sandbox sb, MasterReport mr)
   {
   }

   @Override
   public void collectItems(Sandbox sb, Collection coll)
   {
   }

   @Override
   public FormatInfo getFormat()
   {
      // Null means the generator has no format of its own.
      return null;
   }

   @Override
   public boolean isVisible()
   {
      return true;
   }

   @Override
   public Color getForeground()
   {
      return Color.BLACK;
   }

   @Override
   public Color getBackground2()
   {
      return Color.GREEN;
   }

}
