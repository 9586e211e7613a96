/*
 * Split pane divider that replaces the standard one-touch arrows with EDIArrowButton arrows. The
 * arrows carry localized tooltips and sit in a small panel added to the divider. Each arrow's
 * handler computes a collapse or restore position from the pane size, insets, divider thickness
 * and last location. A deferred maximize is also supported. setMaximumDividerLocation stores a
 * target, setSplitPaneMaxPos raises a flag, and the next paint applies the target once. The target
 * must be set before the flag, or paint applies the old value.
 */
package es.caltelix.edi.applet;

import es.caltelix.edi.applet.theme.EDIArrowButton;
import es.caltelix.edi.applet.utils.AppletLocalization;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import sun.swing.DefaultLookup;

public class BasicSplitPaneDividerEDI extends BasicSplitPaneDivider {

    private static final long serialVersionUID = 1L;

    /**
     * Created lazily by addPanel on first use; it holds both arrow buttons.
     */
    JPanel buttonPanel;
    
    private int maximumDividerLocation;
    /**
     * Set by setSplitPaneMaxPos and cleared by paint after the move, so each request moves the
     * divider only once.
     */
    private boolean maximice = false;
    
    /**
     * The move happens after the normal paint, and only on a paint that follows
     * setSplitPaneMaxPos. Until the divider repaints, the pane keeps its old location.
     */
    public void paint(Graphics g) {
        super.paint(g); 
        if (maximice) {
        	splitPane.setDividerLocation(maximumDividerLocation);
        	maximice = false;
        }
    }

    public BasicSplitPaneDividerEDI(BasicSplitPaneUI ui) {
        super(ui);
    }

    /*
     * @see BasicSplitPaneDivider#createLeftOneTouchButton
     *
     */
    @Override
	protected JButton createLeftOneTouchButton() {
        leftButton = new EDIArrowButton(SwingConstants.WEST);
        leftButton.setBorder(null);
        leftButton.setToolTipText(AppletLocalization.getAppletMessages().getString("Botons.splitpane.vertical.esquerra"));
        // With no cursor of its own, the button would take its parent's cursor, so an explicit
        // default cursor is set.
        leftButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return leftButton;
    }

    /*
     * @see BasicSplitPaneDivider#createRightOneTouchButton
     *
     */
    @Override
	protected JButton createRightOneTouchButton() {
        rightButton = new EDIArrowButton(SwingConstants.EAST);
        rightButton.setBorder(null);
        rightButton.setToolTipText(AppletLocalization.getAppletMessages().getString("Botons.splitpane.vertical.dreta"));
        rightButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return rightButton;
    }

    /*
     * Creates the panel that holds the one-touch buttons, once.
     */
    private void addPanel() 
    {
        if (buttonPanel==null) 
        {
        	buttonPanel=new JPanel();	
        	buttonPanel.setLocation(0,1);
        	// The panel has a fixed 23 by 100 size at (0,1), whatever the pane's orientation.
        	buttonPanel.setSize(23, 100);
        	buttonPanel.setVisible(true);
        	add(buttonPanel);
        }
        
    }

    /*
     * Adds a one-touch button to the button panel.
     */
    private void addButtonPanel(JButton boto) 
    {
    	addPanel();
    	buttonPanel.add(boto).setLocation(0, 0);
    	
    }

    /**
     * Creates and adds the <code>JButton</code>s
     * to the <code>Divider</code>.
     *
     * @see BasicSplitPaneDivider#oneTouchExpandableChanged
     *
     */
    @Override
	protected void oneTouchExpandableChanged() 
    {
    	// The look-and-feel key SplitPane.supportsOneTouchButtons can turn the arrows off; the
    	// default is true. When it is off, the method returns before revalidating.
    	if (!DefaultLookup.getBoolean(splitPane,splitPaneUI,"SplitPane.supportsOneTouchButtons", true)) {
            return;
        }
        // The buttons are built only once, when the pane is one-touch expandable and neither
        // exists yet. The left handler collapses toward the minimum and the right one toward the
        // maximum.
        if (splitPane.isOneTouchExpandable() && leftButton == null &&
            rightButton == null) 
        {
            leftButton = createLeftOneTouchButton();
            if (leftButton != null) {
                leftButton.addActionListener(
			      new OneTouchActionHandler(true));
            }
            rightButton = createRightOneTouchButton();
            if (rightButton != null) {
                rightButton.addActionListener(
			      new OneTouchActionHandler(false));
            }
            // The panel is added only when both buttons were created.
            if (leftButton != null && rightButton != null) 
            {
                addButtonPanel(leftButton);
                addButtonPanel(rightButton);
            }
       }
      
       revalidate();
       
    }

     
    /**
     * Invalidates the divider and the parent, e.g. the JSplitPane.
     * @see BasicSplitPaneDivider#revalidate
     */
    @Override
	public void revalidate() {
        // Invalidates only this divider, then revalidates the whole split pane so its layout is
        // recomputed.
        invalidate();
        if (splitPane != null) {
            splitPane.revalidate();
        }
    }
 
    
    private class OneTouchActionHandler implements ActionListener {
        
