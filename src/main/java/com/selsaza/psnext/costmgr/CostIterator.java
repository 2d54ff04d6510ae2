/*
 * Filtering iterator over a CostList. It holds one look-ahead cost in current, skipping costs the
 * optional criteria reject, so hasNext and peek answer from current while next moves on to the
 * following accepted cost. rewind rebuilds the underlying iterator from the list and must run
 * before the first hasNext. The copy constructor and clone take clones of the inner iterator and
 * criteria.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import java.util.Objects;

public class CostIterator extends ExtIteratorAdapter{

    private CostList list;
    private ExtIterator iterator;
    private Criteria criteria;
    private Object current;

    public CostIterator(CostIterator rhs){
        list = rhs.list;
        iterator = rhs.iterator != null ? (ExtIterator)rhs.iterator.clone() : null;
        criteria = rhs.criteria != null ? (Criteria)rhs.criteria.clone() : null;
        current = rhs.current;
    }

    @Override
    public boolean equals(Object o){
        if(o instanceof CostIterator){
            CostIterator i = (CostIterator)o;
            // Two iterators are equal when they share the same list instance and have equal inner
            // iterators and criteria; the look-ahead cost is not compared.
            return list == i.list && Objects.equals(iterator, i.iterator) && Objects.equals(criteria, i.criteria);
        }
        return false;
    }

    private Cost advance(boolean firstTime){
        if(firstTime){
            // The underlying iterator is rebuilt only on rewind; later calls continue from where
            // it stands.
            iterator = list.rebuildList();
            iterator.rewind();
        }
        Cost c = null;
        while(iterator.hasNext()){
            c = (Cost)iterator.peek();
            iterator.next();
            // A null criteria accepts every cost. Null is returned once the list runs out, which
            // makes hasNext false.
            if(criteria == null || criteria.accepts(c))
                return c;
        }
        return null;
    }

    @Override
    public void rewind(){
        current = advance(true);
    }

    @Override
    public boolean hasNext(){
        return current != null;
    }

    @Override
    public Object peek(){
        return current;
    }

    @Override
    public Object next(){
        Object o = peek();
        current = advance(false);
        return o;
    }

    @Override
    public Object clone(){
        return new CostIterator(this);
    }

}
