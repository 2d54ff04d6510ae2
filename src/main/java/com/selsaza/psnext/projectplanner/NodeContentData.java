/*
 * Holds a fixed number of item lists, each capped at a capacity, by default 5 lists of up to 3
 * items. Items are added to a chosen list, removed by identity from the first list holding them,
 * copied shallowly, serialized with a version number and compared list by list.
 */
package com.selsaza.psnext.projectplanner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class NodeContentData
implements Externalizable
{
    public static final long serialVersionUID = 5293611570378502816L;

    public NodeContentData()
    {
        this( 5, 3);
    }

    public NodeContentData(int listCount, int listCapacity)
    {
        this.listCount = listCount;
        this.listCapacity = listCapacity;
        lists = new ArrayList();
        for( int i = 0; i < listCount; i++)
            lists.add( new ArrayList());
    }

    /**
     * New outer and inner lists, but the items themselves are shared with the source.
     */
    public NodeContentData( NodeContentData ndsny)
    {
        this.listCount = ndsny.listCount;
        this.listCapacity = ndsny.listCapacity;
        lists = new ArrayList();
        for( int i = 0; i < ndsny.lists.size(); i++)
        {
            ArrayList src = ( ArrayList) ndsny.lists.get( i);
            ArrayList other = new ArrayList();
            for( int j = 0; j < src.size(); j++)
                other.add( src.get( j));
            lists.add( other);
        }
    }

    public Object clone()
    {
        return( new NodeContentData( this));
    }

    public void writeExternal( ObjectOutput out)
    throws IOException
    {
        out.writeInt( 0);
        out.writeInt( listCount);
        out.writeInt( listCapacity);
        out.writeObject( lists);
    }

    public void readExternal( ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        // Version number read and ignored.
        in.readInt();
        listCount = in.readInt();
        listCapacity = in.readInt();
        lists = ( ArrayList) ( in.readObject());
    }

    /**
     * Silently ignores a list number at or beyond listCount and a list already holding
     * listCapacity items; e.g. with capacity 3, the fourth add to list 0 is dropped.
     */
    public void addItem( Object item, int list)
    {
        if( list < listCount)
        {
            ArrayList al = ( ArrayList) ( lists.get( list));
            if( al.size() < listCapacity)
                al.add( item);
        }
    }

    /**
     * Matches by reference, not equals, and removes only the first occurrence found, searching
     * lists in order.
     */
    public void removeItem( Object item)
    {
        for( int i = 0; i < lists.size(); i++)
        {
            ArrayList al = ( ArrayList) ( lists.get( i));
            for( int j = 0; j < al.size(); j++)
            {
                if( item == ( al.get( j)))
                {
                    al.remove( j);
                    return;
                }
            }
        }
    }

    /**
     * Counts and capacities must match, then each pair of inner lists must hold equal items in the
     * same order.
     */
    public boolean equals( Object oby)
    {
        if( oby instanceof NodeContentData)
        {
            NodeContentData ondsy = ( NodeContentData) oby;
            if( listCapacity == ondsy.listCapacity && listCount == ondsy.listCount &&
                lists.size() == ondsy.lists.size())
            {
                for( int i = 0; i < ondsy.lists.size(); i++)
                {
                    ArrayList otherList = ( ArrayList) ( ondsy.lists.get( i));
                    ArrayList ourList = ( ArrayList) ( lists.get( i));
                    if( !ourList.equals( otherList))
                        return( false);
                }

                return( true);
            }
        }

        return( false);
    }

    public int listCount;
    public int listCapacity;
    public ArrayList lists;
}