    	private boolean toMinimum;

        OneTouchActionHandler(boolean toMinimum) {
            this.toMinimum = toMinimum;
        }

		public void actionPerformed(ActionEvent e) 
		{
			int newLoc;
			
			int currentLoc = splitPaneUI.getDividerLocation(splitPane);
			
	        if (toMinimum) 
	        {
	          newLoc = gestionarMinims();
	        } 
	        else 
	        {
	          newLoc = gestionarMaxims();
	        }

	        // Nothing happens when the location would not change. Otherwise the old location is
	        // saved as the last one, so the opposite arrow can restore it.
	        if (currentLoc != newLoc)
	        {
	          splitPane.setDividerLocation(newLoc);
	          splitPane.setLastDividerLocation(currentLoc);
	        }
		}

		/**
		 * When the divider is at the far end (current >= size - far inset - divider thickness), it
		 * returns to the last location, clamped to the maximum. Otherwise it moves to the top or
		 * left inset. For example, with a vertical split of height 500, bottom inset 0 and a
		 * divider 10 high: current 495 >= 490 restores min(last, max), while current 200 goes to
		 * insets.top.
		 */
		private int gestionarMinims() 
		{
			int newLoc, maxLoc;
			
			
		    Insets insets = splitPane.getInsets();
		    int lastLoc = splitPane.getLastDividerLocation();
		    
		    int currentLoc = splitPaneUI.getDividerLocation(splitPane);
		    
		    if( splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) 
		    {
		        if (currentLoc >= (splitPane.getHeight() - insets.bottom - 
		                             getHeight())) 
		        {
		        	maxLoc = splitPane.getMaximumDividerLocation();
		            newLoc = Math.min(lastLoc, maxLoc);
		        }
		        else 
		        {
		            newLoc = insets.top;
		        }
		    } 
		    else 
		    {
		        if (currentLoc >= (splitPane.getWidth() - insets.right -
		                             getWidth())) 
		        {
		        	maxLoc = splitPane.getMaximumDividerLocation();
		            newLoc = Math.min(lastLoc, maxLoc);
		        }
		        else 
		        {
		            newLoc = insets.left;
		        }
		    }
			
			return newLoc;
		}

		/**
		 * When the divider sits exactly at the top or left inset, it returns to the last location,
		 * clamped to the maximum. Otherwise it moves to size - divider thickness - top or left
		 * inset. For example, height 500, divider 10 and top inset 2 give 488.
		 */
		private int gestionarMaxims() 
		{
			int newLoc, maxLoc;
			
			Insets insets = splitPane.getInsets();
			int lastLoc = splitPane.getLastDividerLocation();
			int currentLoc = splitPaneUI.getDividerLocation(splitPane);
            if( splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) 
            {
                if ((currentLoc == insets.top)) 
                {
                	maxLoc = splitPane.getMaximumDividerLocation();
                    newLoc = Math.min(lastLoc, maxLoc);
                }
                else 
                {
                    newLoc = splitPane.getHeight() - getHeight() - insets.top;
                }
            } 
            else 
            {
                if ((currentLoc == insets.left)) 
                {
                	maxLoc = splitPane.getMaximumDividerLocation();
                    newLoc = Math.min(lastLoc, maxLoc);
                }
                else 
                {
                    newLoc = splitPane.getWidth() - getWidth() - insets.left;
                }
            }
            
        	return newLoc;
		}
        
    }
    
    public JSplitPane getSplitPane(){
    	return splitPane;
    }

    /**
     * Only raises the flag; the divider moves on the next paint, to the value last passed to
     * setMaximumDividerLocation.
     */
    public void setSplitPaneMaxPos() {
        maximice = true;
    }
    
    public void setMaximumDividerLocation(int loc) {
    	maximumDividerLocation = loc;
    }
    
}
