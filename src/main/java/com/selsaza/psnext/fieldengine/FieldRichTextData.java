package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 *
 * Used to store Rich Text Data
 */
public class FieldRichTextData extends FieldStringData 
{
    private static final long serialVersionUID = 7160683627136253072L;

    /** Document held by this class. */
    private ExtForumPostDocument document;
    
    /** Resolved form of the document.
     * Created lazily by resolveDocument() and cleared when the text is set.
     **/
    private ExtForumPostDocument resolvedDocument;

    /**
     * If we do not have an empty constructor it is hard to seralizable asset.
     */
    public FieldRichTextData() {
        document = new ConvertableStyledDocument();
    }
    
    /**
     * Constructs this FieldRichTextData object using the given initial 
     * text string.
     *
     * @param sandbox
     *            sandbox context for data creation
     * @param text
     *            initial text string
     */
    public FieldRichTextData(FieldSandbox sandbox, String text) 
    {
        super(sandbox, text);
    }

    
    /**
     * @param sandbox Sandbox
     * @param doc Rich text document.
     */
    public FieldRichTextData(FieldSandbox sandbox, ExtForumPostDocument doc)
    {
        super(sandbox, "");
        document = doc;
    }        

    /**
     * Copy constructor 
     * @param other FieldRichTextData object.
     */
    public FieldRichTextData(FieldRichTextData other)
    {
        // Only the document is copied; the inherited text stays at its default.
        this.document = (ConvertableStyledDocument) other.document.createDocument();
    }
    
    /**
     * @return the document held by this data.
     */    
    public ExtForumPostDocument getDocument()
    {
        return document ;
    }


    /**
     * Get the rich text document for this particular Rich Text Data.
     * @return Resolved Rich Text Document. 
     * If document is in HTML, 
     * - - a new document created from the document, with its images released
     * else 
     * - - returns the document
     */ 
    public ExtForumPostDocument resolveDocument()
    {
        // Try to resolved document if required. 
        if(resolvedDocument == null)
        {
            
            // Plain documents are returned as they are; only an HTML ConvertableStyledDocument
            // gets a separate copy.
            resolvedDocument = document ;
            
            if(resolvedDocument instanceof ConvertableStyledDocument)
            {
                ConvertableStyledDocument csdoc = (ConvertableStyledDocument)resolvedDocument ;
                // The copy has its images released, so the held document keeps its own.
                if(csdoc.isHtml())
                {
                    // Work on a copy of the document.
                    resolvedDocument = document.createDocument();
                    
                    // Release the images held by the copy.
                    ((ConvertableStyledDocument)resolvedDocument).releaseImages();                
                }
            }
        }
        return resolvedDocument ;
    }

 

    @Override
    public int getTypeId() {
        // Type id 22 is also the value equals() tests for before casting to FieldRichTextData.
        return 22;
    }
    
    
    /**
     * enables this field to be serialized.
     *
     * @param out
     *            output stream
     * @exception IOException
     *                serious I/O error
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        super.writeExternal(out);
        // Order matters: the base fields come first, and readExternal reads them back in the same
        // order before readExtra.
        writeDocument(out);
    }
    
    
    /**
     * Helper method used to write out the text document. This will be written as a ConvertableStyledDocument 
     * if the document is a ConvertableStyledDocument. 
     * @param out Output stream
     * @throws IOException
     */
    public void writeDocument(ObjectOutput out) throws IOException 
    {
        // Any other document goes through writeObject, and readExtra takes the Integer branch only
        // for the flag written here.
        if(document instanceof ConvertableStyledDocument)
        {
            // Write the integer flag 1, then the content of the document.
            out.writeObject(1); // flag to indicate the content form.
            ((ConvertableStyledDocument)document).writeContent(out);
        }
        else
        {
            out.writeObject(document);
        }
    }
    
    /**
     * Restores this field from serialized format.
     *
     * @param input
     *            input stream
     * @exception IOException
     *                serious I/O error
     * @exception ClassNotFoundException
     *                when user object cannot be read
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
    {
        super.readExternal(input);
        readExtra(input);
    }
    
    @Override
    public void readExtra(ObjectInput input) throws IOException, ClassNotFoundException
    {
        
        // The first object read picks the format: an Integer flag means raw content follows, a
        // ConvertableStyledDocument is used directly, and anything else is taken as plain text.
        Object componentObj = input.readObject();
        if (componentObj instanceof Integer)
        {
            // The document was written out as its content.
            document = new ConvertableStyledDocument();
            ((ConvertableStyledDocument)document).readContent(input);
        }
        else if (componentObj instanceof ConvertableStyledDocument)
        {
             // The cached resolved document is not cleared on this path, so it is still null only
             // on a freshly built object.
             document = (ConvertableStyledDocument) componentObj;
        }
        else
        {
            // must have been as string so assume text document
            setText(componentObj.toString(), null);
        }

    }
    
    
    /**
     * creates a duplicate of this field data object.
     * @return duplicated object
     */
    @Override
    public Object clone() 
    {
        return new FieldRichTextData(this);
    }

