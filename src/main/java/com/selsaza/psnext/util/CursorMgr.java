/*
 * Keeps a stack of cursors for each component, so nested busy phases can each set a cursor and
 * restore the previous one on the way out. The stacks live in the current StaticContainer's
 * listeners map, keyed by component. The container's cursor field mirrors the cursor set most
 * recently by any push or pop. Pushes and pops must be paired per component. The push, pop and
 * reset entry points other than pushCursorState and popCursorState return early unless running as
 * an applet or application, and the aliases at the end route to these calls.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CursorMgr {
	
	/**
	 * One stack entry holding the cursor that was pushed.
	 */
	private static class CursorData {
		public Cursor cursor = null;
	}

	
	public CursorMgr(){
		
	}
	
	public static void pushCursor(Cursor cursor)
	{		
		if (!Util.isApplet() && !Util.isApplication()) return;
		// Without a main component nothing is pushed, and the matching popCursor does nothing
		// either.
		if (Util.getMainComponent() != null) { 
			pushCursor(cursor, Util.getMainComponent());
		}
	}
	
	public static void pushCursor(Cursor cursor, Component component)
	{		
		if (!Util.isApplet() && !Util.isApplication()) return;
		pushCursorState(cursor, component);
	}
	
	public static void pushCursorState(Cursor wc, Component component) {
		// The stack is created on the first push for a component and stays in the map until
		// resetAllCursors.
		Stack cursorStack = (Stack)StaticContainer.getCurrentContainer().listeners.get(component);
		
		if (cursorStack == null) {
			cursorStack = new Stack();
			
		    StaticContainer.getCurrentContainer().listeners.put(component, cursorStack);	    

		}
		
		CursorData oldState = new CursorData();
		oldState.cursor = wc;
		cursorStack.push(oldState);   

		// The new cursor is both shown and recorded as the top of the stack, so a later pop can
		// restore what lies beneath it. Example: push WAIT, then HAND; one pop shows WAIT again, a
		// second pop sets null.
		component.setCursor(wc);
				
		StaticContainer.getCurrentContainer().cursor = wc;
		}

		public static void pushWaitCursor()
		{
			if (!Util.isApplet() && !Util.isApplication()) return;
			
			Cursor cursor=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			pushCursor(cursor);
		}
		
		public static void pushWaitCursor(Component component)
		{
			if (!Util.isApplet() && !Util.isApplication()) return;
			
			Cursor cursor=Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			pushCursor(cursor, component);
		}
		
		/*
		 * Reset cursor back to either default or to a cursor prior to wait cursor
		 */
		public static void popCursor()
		{
			if (!Util.isApplet() && !Util.isApplication()) return;
			
			if (Util.getMainComponent() != null) { 
				popCursor(Util.getMainComponent());
			}
		}
		
		public static void popCursor(Component component)
		{
			if (!Util.isApplet() && !Util.isApplication()) return;
			
			popCursorState(component);
		}
		
		public static void popCursorState(Component component) {
		

			Stack cursorStack = (Stack) StaticContainer.getCurrentContainer().listeners.get(component);

			CursorData newState = null;
			// Popping an empty stack is reported through Verify; with no stack at all nothing is
			// reported. Either way the component falls through to a null cursor below.
			if (cursorStack != null) {
				if (cursorStack.size() > 0)
					cursorStack.pop();
				else Verify.check(false,"No saved state for returnCursor");

				if (cursorStack.size() > 0) {
					newState = (CursorData) cursorStack.peek();
				}
			}
			
			if (newState != null) {						
			    component.setCursor(newState.cursor);				
				StaticContainer.getCurrentContainer().cursor = newState.cursor;
			} else {
			    // A null cursor makes an AWT component use its parent's cursor again.
			    component.setCursor(null);				
				StaticContainer.getCurrentContainer().cursor = null;				
			}
		}

		public static void resetAllCursors() {
			
			if (!Util.isApplet() && !Util.isApplication()) return;	
			
			// Sets every recorded component back to a null cursor and drops all stacks whatever
			// their depth, so unbalanced pushes no longer matter afterwards.
			for (Component component: (Set<Component>) StaticContainer.getCurrentContainer().listeners.keySet()) {	
				
				//clear the cursor of each component in the listeners hash table
							
				if (component!=null) {															
					component.setCursor(null);				
					StaticContainer.getCurrentContainer().cursor=null;
				}											
			}
			
			StaticContainer.getCurrentContainer().listeners.clear();

		}

		public static boolean isWaitCursorShowing() {    
			
			// Looks only at the last cursor set through this class on any component, not at what a
			// particular component shows.
			Cursor currentCursor=StaticContainer.getCurrentContainer().cursor;
			if (currentCursor!=null) {
				if (currentCursor.getType()==Cursor.WAIT_CURSOR) return true;
			}

			return false;

		}

		public static boolean isWaitCursorOnComponent(String componentName) {
			
			for (Iterator iter=StaticContainer.getCurrentContainer().listeners.entrySet().iterator();iter.hasNext();) {
				Map.Entry entry=(Map.Entry)iter.next();
				
				Component component=(Component)entry.getKey();
				
				// Components are matched by name. The first match with a non-empty stack decides,
				// by reporting whether its top entry is the wait cursor. A match with an empty
				// stack is passed over and the search goes on.
				if (component.getName() != null && component.getName().equals(componentName)) {
					
					CursorData cursorData=null;
					
					Stack cursorDataStack=(Stack)entry.getValue();
					
					//no data on the stack: nothing to check, do not throw any exception here!
					if (cursorDataStack!=null && cursorDataStack.size()>0) {
						cursorData=(CursorData)cursorDataStack.peek();
					}
					
					if (cursorData!=null) {
						//null cursor means regular cursor
						return cursorData.cursor!=null && cursorData.cursor.getType()==Cursor.WAIT_CURSOR;
					}
				}
			}

			return false;

		}


	// ---- the wait cursor under the other names it is called by ----

	public static void showWaitCursor() { pushWaitCursor(); }
	public static void showWaitCursor(Component component) { pushWaitCursor(component); }
	public static void startWait() { pushWaitCursor(); }
	public static void startWait(Component component) { pushWaitCursor(component); }
	/**
	 * The restore aliases each pop one level, so every call must pair with one of the wait aliases
	 * above.
	 */
	public static void restoreCursor() { popCursor(); }
	public static void restoreCursor(Component component) { popCursor(component); }
	public static void endWait() { popCursor(); }
	public static void endWait(Component component) { popCursor(component); }
	public static void begin() { pushWaitCursor(); }
	public static void end() { popCursor(); }
	public static void showBusy() { pushWaitCursor(); }
	public static void showNormal() { popCursor(); }
	public static void startWaitOn(Component component) { pushWaitCursor(component); }
	public static void endWaitOn(Component component) { popCursor(component); }
	public static void reset() { resetAllCursors(); }
}
