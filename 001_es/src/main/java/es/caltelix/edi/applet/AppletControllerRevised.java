/*
 * Drives an office suite instance embedded through an OOoBean. createOOOBean bootstraps a remote
 * UNO context and fetches the desktop, component loader, dispatch helper and configuration
 * provider; it must run before anything that uses those fields. loadFromURL then puts a document
 * in the bean and wires focus listeners on its form controls. Extra components registered with
 * afegirXAssociatedComponent live in a map, locked on the map itself, that can be stored, checked
 * for changes or closed in bulk, and disposing drops entries the office disposes.
 * disconnectOpenOffice stops the bean and terminates the desktop only when no component is left
 * open.
 */
package es.caltelix.edi.applet;

import cat.gencat.justicia.edi.applet.openoffice.AppletDisableCommandsInterface;
import cat.gencat.justicia.edi.applet.openoffice.EDIInterceptor;
import cat.gencat.justicia.edi.applet.openoffice.VeureValorMarquesMenuInterceptor;
import cat.gencat.justicia.edi.applet.utils.AppletLogger;
import cat.gencat.justicia.edi.applet.utils.time.BootstrapTime;

import com.sun.star.awt.XCheckBox;
import com.sun.star.awt.XComboBox;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlModel;
import com.sun.star.awt.XListBox;
import com.sun.star.awt.XRadioButton;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.beans.NoConnectionException;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.comp.beans.SystemWindowException;
import com.sun.star.comp.helper.BootstrapException;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XEnumeration;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.drawing.XDrawPageSupplier;
import com.sun.star.drawing.XShape;
import com.sun.star.form.FormComponentType;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XLayoutManager;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.Locale;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.ui.XContextMenuInterception;
import com.sun.star.ui.XContextMenuInterceptor;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XModifiable;

import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.applet.utils.AppletLocalization;
import es.caltelix.edi.applet.utils.AppletUtils;
import es.caltelix.edi.applet.utils.Document;
import es.caltelix.edi.applet.utils.LOForms;
import es.caltelix.edi.applet.utils.LOffice;
import es.caltelix.edi.httpfiletransfer.client.DocumentControlBlock;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JTextField;

import ooo.connector.BootstrapSocketConnector;

import org.apache.commons.lang.StringUtils;

public class AppletControllerRevised implements Serializable, XEventListener {

	private static final long serialVersionUID = 6716664489617093657L;
	
	/**
	 * Keyed by the caller's id; every read or write holds this map's monitor, and each stored
	 * component has this controller as its event listener.
	 */
	private transient Map<String, XComponent> xAssociatedComponents = new HashMap<String, XComponent>();

	/**
	 * Ids sent to the server for blocking and unblocking; guarded by synchronizing on the set, and
	 * duplicates collapse.
	 */
	private Set<String> documentsPerBloquejar = new HashSet<String>();
	/**
	 * Sorted ascending; updateLlistaMarquesPlantilla refills this same instance, so a reference
	 * from getCurrentLlistaMarquesPlantilla sees later updates.
	 */
	private Set<Long> currentLlistaMarquesPlantilla = new TreeSet<Long>();
	private Document generatedDocument;
	private OOoBean oooBean;
	private transient XComponentContext xRemoteContext;
	
	public XComponentContext getxRemoteContext() {
		return xRemoteContext;
	}

	private transient XMultiServiceFactory xConfigProvider;
	private transient XDesktop xDesktop;
	private transient XComponentLoader xComponentLoader;
	private transient XDispatchHelper xDispatchHelper;
	private transient AppletDisableCommandsInterface appletDisableCommands;
	
