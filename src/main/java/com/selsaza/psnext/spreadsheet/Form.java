/*
 * Shows a ColoredString as an editable text field, tinted with the string's color, beside a "Data:
 * " label that serves as a drag handle. Pressing the mouse on the label moves focus to the text
 * field and starts a MOVE drag through MyTransferHandler. The handler's Transferable offers only
 * ColoredStringDataFlavor and, when data is requested, serializes the form's coloredString field
 * into bytes with BlobOutputStream. The text field is filled from coloredString once, at
 * construction. Edits typed into the field are not copied back by this code, so a drag carries the
 * coloredString field and not the field's current text.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.dbinterface.BlobOutputStream;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

public class Form extends JPanel
{
   // Data
   public ColoredString coloredString;

   // Graphics
   public JTextField textField;
   public JLabel label;

   // Construction
   public Form(ColoredString coloredString)
   {
      super();
      setLayout(new BorderLayout());

      this.coloredString = coloredString;
      label     = new JLabel("Data: ");
      textField = new JTextField(coloredString.text);
      textField.setForeground(coloredString.getColor());
      add(label,     BorderLayout.WEST  );
      add(textField, BorderLayout.CENTER);

      // One listener instance is registered for both button and motion events, but only
      // mousePressed does any work.
      MyMouseListener xx = new MyMouseListener();
      label.addMouseListener      (xx);
      label.addMouseMotionListener(xx);
      // Only the label gets this handler, so drags start from the label and never from the text
      // field.
      label.setTransferHandler(new MyTransferHandler());
   }

   //----------------------------------------------------------------------------------------------------------------------------------------
   // Mouse events
   //----------------------------------------------------------------------------------------------------------------------------------------
   class MyMouseListener extends MouseAdapter
   {
      public void mouseMoved  (MouseEvent e) {}
         
      public void mousePressed(MouseEvent e)
      {
         // The next two lines give the keyboard focus to the text field and start dragging from the label.
         textField.requestFocus();
         // exportAsDrag checks the handler's source actions (MOVE here) and then asks
         // createTransferable for the data, passing the label.
         label.getTransferHandler().exportAsDrag(label, e, TransferHandler.MOVE);
      }
   }

   //----------------------------------------------------------------------------------------------------------------------------------------
   // MyTransferHandler is called when data is dragged from this form
   //----------------------------------------------------------------------------------------------------------------------------------------
   class MyTransferHandler extends TransferHandler
   {
      /**
       * MOVE is the only action offered, which matches the action requested in mousePressed.
       */
      public int getSourceActions(JComponent c)
      {
         return MOVE;
      }

      /**
       * A new Transferable is built for each drag. It reads coloredString when the data is
       * requested, not when the drag starts.
       */
      public Transferable createTransferable(JComponent component)
      {
         return new Transferable()
         {
            public DataFlavor[] getTransferDataFlavors()
            {
               return new DataFlavor[] { new ColoredStringDataFlavor() };
            }

            // Each check builds a new ColoredStringDataFlavor and depends on its equals matching
            // the requested flavor.
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
               // Tests whether the data flavor is supported
               return flavor.equals(new ColoredStringDataFlavor());
            }
            
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
               if (flavor.equals(new ColoredStringDataFlavor()))
                   {
                     try
                      {
			                  BlobOutputStream bos = new BlobOutputStream(10);
                        bos.writeObject(coloredString);
                        // The receiver gets serialized bytes, not the ColoredString object itself,
                        // and has to deserialize them.
                        return bos.getBytes();
                      }
                     catch(IOException e) { return null; }
                   }
               else
                    throw new UnsupportedFlavorException(flavor);
            }
         };
      }
   }
}
