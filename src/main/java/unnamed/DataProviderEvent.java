/*
 * Event that carries one data object as its source, plus optional extras. The first constructor
 * fills the database and validator and leaves the collection null, while the second fills only the
 * collection. The nested FallbackDataEvent fills the collection from the sandbox's triggered jobs
 * for the event id.
 */
package unnamed;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;

import java.util.Collection;

/**
 * Sandbox event whose source is a single data object, usually a FieldDataProvider.
 * It may also carry a database, a validator and a collection taken from the sandbox.
 */
public class DataProviderEvent extends SandboxEvent
{
	private Database database;
	private ValidateRequirements validator;
	private Collection collection = null;
	
	public static class FallbackDataEvent extends DataProviderEvent
	{
		public FallbackDataEvent( int eventId, Sandbox sandbox )
		{
			// -99 stands in for missing event data
			super( eventId, sandbox, new Integer(-99), null );
			setCollection( sandbox.getTriggeredJobs( eventId ) );
		}
		
		public FallbackDataEvent( int eventId, Sandbox sandbox, Object data )
		{
			super( eventId, sandbox, data, null );
			setCollection( sandbox.getTriggeredJobs( eventId ) );
		}		
		
		/**
		 * Both trigger answers are fixed here, so this event counts as a sync trigger and never as
		 * an async one, whatever the registry holds for the id asked about.
		 */
		@Override
		public boolean isAsyncTrigger( int intestedEventId )
		{
			return false;
		}
		
		@Override
		public boolean isSyncTrigger( int interestedEventId )
		{
			return true;			
		}
	}
	
	public DataProviderEvent(int eventId, Sandbox sandbox, FieldDataProvider sourceObject, 
			Database database, ValidateRequirements validator)
	{
		super(eventId, sandbox, sourceObject);
		this.database = database;
		this.validator = validator;
	}

	public DataProviderEvent( int eventId, Sandbox sandbox, Object data, Collection errors )
	{
		super( eventId, sandbox, data );
		this.collection = errors;
	}
	
	public FieldDataProvider getFieldDataProvider()
	{ 
		// Valid only when the source is a FieldDataProvider; any other source, such as a plain
		// data object given to the second constructor, makes this cast throw ClassCastException.
		return (FieldDataProvider)getSource();
	}


	public Database getDatabase()
	{
		return database;
	}
	
	public ValidateRequirements getValidator()
	{
		return validator;
	}
	
	public void setCollection( Collection collection )
	{
		this.collection = collection;
	}
	
	public Collection getCollection()
	{
		return this.collection;
	}
}