	private int numCopiesPersonalsCreades=0;
	private boolean fusionadesMarquesPE = false;
	private int comptadorMarquesMA = 0;
	private boolean isLibreOffice;
	/**
	 * Five worker threads, handed out through getExecutorService.
	 */
	private transient ExecutorService executorService = Executors.newFixedThreadPool(5);
	private static final String BASE_URL = ("file:///"+System.getProperty("java.io.tmpdir")).replaceAll("[\\\\]", "/");
	private boolean isEdicion;
	/**
	 * Set by canviarDocumentActiu once it saves a modified main document;
	 * verificarCanvisComponents falls back to it when no open component reports a change.
	 */
	private boolean documentsModificatsNoDesats = false;
	/**
	 * Hidden-mode properties used by carregarDocumentURL for every load and by
	 * canviarDocumentActiu for storeAsURL.
	 */
	private transient PropertyValue[] loadProps = AppletUtils.getLoadPropsHidden();
	private transient PropertyValue[] storeProps = AppletUtils.getHiddenStoreProperties();
    private JTextField documentURLTextField;
	
	
	public int getNumCopiesPersonalsCreades() {
		return numCopiesPersonalsCreades;
	}

	public void addNumCopiesPersonalsCreades() {
		this.numCopiesPersonalsCreades++;
	}

