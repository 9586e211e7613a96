/*
 * Split pane UI that installs its own divider and forwards divider position and limit calls to
 * that divider.
 */
package es.caltelix.edi.applet;

import java.io.Serializable;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * UI del split pane amb un divisor personalitzat.
 */
public class UIEDI extends BasicSplitPaneUI implements Serializable {
    
	private static final long serialVersionUID = -1944107098302864635L;

	/**
	 * Set only in createDefaultDivider, so the other methods need that call to have run first.
	 */
	BasicSplitPaneDividerEDI bspd;
	

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		bspd = new BasicSplitPaneDividerEDI(this);
		return bspd;
	}
	
	public void setSplitPaneXPosition(){
		bspd.setSplitPaneMaxPos();
	}
	
	public int getDividerLoc(){
		return bspd.getSplitPane().getDividerLocation();
	}
	
	public void setMaxDividerLocation (int dividerLoc){
		bspd.setMaximumDividerLocation(dividerLoc);
	}

}
