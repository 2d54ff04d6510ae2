package com.selsaza.psnext.light.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;

/**
 * Invisible widget that turns pointer paths into direction-digit codes and matches them against
 * templates by edit distance.
 */
public class ISimpleGesture
extends Widget {

    private int button = Event.BUTTON_LEFT;
    private boolean allowUnmatched = false;         // report gestures that match no template
    private int maxDistance = 20;                   // higher more tolerant of inaccurate gestures
    private boolean tracking = false;               // movement between mouse down/up
    private int lastX = -1;                         // position during tracking
    private int lastY = -1;
    private long lastTime = 0;                      // Time movements were last processed
    private boolean collapseRepeats = false;
    private int lastDirection = -1;                 // Direction processed: 0-7, -1=none
    private String gestureCode = "";                // Computed gesture code, stored as string of digits 0-7
    private ArrayList<String> templates;            // ArrayList of gesture code templates
    private ArrayList<GestureListener> listeners;   // ArrayList of GestureListener objects
    private Event.NativePreviewHandler previewHandler;
    private HandlerRegistration previewRegistration;
    
    public ISimpleGesture() {
    	// Register for touch events.
    	int values = Event.TOUCHEVENTS;
    	// Touch events must be sunk on the root panel, or the browser does not deliver them for
    	// preview.
    	RootPanel.get().sinkEvents(values);
    	
    	// Register the native event preview handler - used to detect both touch and mouse events
    	previewRegistration = Event.addNativePreviewHandler(previewHandler = new Event.NativePreviewHandler() {
    		@Override
    		public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
    			NativeEvent nativeEvent = event.getNativeEvent();
    			Event evt = Event.as(nativeEvent);
    			forwardEvent(ISimpleGesture.this, evt);
    		}
    	});
    	
    	setElement(Document.get().createDivElement());
        // listeners is never initialised here, so notifyListeners does nothing until a list is
        // set.
        templates = new ArrayList<String>();
    }

    @Override
    protected void onAttach() {
        super.onAttach();
        if (previewRegistration == null) {
            previewRegistration = Event.addNativePreviewHandler(previewHandler);
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        if (previewRegistration != null) {
            previewRegistration.removeHandler();
            previewRegistration = null;
        }
    }

	private boolean handleEvent(Event event) {
		int type = event.getTypeInt();
		int touchEventMask = (type & Event.TOUCHEVENTS);
		// Touch events have no button, so the button filter only applies to mouse events.
		if (touchEventMask == 0 && event.getButton() != button)
			return true; //not the button which we're listening for
		switch (type) {
			// Mouse events
			case Event.ONMOUSEDOWN:
				this.beginGesture(event.getClientX(), event.getClientY());
				break;
			case Event.ONMOUSEUP:
				if (this.endGesture(event.getClientX(), event.getClientY())) {
					event.stopPropagation();
				}
				break;
			case Event.ONMOUSEMOVE:
				this.moveGesture(event.getClientX(), event.getClientY());
				break;
            // Touch events
            case Event.ONTOUCHSTART:
                // Only the first changed touch is followed, so multi-touch gestures follow a
                // single finger.
                this.beginGesture(event.getChangedTouches().get(0).getClientX(),
                		event.getChangedTouches().get(0).getClientY());
                break;
            case Event.ONTOUCHMOVE:
            	this.moveGesture(event.getChangedTouches().get(0).getClientX(),
            			event.getChangedTouches().get(0).getClientY());
                break;
            case Event.ONTOUCHCANCEL:
            case Event.ONTOUCHEND:
				if (this.endGesture(event.getChangedTouches().get(0).getClientX(),
						event.getChangedTouches().get(0).getClientY())) {
					event.stopPropagation();
				}
                break;
        }
		return true;
	}
    // Begin processing gesture.
    private void beginGesture(int clientX, int clientY) {
        this.tracking = true;
        this.lastDirection = -1;
        this.lastX = clientX;
        this.lastY = clientY;
        this.gestureCode = "";
        this.lastTime = new Date().getTime();
    }
    private boolean endGesture(int clientX, int clientY) {
        this.tracking = false;
        // The final point is recorded even if the last move sample was under 20 ms old.
        this.recordMovement(clientX, clientY);
        if (this.recognizeGesture()){
            return true;
        }
        return false;
    }
    private void moveGesture(int clientX, int clientY) {
        long currTime = new Date().getTime();

        // Ignore movements while not tracking, and sample at most
        // every 20 ms to avoid oversampling movements.
        if (this.tracking && currTime - this.lastTime >= 20){
           this.lastTime = currTime;
           this.recordMovement(clientX, clientY);
        }
    }
    // Record the direction of the move since the last recorded position,
    // ignoring moves of 20 pixels or less.
    private void recordMovement(int clientX, int clientY) {
        int dx = clientX - this.lastX;
        int dy = clientY - this.lastY;
        // Compare the squared distance to avoid a sqrt.
        if (dx * dx + dy * dy > 400) {
            this.appendDirection(dx, dy);
            this.lastX = clientX;
            this.lastY = clientY;
        }
    }
    // Compute direction of last mouse movement and append it to
    // the gesture string code.
    private void appendDirection(int dx, int dy) {
        // atan2 returns values from -pi to +pi; scaling by 4/pi
        // (~= 1.2732395447351628) gives -4 to 4 in steps of 45 degrees.
        int temp = (int)Math.round(Math.atan2(dy,dx) * 1.2732395447351628);

        // Map negative directions into the range 0 to 7.
        if (temp < 0) {
            temp = temp + 8;
        }

        // Skip repeated directions when collapseRepeats is set.
        if (!this.collapseRepeats || this.lastDirection != temp) {
            this.gestureCode = this.gestureCode + temp;
            this.lastDirection = temp;
        }
    }
    // Return 'true' if the gesture is recognized and listeners were notified.
    // A gesture is recognized if a template is within maxDistance, or if
    // allowUnmatched is true.
    private boolean recognizeGesture() {
        // An empty code means the pointer never moved more than 20 px, so nothing is reported.
        if (this.gestureCode == null || this.gestureCode.length() == 0){
           return false;
        }
        int bestScore = Integer.MAX_VALUE;
        int distance = -1;
        String bestMatch = null;

        // Find best matching template (shortest Levenshtein distance 
        // within maxDistance)
        for (int i = 0, len = this.templates.size(); i < len; i++) {
            String t = this.templates.get(i);
            distance = this.levenshteinDistance(t, this.gestureCode);
            // Ties keep the first template in list order.
            if (distance <= this.maxDistance) {
                if (distance < bestScore) {
                    bestScore = distance;
                    bestMatch = t;
                }
            }
        }
        if (this.allowUnmatched || bestMatch != null) {
            // When unmatched is reported, pattern is null and distance is Integer.MAX_VALUE.
            this.notifyListeners(bestMatch, this.gestureCode, bestScore, 
                this.allowUnmatched);
            return true;
        } else {
            return false;
        }
    }
    // Notifies listeners of new gesture event.
    private void notifyListeners(String pattern, String code, 
    		int distance, boolean unmatched) {
        if (this.listeners == null){
        	return;
        }
        for (GestureListener next: this.listeners) {
            next.onGesture(pattern, code, distance, unmatched);
        }
    }    
    // Return the Levenshtein distance between two strings.
    public int levenshteinDistance(String s, String t) {
        if (s == null || t == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }
        int n = s.length(); // length of s
        int m = t.length(); // length of t
        if (n == 0) {
            return m;
        } else if (m == 0) {
            return n;
        }
        // The strings are swapped so the shorter one sizes the two row arrays, giving O(min(n, m))
        // memory.
        if (n > m) { // En Java, esto permite ahorrar memoria.
            String tmp = s;
            s = t;
            t = tmp;
            n = m;
            m = t.length();
        }
        // Two rolling rows of length n+1 replace the full (n+1) by (m+1) matrix. Example: "0246"
        // vs "026" gives 1.
        int p[] = new int[n + 1];  // 'previous' cost array, horizontally
        int d[] = new int[n + 1];  // cost array, horizontally
        int _d[];                  // placeholder to assist in swapping p and d

        // indexes into strings s and t
        int i; // iterates through s
        int j; // iterates through t

        char t_j; // jth character of t

        for (i = 0; i <= n; i++) {
            p[i] = i;
        }
        for (j = 1; j <= m; j++) {
        	t_j = t.charAt(j - 1);
            d[0] = j;
            for (i = 1; i <= n; i++) {
                int cost = s.charAt(i - 1) == t_j ? 0 : 1;
                // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
                d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost);
            }
            // copy current distance counts to 'previous row' distance counts
            _d = p;
            p = d;
            d = _d;
        }
        // our last action in the above loop was to switch d and p, so p now 
        // contains the actual distance count
        return p[n];
    }
	
	/**
	 * Static entry point used by the preview handler. It always returns true.
	 */
	public static boolean forwardEvent(ISimpleGesture receiver, Event event) {
		return(receiver.handleEvent(event));
	}

    /**
     * Allows other objects to listen for gesture events. The following
     * parameters for 'onGesture' are:
     *   pattern - Matched gesture template, or null if unmatched
     *   code - The gesture code the user performed
     *   distance - Levenshtein distance to the matched template
     *   unmatched - True if unmatched gestures are reported
     */
    public interface GestureListener {
        public void onGesture(String pattern, String code,
            int distance, boolean unmatched);
    }
}