	/**
	 * Picks the command-disabling implementation for the suite in use; isLO6 only reaches the
	 * LibreOffice variant.
	 */
	public AppletControllerRevised(boolean isLibreOffice, boolean isLO6, JTextField documentURLTextField) {
		AppletLogger.warn("AppletControllerRevised::isLibreOffice=" + isLibreOffice);
		this.isLibreOffice = isLibreOffice;
		this.documentURLTextField = documentURLTextField;
		xAssociatedComponents = new HashMap<String, XComponent>();
		if(isLibreOffice) {
			appletDisableCommands = new AppletDisableCommandsLO(isLO6);
		} else {
			appletDisableCommands = new AppletDisableCommandsOO();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void createOOOBean(String oooExeFolder) throws BootstrapException, com.sun.star.uno.Exception, InterruptedException {
		AppletLogger.warn("");
		AppletLogger.info("********************************* createOOOBean(String oooExeFolder) *********************************");
		AppletLogger.warn("oooExeFolder=" + oooExeFolder);
		AppletLogger.warn("");

		oooBean = new OOoBean();
		long abans = System.currentTimeMillis();
		try {
			Thread.sleep(200);
			xRemoteContext = BootstrapSocketConnector.bootstrap(oooExeFolder, isLibreOffice);
		} catch(DisposedException e) {
			AppletLogger.error("[DisposedException en el bootstrap: " + e.getCause() + ". Recuperant en 2,5 segons...]");
			Thread.sleep(2000);
			xRemoteContext = BootstrapSocketConnector.bootstrap(oooExeFolder, isLibreOffice);
		}

		// The recorded time includes the initial wait and any retry delay.
		BootstrapTime.setBootstrapTime(System.currentTimeMillis() - abans);
		XMultiComponentFactory mxRemoteServiceManager = xRemoteContext.getServiceManager();
		Object configProvider = mxRemoteServiceManager.createInstanceWithContext ("com.sun.star.configuration.ConfigurationProvider", xRemoteContext);
		xConfigProvider = UnoRuntime.queryInterface(XMultiServiceFactory.class, configProvider);
		Object desktop = mxRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", xRemoteContext);
		xDesktop = UnoRuntime.queryInterface(XDesktop.class, desktop);
		// Counted before this bean loads anything, so it is zero only when the office process has
		// no other documents open.
		boolean hasMoreComponents = countXDesktopComponents() > 0;
		xComponentLoader = UnoRuntime.queryInterface(XComponentLoader.class, xDesktop);
		Object oDispatchHelper = mxRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.DispatchHelper", xRemoteContext);
		xDispatchHelper = UnoRuntime.queryInterface(XDispatchHelper.class, oDispatchHelper);
		// Resetting to all-enabled first means the disabled list ends as exactly the EJCAT set,
		// not added to an older one.
		if(!hasMoreComponents) {
			enableAllCommands();
			disableEJCATCommands();
		}
	}
	
	/**
	 * Toggles ControlBackground on each shape of the current document's draw page between the two
	 * values below; any other value is left as is, so running this twice restores the original
	 * look.
	 */
	protected void changeInputFields() {
		XDrawPageSupplier xdps = UnoRuntime.queryInterface(XDrawPageSupplier.class, getXCurrentComponent());
		for(int c=0; c<xdps.getDrawPage().getCount(); c++) {
			try {
				Object o = xdps.getDrawPage().getByIndex(c);
				XShape frm = UnoRuntime.queryInterface(XShape.class, o);
				if(null != frm) {
					XPropertySet xps = UnoRuntime.queryInterface(XPropertySet.class, frm);
					Object ocolor = xps.getPropertyValue("ControlBackground");
					if(ocolor instanceof Integer) {
						Integer color = (Integer)ocolor;
						if(color.equals(Integer.valueOf(16777214))) {
							xps.setPropertyValue("ControlBackground", Integer.valueOf(14737633));
						} else if(color.equals(Integer.valueOf(14737633))) {
							xps.setPropertyValue("ControlBackground", Integer.valueOf(16777214));
						}
					}
				}
			} catch(Exception e) {
				String msg = StringUtils.replace(AppletLocalization.getAppletMessages().getString("applet.info.propertyNotFound"), "{0}", "ControlBackground");
				AppletLogger.info(msg);
			}
		}
	}

	/**
	 * Does nothing when no controller is available; otherwise it registers the EDIInterceptor and
	 * hides the menu bar if the frame has a layout manager.
	 */
	public void disableContextMenus() throws UnknownPropertyException, WrappedTargetException {
		XController xController = getXController();
			if(xController != null) {
				XContextMenuInterception xContextMenuInterception = UnoRuntime.queryInterface(XContextMenuInterception.class, xController);
				if(xContextMenuInterception != null) {
					// Afegim el menú de context personalitzat com a interceptor del menú de context natiu
					EDIInterceptor aContextMenuInterceptor = new EDIInterceptor();
					XContextMenuInterceptor xContextMenuInterceptor = UnoRuntime.queryInterface(XContextMenuInterceptor.class, aContextMenuInterceptor);
					xContextMenuInterception.registerContextMenuInterceptor(xContextMenuInterceptor);
				}
				XPropertySet framePropertySet = AppletUtils.queryPropertySet(xController.getFrame());
				if (framePropertySet.getPropertySetInfo().hasPropertyByName("LayoutManager")) {
					XLayoutManager layoutManager = UnoRuntime.queryInterface(
							XLayoutManager.class,
							framePropertySet.getPropertyValue("LayoutManager"));
					layoutManager.hideElement("private:resource/menubar/menubar");
				}
			}
	}
	
	/**
	 * The interceptor gets this controller so its menu actions can call back into it.
	 */
	public void addVeureValorMarquesContextMenu() {
		XController xController = getXController();
			if(xController != null) {
				XContextMenuInterception xContextMenuInterception = UnoRuntime.queryInterface(XContextMenuInterception.class, xController);
				if(xContextMenuInterception != null) {
					// Afegim el menú de context personalitzat com a interceptor del menú de context natiu
					VeureValorMarquesMenuInterceptor aContextMenuInterceptor = new VeureValorMarquesMenuInterceptor(this);
					XContextMenuInterceptor xContextMenuInterceptor = UnoRuntime.queryInterface(XContextMenuInterceptor.class, aContextMenuInterceptor);

					xContextMenuInterception.registerContextMenuInterceptor(xContextMenuInterceptor);
				}
			}
	}
	
	/**
	 * Walks the desktop's component enumeration to count it; xDesktop must already be set by
	 * createOOOBean.
	 */
	private int countXDesktopComponents() throws NoSuchElementException, WrappedTargetException {
		int components = 0;
		XEnumeration xEnumeration = xDesktop.getComponents().createEnumeration();	
		while (xEnumeration.hasMoreElements()) {
			components++;
			xEnumeration.nextElement();
		}

		return components;
	}

	public void setOOOBeanPreferredSize(int width, int height) {
		// A zero minimum size lets the surrounding layout shrink the bean below its preferred
		// size.
		oooBean.setMinimumSize(new Dimension(0,0));
		oooBean.setPreferredSize(new Dimension(width, height));
	}

	/**
	 * Returns null instead of throwing on any failure, including a bean that is still null.
	 */
	public XComponent getXCurrentComponent() {
		try {
			return UnoRuntime.queryInterface(XComponent.class, oooBean.getDocument());
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public void enableAllCommands() {
		if (senseComponentsOberts()) {
			appletDisableCommands.enableAllCommands(xConfigProvider);
		}
	}

	@SuppressWarnings("deprecation")
	public void disableEJCATCommands() {
		if (senseComponentsOberts()) {
			appletDisableCommands.disableEJCATCommands(xConfigProvider);
		}
	}

	/**
	 * The list of disabled commands changes only while the office has no document open: LibreOffice 7.4
	 * deadlocks committing it while a document frame is open (saving and printing do not need it).
	 */
	private boolean senseComponentsOberts() {
		try {
			// On an error the count is treated as non-zero, so the command lists are left
			// unchanged.
			return countXDesktopComponents() == 0;
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			return false;
		}
	}



	public void afegirDocumentPerBloquejar(String idDocumentum) {
		synchronized(documentsPerBloquejar) {
			documentsPerBloquejar.add(idDocumentum);
		}
	}

	/**
	 * The set is cleared only after unblockServlet returns, so a failed call leaves the ids for a
	 * later retry.
	 */
	public void desbloquejarTotsDocuments(AppletParams ap) {
		synchronized(documentsPerBloquejar) {
			try {
				if (!documentsPerBloquejar.isEmpty()) {
					DocumentControlBlock dcb = new DocumentControlBlock();
					dcb.unblockServlet(documentsPerBloquejar, ap);
					documentsPerBloquejar.clear();
				}
			} catch (Exception e) {
				AppletLogger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The ids are not cleared after blocking, so the same set can later be passed to
	 * desbloquejarTotsDocuments.
	 */
	public void bloquejarTotsDocuments(AppletParams ap) {
		synchronized(documentsPerBloquejar) {
			try {
				if (!documentsPerBloquejar.isEmpty()) {
					DocumentControlBlock dcb = new DocumentControlBlock();
					dcb.blockServlet(documentsPerBloquejar, ap);
				}
			} catch (Exception e) {
				AppletLogger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The listener is attached before the put; an id already present has its component replaced.
	 */
	public void afegirXAssociatedComponent(String idComponent, XComponent xc) {
		synchronized (xAssociatedComponents) {
			xc.addEventListener(this);
			xAssociatedComponents.put(idComponent, xc);
		}
	}

	/**
	 * Each component's listener is removed before closing, so disposing does not run and change
	 * the map while this loop iterates it under the same monitor.
	 */
	public void destruirAssociatedComponents() {
		synchronized (xAssociatedComponents) {
			Iterator<String> it = xAssociatedComponents.keySet().iterator();
			if(it.hasNext()) {
				while(it.hasNext()) {
					String id = it.next();
					try {
						XComponent xComponentTemp = xAssociatedComponents.get(id);
								try {
									xComponentTemp.removeEventListener(AppletControllerRevised.this);
									closeComponent(xComponentTemp);

								} catch(Exception e) {
									AppletLogger.error(e.getMessage(), e);
								}
					} catch (Exception e) {
						AppletLogger.error(e.getMessage(), e);
					}
				}
			}
		}	
	}

	/**
	 * Stores in iteration order; the first IOException stops the loop and reaches the caller,
	 * leaving later components unsaved.
	 */
	public void gravarAssociatedComponents() throws com.sun.star.io.IOException {
		synchronized (xAssociatedComponents) {
			Iterator<String> it = xAssociatedComponents.keySet().iterator();
			if(it.hasNext()) {
				while(it.hasNext()) {
					String id = it.next();
					XComponent xComponentTemp = xAssociatedComponents.get(id);
					XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponentTemp);
					xStorable.store();
				}
			}
		}	
	}

	/**
	 * Live checks run only in edition mode with a bean: the main document first, then every
	 * associated component, e.g. an unchanged main document with one modified associate gives
	 * true.
	 */
	public boolean verificarCanvisComponents() {
		if((isEdicion) && (oooBean != null)) {
			// Canví al document principal
			XModifiable xModified = UnoRuntime.queryInterface(XModifiable.class, getXCurrentComponent());
			if(xModified.isModified()) return true;

			// Canvis als documents associats
			synchronized (xAssociatedComponents) {
				Iterator<String> it = xAssociatedComponents.keySet().iterator();
				while(it.hasNext()) {
					String id = it.next();
					XComponent xComponentTemp = xAssociatedComponents.get(id);
					xModified = UnoRuntime.queryInterface(XModifiable.class, xComponentTemp);
					if(xModified.isModified()) return true;
				}
			}
		}
		return documentsModificatsNoDesats;
	}

	/**
	 * Yields null when no document is loaded or anything in the chain fails.
	 */
	public XController getXController() {
		try {
			XModel xModel = UnoRuntime.queryInterface(XModel.class, getXCurrentComponent());
			return xModel.getCurrentController();
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * A null controller causes an exception that is caught, so null is returned.
	 */
	public XDispatchProvider getXDispatchProvider() {
		try {
			XFrame xFrame = getXController().getFrame();
			return UnoRuntime.queryInterface(XDispatchProvider.class, xFrame);
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
			return null;
		}
		
	}

	public XDispatchHelper getXDispatchHelper() {
		return xDispatchHelper;
	}

	public XComponentLoader getXComponentLoader() {
		return xComponentLoader;
	}
	
	/**
	 * Returns the elapsed milliseconds; with no bean nothing is loaded and the time is near zero.
	 */
	public long loadFromURL(String url, PropertyValue[] loadProps) throws AppletException, NoConnectionException {
		long time = System.currentTimeMillis();
		if(!Objects.isNull(oooBean)) {
			AppletLogger.warn("");
			AppletLogger.info("********************************* loadFromURL(String url, PropertyValue[] loadProps) *********************************");
			AppletLogger.info("url = " + url);
			AppletLogger.info("loadProps = " + (loadProps != null ? Arrays.toString(loadProps) : null));
			try {
				oooBean.loadFromURL(url, loadProps);
			} catch (Exception e) {
				AppletLogger.error(e.getMessage(), e);
				// Load failures reach the caller as an AppletException with the localized
				// open-document message.
				throw new AppletException(AppletLocalization.getAppletMessages().getString("error.open.document"), e);
			}
			// Focus listeners are attached to each newly loaded document, since a new load brings
			// new form controls.
			addListenersForFocusControl(LOffice.queryInterface(XComponent.class, oooBean.getDocument()));
			AppletLogger.warn("");
		}
		return System.currentTimeMillis() - time;
	}
	
	public void aquireSystemWindow() {
		if(oooBean != null) {
			try {
				oooBean.aquireSystemWindow();
			} catch (SystemWindowException | NoConnectionException e) {
				AppletLogger.error(e.getMessage(), e);
			}
		}
	}

	public void clear() {
		if(oooBean != null) {
			oooBean.clear();
		}
	}



	public void disposing(EventObject source) {
		// Called by the office when a listened-to component is disposed; the first entry holding
		// that same object is removed through the iterator.
		if(source.Source instanceof XComponent) {
			synchronized (xAssociatedComponents) {
				try {
					Iterator<String> it = xAssociatedComponents.keySet().iterator();
					while(it.hasNext()) {
						XComponent xComponentTemp = xAssociatedComponents.get(it.next());
						if (xComponentTemp != null) {
							if(xComponentTemp == source.Source) {
								it.remove();
								break;
							}
						}
					}			
				} catch(Exception e) {
					AppletLogger.error(e.getMessage(),e);
				}
			}		
		}
	}
	
	/**
	 * Each stage has its own try, so a failure stopping the bean still lets the desktop cleanup
	 * run.
	 */
	public void disconnectOpenOffice() {
		AppletLogger.warn("disconnectOpenOffice()");
		long abans = System.currentTimeMillis();
		
		try {
			if(oooBean != null) {
				oooBean.stopOOoConnection();
				oooBean = null;
			}
		} catch(Exception e) {
			AppletLogger.error(e.getMessage(), e);
		}

		try {
			if(xRemoteContext != null) {			
				// With other documents still open the desktop is left running and kept in
				// xDesktop; only the context reference is dropped.
				if(countXDesktopComponents() == 0) {
					AppletLogger.warn("I'm the last xDesktop. Terminating xDesktop.");
					// Re-enabling must come before terminate, because enableAllCommands acts only
					// while the count is zero.
					enableAllCommands();
					try {
						xDesktop.terminate();
					} catch(Exception e) {
						AppletLogger.error("I cannot terminate xDesktop: " + e.getClass() + ": " + e.getMessage(), e);
					}
					xDesktop = null;
				}
				xRemoteContext = null;
			}
		} catch (Exception e) {
			AppletLogger.error(e.getMessage(), e);
		}
		
		AppletLogger.warn("disconnectOpenOffice() finished!: " + (System.currentTimeMillis() - abans));
	}
	
	/**
	 * idiomaPlantDoc equal to ESP selects es-ES; any other value, missing included, selects ca-AD,
	 * and any error is only logged.
	 */
	public void seleccionarIdioma(AppletParams ap) {
		try {
			(Class.forName("com.sun.star.lang.Locale")).newInstance();
			Locale loc = null;
			
			if (StringUtils.equals(ap.get("idiomaPlantDoc"), "ESP")) {
				loc = new Locale("es", "ES", "");
			} else {
				loc = new Locale("ca", "AD", "");
			}
			
			XTextDocument xTextDocument = UnoRuntime.queryInterface(XTextDocument.class, getXCurrentComponent());
			XText xText = xTextDocument.getText();
			XTextCursor xTextCursor = xText.createTextCursor();
			
			// Collapsing at the start and extending to the end selects the whole body text so
			// CharLocale applies to all of it.
			xTextCursor.gotoStart(false);
			xTextCursor.gotoEnd(true);
			XPropertySet xCursorProps = UnoRuntime.queryInterface(XPropertySet.class, xTextCursor);
			xCursorProps.setPropertyValue("CharLocale",loc);

			// The document is saved in place only when consultaEdicio is E and esNou is N.
			if (StringUtils.equals(ap.get("consultaEdicio"), "E") && "N".equals(ap.get("esNou"))) {
				XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, getXCurrentComponent());
				xStorable.store();
			}
		} catch(Exception e) {
			AppletLogger.error(e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds the mark id list from the current document's dependent text fields whose masters
	 * pass AppletFusion.isMarcaValidaEJCAT.
	 */
	public void updateLlistaMarquesPlantilla() {
		try {
			Set<Long> llistaMarquesPlantilla = new TreeSet<Long>();

			// Plantilla
			XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime.queryInterface(XTextFieldsSupplier.class, getXCurrentComponent());
			XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
			XEnumeration enumeration = xEnumeratedFields.createEnumeration();
			while (enumeration.hasMoreElements()) {
				Object nextMark = enumeration.nextElement();
				XDependentTextField dependentTextField = UnoRuntime.queryInterface(XDependentTextField.class, nextMark);
				if (dependentTextField == null)
					continue; // a text field that is no dependent field (e.g. a metadata field) is no mark
				XPropertySet propertySet = dependentTextField.getTextFieldMaster();
				String name = String.valueOf(propertySet.getPropertyValue("Name"));
				if (AppletFusion.isMarcaValidaEJCAT(propertySet)) {
					// The second underscore-separated token is the numeric id, e.g. a master name
					// X_42 yields 42; a non-numeric token throws, and the catch leaves the
					// previous list intact.
					String[] codiMarca = StringUtils.split(name, "_");
					String idMarca = codiMarca[1];
					llistaMarquesPlantilla.add(Long.valueOf(idMarca));
				}
			}
		
			// The stored set is replaced only after the whole enumeration succeeds.
			currentLlistaMarquesPlantilla.clear();
			currentLlistaMarquesPlantilla.addAll(llistaMarquesPlantilla);
		} catch(Exception e) {
			AppletLogger.error(e.getMessage(),e);
		}
	}

	/**
	 * Tries close(true), or dispose when the component is not closeable; other failures recurse
	 * with retries + 1, so starting from 0 there are at most five attempts and the fifth failure
	 * returns without throwing.
	 */
	public void closeComponent(XComponent comp, int retries) throws Exception {
		XCloseable xCloseable = null;
		int reintents = retries;
		if(reintents < 5 && comp != null) {
			try {
				xCloseable = UnoRuntime.queryInterface(XCloseable.class, comp);
				if (xCloseable != null) {
					xCloseable.close(true);
				} else {
					comp.dispose();
				}
			} catch (com.sun.star.lang.DisposedException cse) {
				// El component ja està destruït: només es registra
				AppletLogger.error("closeComponent=" + cse.getClass());
			} catch(Exception e) {
				AppletLogger.error("closeComponent=" + e.getClass());
				reintents++;
				closeComponent(comp, reintents);
			}
		}
	}
	
	public void closeComponent(XComponent comp) throws Exception {
		closeComponent(comp, 0);
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<Long> getCurrentLlistaMarquesPlantilla() {
		return currentLlistaMarquesPlantilla;
	}

	public OOoBean getOooBean() {
		return oooBean;
	}

	public boolean isFusionadesMarquesPE() {
		return fusionadesMarquesPE;
	}

	public void setFusionadesMarquesPE(boolean fusionadesMarquesPE) {
		this.fusionadesMarquesPE = fusionadesMarquesPE;
	}

	public String getBaseUrl() {
		return BASE_URL;
	}

	public Document getGeneratedDocument() {
		return generatedDocument;
	}

	public void setGeneratedDocument(Document generatedDocument) {
		this.generatedDocument = generatedDocument;
	}

	/**
	 * Yields the main generated document followed by its PE documents; generatedDocument must be
	 * set first.
	 */
	public Iterator<Document> getGeneratedDocuments() {
		List<Document> list = new ArrayList<Document>();
		list.add(generatedDocument);
		if(generatedDocument.getDocumentsPe() != null) {
			for(Document pe: generatedDocument.getDocumentsPe()) {
				list.add(pe);	
			}
		}
		return list.iterator();	
	}

	public int getComptadorMarquesMA() {
		return comptadorMarquesMA;
	}

	public void setComptadorMarquesMA(int comptadorMarquesMA) {
		this.comptadorMarquesMA = comptadorMarquesMA;
	}

	public void incrementarComptadorMarquesMA() {
		comptadorMarquesMA++;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public boolean isLibreOffice() {
		return isLibreOffice;
	}

	public void setLibreOffice(boolean isLibreOffice) {
		this.isLibreOffice = isLibreOffice;
	}
	
	
	/**
	 * Adds a focus listener to the document's container window, then passes each form control with
	 * its component type id to registerListenerForFocusControl.
	 */
	protected void addListenersForFocusControl(XComponent doc) {
        // set a listener on each form component for dispatching field focus
        XModel    xmodel    = UnoRuntime.queryInterface (
                                    XModel.class, 
                                    doc); 
        XController xctrlr = xmodel.getCurrentController(); 
        XFrame      xfrm   = xctrlr.getFrame(); 
        XWindow     xpgwin = xfrm.getContainerWindow();

        // Focus listener for the container window
        LOffice.addItemListenerForFocus(
                    xpgwin, 
                    xpgwin);

        List<XControlModel> models = LOForms.getModels(doc);
        XControl xctrl = null;
        int modelId = 0;
        for(XControlModel model : models) {
            xctrl = LOForms.getControl(doc, model);
            modelId = LOForms.getId(model);
            registerListenerForFocusControl(modelId, xctrl, xpgwin);
        }
    }

    // Only radio buttons, check boxes, list boxes and combo boxes get a focus listener
    protected void registerListenerForFocusControl(
            int modelId, 
            XControl xCtrl,
            XWindow pageWin) {
        switch(modelId) {
            case FormComponentType.COMMANDBUTTON:
            case FormComponentType.IMAGEBUTTON:
            case FormComponentType.GROUPBOX:
            case FormComponentType.TEXTFIELD:
            case FormComponentType.FIXEDTEXT:
            case FormComponentType.GRIDCONTROL:
            case FormComponentType.FILECONTROL:
            case FormComponentType.HIDDENCONTROL:
            case FormComponentType.IMAGECONTROL:
            case FormComponentType.DATEFIELD:
            case FormComponentType.TIMEFIELD:
            case FormComponentType.NUMERICFIELD:
            case FormComponentType.CURRENCYFIELD:
            case FormComponentType.PATTERNFIELD:
                return;
            case FormComponentType.RADIOBUTTON:
                XRadioButton xRadioButton = LOffice.queryInterface(
                        XRadioButton.class, 
                        xCtrl);
                LOffice.addItemListenerForFocus(
                        xRadioButton, 
                        pageWin);
                return;
            case FormComponentType.CHECKBOX:
                XCheckBox xCheckBox = LOffice.queryInterface(
                            XCheckBox.class, 
                            xCtrl);
                LOffice.addItemListenerForFocus(
                        xCheckBox, 
                        pageWin);
                return;
            case FormComponentType.LISTBOX:
                XListBox xListBox = LOffice.queryInterface(
                                XListBox.class, 
                                xCtrl);
                LOffice.addItemListenerForFocus(
                        xListBox, 
                        pageWin);
                return;
            case FormComponentType.COMBOBOX:
                XComboBox xComboBox = LOffice.queryInterface(
                                XComboBox.class, 
                                xCtrl);
                LOffice.addItemListenerForFocus(
                        xComboBox, 
                        pageWin);
                return;
            // Type ids not listed above are logged and skipped.
            default:
                AppletLogger.info("Unknown model: " +modelId);
                return;
        }
    }
    
    /**
     * Same as the two-argument form with no save-as target, so a modified document is stored in
     * place.
     */
    public void canviarDocumentActiu(String urlNouDocument) throws com.sun.star.io.IOException, AppletException, NoConnectionException {
    	canviarDocumentActiu(null, urlNouDocument);
    }
    
    /**
     * In edition mode a modified current document is flagged as modified-not-saved and saved, to
     * saveAs with the hidden store properties or in place, before the new document loads; an
     * unmodified one is not saved.
     */
    public void canviarDocumentActiu(String saveAs, String urlNouDocument) throws com.sun.star.io.IOException, AppletException, NoConnectionException {
		if ((isEdicion) && (oooBean != null)) {
			XModifiable xModified = UnoRuntime.queryInterface(XModifiable.class, getXCurrentComponent());
			if (xModified.isModified()) {
				setDocumentsModificatsNoDesats(true);
				
				XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, getXCurrentComponent());
				if(saveAs != null) {
					xStorable.storeAsURL(saveAs, storeProps);
				} else {
					xStorable.store();
				}
			}
		}
		carregarDocumentURL(urlNouDocument);
	}
    
    /**
     * The text field shows the new URL only after the load succeeds.
     */
    public void carregarDocumentURL(String url) throws AppletException, NoConnectionException {
		loadFromURL(url, loadProps);
		documentURLTextField.setText(url);
    }
    
    /**
     * Gates the live change checks in verificarCanvisComponents and the save in
     * canviarDocumentActiu.
     */
    public void setIsEdicion(boolean isEdicion) {
    	this.isEdicion = isEdicion;
    }

	public boolean isDocumentsModificatsNoDesats() {
		return documentsModificatsNoDesats;
	}

	public void setDocumentsModificatsNoDesats(boolean documentsModificatsNoDesats) {
		this.documentsModificatsNoDesats = documentsModificatsNoDesats;
	}
	
}
