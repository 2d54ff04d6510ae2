/*
 * Covers the client's root pane with a layer that, while shown, consumes every key, shows a wait
 * cursor and lets only the status toolbar of the shortcut panel keep working. Mouse events caught
 * by the listener are converted into toolbar coordinates and forwarded: the focus button gets them
 * directly, and a hit on any other toolbar child goes to the toolbar itself. Synthetic enter and
 * exit events keep the progress and shortcut targets in step, and the two active flags they set
 * also choose the cursor and tooltip. Visibility is reference counted, and an opaque pane paints a
 * snapshot of its parent instead of itself.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class MyGlassPane extends JPanel {

  /**
   * Whichever of this and setProgressBar runs last decides targetComponent, the receiver of the
   * synthetic enter and exit events; here it becomes the focus button.
   */
  public void setShortcutPanel(ShortcutPanel shortcutPanel) {
    this.shortcutPanel = shortcutPanel;
    targetComponent = shortcutPanel.focusButton;
  }

  public void setProgressBar(ProgressStatusBar progressBar) {
    this.progressBar = progressBar;
    targetComponent = progressBar.cancelButton;
  }

  /**
   * Left empty, so region repaint requests made on this pane schedule nothing.
   */
  public void repaint( long tm, int x, int y, int width, int height ) {
  }

  public void repaint( Rectangle r ) {
  }

  /**
   * Snapshots the parent at its full size into backBuffer for paint to copy. createImage gives
   * null while the pane is not displayable, so the fallback finds the client root pane, reinstalls
   * this pane as its glass pane if another took its place, and tries once more; if that still
   * fails backBuffer stays null and paint draws nothing.
   */
  private void captureBackground() {
    backBuffer = createImage( getParent( ).getWidth( ) , getParent( ).getHeight( ) );
    if ( backBuffer != null )
      getParent( ).paint( backBuffer.getGraphics( ) );
    else {
      JRootPane root = null;
      if ( ClientFrame.getInstance( ) != null )
        root = ClientFrame.getInstance( ).getRootPane( );
      else if ( ClientApplet.getInstance( ) != null )
        root = ClientApplet.getInstance( ).getRootPane( );
      Verify.check( root != null , "Cannot find the root pane." );
      if ( root != null ) {
        Verify.check( root.getGlassPane( ) == this , "Glass pane changed or not set." );
        if ( root.getGlassPane( ) != this ) {
          root.setGlassPane( this );
          backBuffer = createImage( getParent( ).getWidth( ) , getParent( ).getHeight( ) );
          if ( backBuffer != null )
            getParent( ).paint( backBuffer.getGraphics( ) );
        }
      }
    }
  }

  /**
   * Draws only the snapshot; children and the default background are never painted, so a pane with
   * no snapshot leaves what lies beneath it visible.
   */
  public void paint( Graphics g ) {
    // We copy the captured background image if there is one
    if ( backBuffer != null ) {
      if ( g.drawImage( backBuffer , 0 , 0 , null ) == false ) {
      }
    }
    // We will not paint super because we have painted the background ourselves, and we want to handle our own opacity
  }

  /**
   * With no parent only the flag changes. Turning opacity off drops the snapshot and repaints the
   * parent area under the pane so the stale image disappears.
   */
  public void setOpaque( boolean opaque ) {
    Container parent = getParent( );
    if ( parent != null ) {
      if ( opaque ) {
        captureBackground( );
      } else {
        backBuffer = null;
        if ( parent != null ) {
          Rectangle r = getBounds( );
          parent.repaint( r.x , r.y , r.width , r.height );
        }
      }
    }
    super.setOpaque( opaque );
  }

  /**
   * Each true adds one, each false removes one down to zero, and the pane is shown while the count
   * is above zero. For example two calls with true and then one with false leave the count at 1
   * and the pane still visible.
   */
  public void setVisible( boolean b ) {

    // Compute the delta in show/hide
    if ( b )
      showCount++;
    else if ( showCount > 0 )
      showCount--;
    else {
      // An extra false at zero is ignored; the check only reports it when the pane is still
      // showing.
      if ( isVisible( ) ) {
        Verify.check( false , "Trying to disable a visible glass pane, but it should already be off" );
      }
    }

    // Compute the new visibility from the show counter
    boolean stateVisible = showCount > 0;

    // If there's a change in visibility
    if ( stateVisible != isVisible( ) ) {
      // super.show changes the real visibility without passing back through this counting
      // override.
      super.show( stateVisible );
      // Only the first time the pane becomes visible is its layout revalidated; later shows skip
      // it.
      if ( stateVisible && needsRevalidate ) {
        revalidate( );
        needsRevalidate = false;
      }
    }
  }

  /**
   * Starts hidden through the superclass so the count stays 0, and installs itself as glass pane
   * of whichever client root pane exists, the frame before the applet; with neither, it is not
   * installed here.
   */
  public MyGlassPane( ) {
    super.setVisible( false );
    JRootPane root = null;
    if ( ClientFrame.getInstance( ) != null )
      root = ClientFrame.getInstance( ).getRootPane( );
    else if ( ClientApplet.getInstance( ) != null )
      root = ClientApplet.getInstance( ).getRootPane( );

    // A non-null tooltip text registers the pane with the tooltip manager, which then asks
    // getToolTipText for the text to show.
    setToolTipText( "" );
    super.setOpaque( false );
    // One listener handles mouse, motion and key events, so all input reaching the pane is either
    // redispatched or consumed.
    RedispatchListener listener = new RedispatchListener( );
    addMouseListener( listener );
    addMouseMotionListener( listener );
    addKeyListener( listener );
    // The counter starts at 0 while the pane is hidden. The first setVisible(true) therefore
    // raises it to 1 and a single later setVisible(false) brings it back to 0 and hidden.
    showCount = 0;
    if ( root != null )
      root.setGlassPane( this );
  }

  // Wait cursor unless the mouse is over one of the forwarded targets
  public Cursor getCursor( ) {
    // The forward methods set both flags, so the cursor goes back to default as soon as the mouse
    // is over a toolbar component.
    return !progressActive && !shortcutActive ? Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) : Cursor
        .getDefaultCursor( );
  }

  public String getToolTipText( ) {
    // The tooltip follows the focus button only while progressActive says the mouse is over it;
    // elsewhere no tooltip shows.
    if ( progressActive ) {
      return shortcutPanel.focusButton.getToolTipText( );
    } else
      return null;
  }

  class RedispatchListener extends MouseInputAdapter implements KeyListener {
    // Capture all the key strokes
    public void keyTyped( KeyEvent e ) {
      e.consume( );
    }

    public void keyPressed( KeyEvent e ) {
      e.consume( );
    }

    public void keyReleased( KeyEvent e ) {
      e.consume( );
      // Escape on release cancels the current progress bar, if one is set; the event is consumed
      // first like every other key.
      if ( e.getKeyChar( ) == KeyEvent.VK_ESCAPE ) {
        if ( MyGlassPane.this.getProgressBar( MyGlassPane.this ) != null ) {
          MyGlassPane.this.getProgressBar( MyGlassPane.this ).cancel( );
        }
      }
    }

    // capture all the moves to update the tooltip
    public void mouseMoved( MouseEvent e ) {
      if ( redispatch( e ) ) {
      }
    }

    // catch all the events
    public void mouseDragged( MouseEvent e ) {
      redispatch( e );
    }

    public void mouseClicked( MouseEvent e ) {
      redispatch( e );
    }

    public void mouseEntered( MouseEvent e ) {
      redispatch( e );
    }

    public void mouseExited( MouseEvent e ) {
      redispatch( e );
    }

    public void mousePressed( MouseEvent e ) {
      // A press that redispatch refuses, because no progress bar is set or the point lies above
      // the toolbar, sounds a beep.
      if ( !redispatch( e ) )
        Toolkit.getDefaultToolkit( ).beep( );
    }

    public void mouseReleased( MouseEvent e ) {
      redispatch( e );
    }

    // Convert the point into the toolbar and forward the event to the deepest component there
    private boolean redispatch( MouseEvent e ) {
      // Returns false when no progress bar is set or the point is above the toolbar, and true
      // otherwise, even when no component lies under the point. Only the vertical edge is tested:
      // a point beside the toolbar gets null from getDeepestComponentAt, and both targets are sent
      // exits.
      if ( MyGlassPane.this.getProgressBar( MyGlassPane.this ) == null ) {
        return false;
      }
      Point glassPanePoint = e.getPoint( );
      Component toolbarComponent = MyGlassPane.this.getShortcutPanel( MyGlassPane.this ).statusToolBar;
      JButton focusButton = getShortcutPanel( MyGlassPane.this ).focusButton;
      Point toolbarPoint = SwingUtilities.convertPoint( MyGlassPane.this , glassPanePoint , toolbarComponent );
      Component container = toolbarComponent;

      if ( toolbarPoint.y < 0 ) // Outside the toolbar
      {
        forwardExitToProgress( e );
        forwardExitToShortcut( e );
        return false;
      }

      // Get the deepest component
      Component component = SwingUtilities.getDeepestComponentAt( container , toolbarPoint.x , toolbarPoint.y );
      if ( component != null ) {
        // We pass this information to the shortcut panel that will determine what to do
        forwardEnterToShortcut( e );
        // only the focus button goes on receiving the event itself, anything else goes to the toolbar
        if ( component != focusButton ) {
          // Other toolbar children never see the event themselves; leaving the focus button for
          // one of them also ends progressActive.
          forwardExitToProgress( e );
          component = container;
        } else {
          forwardEnterToProgress( e );
        }
        // Redispatch the MouseEvent
        Point componentPoint = SwingUtilities.convertPoint( MyGlassPane.this , glassPanePoint , component );
        // A new event is built because the original's source and coordinates belong to the glass
        // pane; its id, time, modifiers, click count and popup flag are copied.
        component.dispatchEvent( new MouseEvent( component , e.getID( ) , e.getWhen( ) , e.getModifiers( ) ,
            componentPoint.x , componentPoint.y , e.getClickCount( ) , e.isPopupTrigger( ) ) );

      } else { // If there are no components
        forwardExitToProgress( e );
        forwardExitToShortcut( e );
      }
      return true;
    }

    /**
     * The active flags make enter and exit edge-triggered: an enter is sent only on the change
     * from inactive to active and an exit only on the reverse, so repeated moves do not flood the
     * target. The coordinates passed along stay in glass pane space.
     */
    public void forwardEnterToProgress( MouseEvent e ) {
      if ( MyGlassPane.this.isProgressActive( MyGlassPane.this ) == false ) {
        MyGlassPane.this.setProgressActive( MyGlassPane.this , true );
        MyGlassPane.this.getTargetComponent( MyGlassPane.this ).dispatchEvent(
            new MouseEvent( MyGlassPane.this.getTargetComponent( MyGlassPane.this ) , MouseEvent.MOUSE_ENTERED , e
                .getWhen( ) , e.getModifiers( ) , e.getX( ) , e.getY( ) , e.getClickCount( ) , e.isPopupTrigger( ) ) );
      }
    }

    public void forwardExitToProgress( MouseEvent e ) {
      if ( MyGlassPane.this.isProgressActive( MyGlassPane.this ) == true ) {
        MyGlassPane.this.setProgressActive( MyGlassPane.this , false );
        MyGlassPane.this.getTargetComponent( MyGlassPane.this ).dispatchEvent(
            new MouseEvent( MyGlassPane.this.getTargetComponent( MyGlassPane.this ) , MouseEvent.MOUSE_EXITED , e
                .getWhen( ) , e.getModifiers( ) , e.getX( ) , e.getY( ) , e.getClickCount( ) , e.isPopupTrigger( ) ) );
      }
    }

    public void forwardEnterToShortcut( MouseEvent e ) {
      if ( MyGlassPane.this.isShortcutActive( MyGlassPane.this ) == false ) {
        MyGlassPane.this.setShortcutActive( MyGlassPane.this , true );
        // These events go to the shortcut panel, but their source is targetComponent rather than
        // the panel.
        MyGlassPane.this.getShortcutPanel( MyGlassPane.this ).dispatchEvent(
            new MouseEvent( MyGlassPane.this.getTargetComponent( MyGlassPane.this ) , MouseEvent.MOUSE_ENTERED , e
                .getWhen( ) , e.getModifiers( ) , e.getX( ) , e.getY( ) , e.getClickCount( ) , e.isPopupTrigger( ) ) );
      }
    }

    public void forwardExitToShortcut( MouseEvent e ) {
      if ( MyGlassPane.this.isShortcutActive( MyGlassPane.this ) == true ) {
        MyGlassPane.this.setShortcutActive( MyGlassPane.this , false );
        MyGlassPane.this.getShortcutPanel( MyGlassPane.this ).dispatchEvent(
            new MouseEvent( MyGlassPane.this.getTargetComponent( MyGlassPane.this ) , MouseEvent.MOUSE_EXITED , e
                .getWhen( ) , e.getModifiers( ) , e.getX( ) , e.getY( ) , e.getClickCount( ) , e.isPopupTrigger( ) ) );
      }
    }
  }

  // Accessors to private members.
  public static ProgressStatusBar getProgressBar( MyGlassPane gp ) {
    // Each takes the pane explicitly; the inner listener passes its enclosing instance.
    return gp.progressBar;
  }

  public static ShortcutPanel getShortcutPanel( MyGlassPane gp ) {
    return gp.shortcutPanel;
  }

  public static boolean isProgressActive( MyGlassPane gp ) {
    return gp.progressActive;
  }

  public static boolean setProgressActive( MyGlassPane gp , boolean value ) {
    // Returns the assigned value.
    return gp.progressActive = value;
  }

  public static JComponent getTargetComponent( MyGlassPane gp ) {
    return gp.targetComponent;
  }

  public static boolean isShortcutActive( MyGlassPane gp ) {
    return gp.shortcutActive;
  }

  public static boolean setShortcutActive( MyGlassPane gp , boolean value ) {
    return gp.shortcutActive = value;
  }

  // backBuffer contains what to paint ourselves
  // use a refcount to know if we're visible
  // revalidate on the first show
  private Image backBuffer;
  /**
   * setVisible never drives it below zero.
   */
  public int showCount = 0;
  private boolean needsRevalidate = true;

  /**
   * True while the mouse is over the focus button; drives the cursor and tooltip.
   */
  private boolean progressActive = false;

  /**
   * True while the mouse is over any component inside the toolbar.
   */
  private boolean shortcutActive = false;

  // UI
  private ShortcutPanel shortcutPanel;
  private ProgressStatusBar progressBar;

  /**
   * Null until setShortcutPanel or setProgressBar runs.
   */
  private JComponent targetComponent;

}
