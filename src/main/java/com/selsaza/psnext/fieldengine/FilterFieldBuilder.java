package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.ResourceBundle;

/**
 * Builds filters in a custom manner according to the contents of the active field list
 *
 */
public class FilterFieldBuilder extends FieldBuilder {

  // constructor
  public FilterFieldBuilder(FieldSandbox sb, FieldListProvider provider) {
    super(sb, provider);
  }

  /**
   * Build a filter field from an input list of active fields
   * 
   * @param  messages
   * @param  messageKey
   * @param  fieldId
   * @param  flags
   * @param  inputList
   * @param  defaultOperator 
   * @return  the new FilterField or null if the list could not be parsed
   */
  public FilterField buildFilter(ResourceBundle messages, String messageKey,
      int fieldId,
      int flags,
      LinkedNodeList inputList,
      FieldDataOperator defaultOperator) {
    // create a new filter field
    BuildFilterField newFilter =
        new BuildFilterField(
            messages,
            messageKey,
            sandbox,
            provider.getFieldDataProviderId(),
            fieldId,
            flags,
            defaultOperator);

    newFilter.bind(inputList);

    // The empty text is not read; parseToken takes tokens from the bound input list instead. The
    // clone drops the BuildFilterField subclass, and the field id is set again on the copy.
    if (newFilter.tryParse(sandbox, provider, "")) { 
      FilterField finalFilter = (FilterField)newFilter.clone();
      finalFilter.setFieldId(newFilter.getFieldId());
      return finalFilter;
    }

    return null;
  }

  //-----------------------------------------------------------------------
  /**
   * Inner class used to build a filter from the elements of the list
   */
  protected static class BuildFilterField extends FilterField {
    public LinkedNodeList outputList;
    public ExtIterator inputIterator;

    public BuildFilterField(ResourceBundle messages, String messageKey,
        FieldSandbox sandbox, int providerId, int fieldId, int flags, FieldDataOperator defaultOperator) {

      super(sandbox, providerId, fieldId, flags, defaultOperator);
      setLocalizedName(messages, messageKey);
    }

    @Override
    public Field parseToken(FieldSandbox sandbox, LinkedNodeList outputList) {
      // Copies every token, white space included, into outputList but returns the first token that
      // is not white space. If only white space is left, the last white-space token is returned,
      // and null when the input is empty.
      Field token = null;
      while(inputIterator.hasNext()) {
        token = (Field)inputIterator.next();
        outputList.addLast2(token);
        if(!(token instanceof WhiteSpaceField)) {
          break;
        }
      }
      return token;
    }

    /**
     * Set a new list of active fields
     * @param list
     */
    public void bind(LinkedNodeList list) {
      // The output list is the same list as the input. Tokens appended by parseToken land on the
      // list being iterated.
      outputList = list;
      inputIterator = list.extIterator();
      inputIterator.reset();
    }
  } // end class BuildFilterField
} // class FilterFieldBuilder
