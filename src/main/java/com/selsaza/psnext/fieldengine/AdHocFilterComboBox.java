package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * Special combo box that is used to pick the ad hoc filter and confirm the creation of it
 */
public class AdHocFilterComboBox extends ExtJComboBox
{
  /**
   * Messages are looked up by key, for example the default text of the ad hoc custom filter entry.
   */
  public static ResourceBundle messages = ExtResourceBundle.forBaseName( "fieldengine.AdHocFilterComboBox" );

  /**
   * The temporary filter that the editor fills in; it is kept between calls so the last custom
   * filter is reused rather than rebuilt.
   */
  public FilterField filterField;


  /**
   * Populate this combo box with the available filter
   * @param sandbox sandbox
   * @param selectedFilter selected filter
   * @param parent data source of the filters
   * @param offerCreate whether to offer an empty entry
   */
  @SuppressWarnings("unchecked")
  public void populateCombo( final Sandbox sandbox, final FilterField selectedFilter,
                             final FieldListProvider parent, final boolean offerCreate )
  {
    // generate the entries for the combo
    final DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
    model.removeAllElements();
    if ( offerCreate )
    {
      // The empty entry goes first so it sits at index 0, ahead of the custom filter and the
      // provider's own filters.
      model.addElement( "" );
    }

    // keep track of the creation filter
    filterField = selectedFilter;
    // A selected filter with a non-negative field id is a stored filter, so a fresh temporary
    // filter with id -1 is made instead of editing it in place.
    if (filterField == null || filterField.getFieldId() >= 0)
    {
      filterField = new FilterField( sandbox, parent.getFieldDataProviderId(), -1,
                                     4, FieldDataOperator.getParentOperator() );
      if( parent.getParentProvider() != null || parent.getFieldDataProviderId() < -1)
      {
        // The same provider test as in showFilterEditor decides whether flag 262144 is set on the
        // new temporary filter.
        filterField.addParseFlags( 262144 );
      }
      filterField.setDefaultText( messages.getString( "_Custom_" ) );
    }
    model.addElement( filterField );

    // The provider's fields of kind 4 are the filters listed after the custom entry.
    final ExtIterator iter = parent.getFields( 4 );
    iter.reset();
    while (iter.hasNext())
    {
      model.addElement( iter.next() );
    }

    // make the prior selection current
    if( selectedFilter != null )
    {
      setSelectedItem( selectedFilter );
    }
    else
    {
      // Index -1 leaves nothing selected, so the combo does not silently pick the empty or custom
      // entry.
      setSelectedIndex( -1 );
    }
  }


  /**
   * Edit the ad hoc filter
   * @param sandbox sandbox
   * @param source source
   * @param star passed on to the filter edit dialog
   */
  public void editFilter( final Sandbox sandbox, final FieldListProvider source, final boolean star)
  {
    showFilterEditor(sandbox, source, false, star);
  }

  /**
   * Show the filter editor.
   * @param sandbox sandbox
   * @param source source
   * @param supressCustom whether to suppress the custom filter option
   * @param star passed on to the filter edit dialog
   */
  public void showFilterEditor( final Sandbox sandbox, final FieldListProvider source,
                                final boolean supressCustom, final boolean star)
  {
    // This condition matches the one in populateCombo; suppressCustom overrides it below.
    boolean customFilter = ( source.getParentProvider() != null || source.getFieldDataProviderId() < -1 );
    if ( supressCustom )
    {
      customFilter = false;
    }

    final Object item = getSelectedItem();
    // A stored filter is selected: the temporary filter becomes its alias, and its flag 262144 is
    // copied so the editor starts from the same state.
    if ( item instanceof FilterField && item != filterField )
    {
      // reuse last temp filter but copy selection
      filterField.isAliasOf( (FilterField) item );
      if ( ((Field) item).hasFlags( 262144 ))
      {
        filterField.addParseFlags( 262144 );
      }
      else
      {
        filterField.clearFlags( 262144 ); // remove flag
      }
    }
    else if ( customFilter )
    {
      // Only an aliased temporary filter gets the flag here; a non-aliased one keeps its current
      // flags.
      if ( filterField.isAlias() )
      {
        filterField.addParseFlags( 262144 );
      }
    }
    else
    {
      filterField.clearFlags( 262144 );
    }

    String currentName = null;
    if ( filterField.isAlias() )
    {
      // prepare template in case the filter field is an alias
      currentName = filterField.getBaseName();
      // The default text is cleared while the dialog runs so the alias shows as a template; it is
      // restored below if the user cancels.
      filterField.setDefaultText( "" );
    }

    final FilterEditDialog fed = new FilterEditDialog( sandbox, source, filterField, star, customFilter );
    fed.setValidate( false );
    fed.show();
    // On confirm the temporary filter becomes the selection; on cancel only an alias has its old
    // name restored.
    if( fed.getFieldData() )
    {
      setSelectedItem( filterField );
    }
    else  if( currentName != null )
    {
      // restore default if nothing has been selected
      filterField.setDefaultText( currentName );
    }
  }
}
