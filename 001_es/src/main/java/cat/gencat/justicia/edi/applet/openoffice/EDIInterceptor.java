/*
 * As a UNO context-menu interceptor, it answers each menu request with CANCELLED, whatever the
 * event, so no menu appears.
 */
package cat.gencat.justicia.edi.applet.openoffice;

import com.sun.star.ui.ContextMenuExecuteEvent;
import com.sun.star.ui.ContextMenuInterceptorAction;
import com.sun.star.ui.XContextMenuInterceptor;

public class EDIInterceptor implements XContextMenuInterceptor {
	/**
	 * Does not show the context menu.
	 */
	public ContextMenuInterceptorAction notifyContextMenuExecute(ContextMenuExecuteEvent aEvent) {
		return ContextMenuInterceptorAction.CANCELLED;
	}
}