    /**
     * is this data is editable,
     *
     * @return true if the data is editable
     */
    @Override
    public boolean isEditable()
    {
        // Only editable while the document holds no text.
        return (document.getLength() == 0);
    }
    
    @Override
    public void setText(String text, FieldFormat format)
    {
        super.setText(text, format);
        
        try
        {
            SimpleAttributeSet as = new SimpleAttributeSet();
            StyleConstants.setAlignment(as, 0);
            if(document == null)
            {
                document = new ConvertableStyledDocument();
            }
            // The whole content is swapped for the new text with alignment 0 (left), so styled
            // content is lost.
            document.replace(0, document.getLength(), text, as);
            // The cache is cleared so that resolveDocument() copies the new content again.
            resolvedDocument = null ;
        }
        catch(BadLocationException e)
        {
            
        }
    }
    
    @Override
    public String getStringValue() 
    {
        // Text comes from the resolved document, so the images of an HTML document are left out.
        return resolveDocument().getPlainText();
    }
    
  /**
    * copies this data, adds the operand into the copy and returns the copy
    *
    * @param dataOp 
    *           second operand
    * @return the new data
    */
     @Override
     public FieldData multiply(FieldSandbox sandbox, final FieldData dataOp)
        throws FieldOperateException 
    {
        FieldRichTextData fieldRichText = new FieldRichTextData(this);
        // The copy is appended to, so the operand ends up concatenated after this text and this
        // object stays unchanged.
        fieldRichText.increment(sandbox, dataOp);
        return fieldRichText;
    }

    /**
     * adds into this object and returns the result
     *
     * @param dataOp 
     *           second operand
     * @return this data
     */    
     @Override
     public FieldData increment(FieldSandbox sandbox, final FieldData dataOp)
            throws FieldOperateException
    { 
        if (dataOp == null)
        {
            throw new FieldOperateException();
        }

        if (dataOp instanceof FieldRichTextData)
        {
            // The insert position is the length of the resolved document, which is the held
            // document itself unless it is HTML.
            document.copyInto(((FieldRichTextData) dataOp).resolveDocument(), resolveDocument().getLength());
        }
        else
        {        
	        SimpleAttributeSet as = new SimpleAttributeSet();
	        StyleConstants.setAlignment(as, 0);
	        try
	        {
				// The operand is appended as its formatted string, with left alignment.
				document.insertString(resolveDocument().getLength(), dataOp.format2(null), as);
	        }
	         catch(BadLocationException e)
	        {
	        }
        }
        resolvedDocument = null ;
        
        return this;
    }

     @Override
     public boolean acceptsOperand(FieldData  dataOp) {
         return true;
     }


     /**
      * Is text equal to the text in other field data?
      *
      * @param obj
      *            other data
      * @return true if equal
      */
     @Override
     public boolean equals(Object obj) {
         if (obj instanceof FieldData) {
             final FieldData fd = (FieldData) obj;
             if (fd.getTypeId() == 22) {
                 // The cast holds only while the only class using type id 22 is FieldRichTextData.
                 return document.contentEquals(((FieldRichTextData) obj).document);
             }
             else if (fd.getTypeCode() == 2) 
             {
                 // Type code 2 is compared by plain text against the operand's formatted string.
                 return getStringValue().equals(fd.format2(null));
             }
         }
         return false;
     }
     
     /**
      * replaces this value with the operand when the operand sorts before it
      *
      * @param sandbox
      * sandbox context for data creation
      * @param dataOp
      * second operand
      * @return this data
      */
     @Override
     public FieldData assign(FieldSandbox sandbox, final FieldData dataOp) throws FieldOperateException 
     {
         final String opString = dataOp.format2(null);
         // Keeps the smaller value: the operand replaces this one only when it sorts first.
         if (Util.compareStrings(this.format2(null), opString) > 0) 
         {
             if (dataOp instanceof FieldRichTextData)
             {
                 // A copy of the operand's resolved document is taken so the two objects never
                 // share one.
                 document = (ConvertableStyledDocument)((FieldRichTextData)dataOp).resolveDocument().createDocument();
                 resolvedDocument = null ;
             }
             else
             {
                 setText(opString, null);
             }
         }
         return this;
     }

     /**
      * replaces this value with the operand when the operand sorts after it
      *
      * @param sandbox
      * sandbox context for data creation
      * @param dataOp
      * second operand
      * @return this data
      */
     @Override
     public FieldData append(FieldSandbox sandbox, final FieldData dataOp) throws FieldOperateException 
     {
         final String opString = dataOp.format2(null);
         // Keeps the larger value: the operand replaces this one only when it sorts after it.
         if (Util.compareStrings(this.format2(null), opString) < 0) 
         {
             if (dataOp instanceof FieldRichTextData)
             {
                 document = (ConvertableStyledDocument)((FieldRichTextData)dataOp).resolveDocument().createDocument();
                 resolvedDocument = null ;
             }
             else
             {
                 setText(opString, null);
             }
         }
         return this;
     }
     

}
