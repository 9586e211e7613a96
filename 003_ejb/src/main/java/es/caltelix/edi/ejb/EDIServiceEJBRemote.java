/*
 * Remote EJB component interface for clients, with three operations that take and return XMLBeans
 * documents; each call can throw RemoteException or any Exception. Obtain an instance from
 * EDIServiceEJBRemoteHome.create().
 */
package es.caltelix.edi.ejb;

import es.caltelix.edi.model.xmlbeans.EdiConversioFormatDocumentsDocument;
import es.caltelix.edi.model.xmlbeans.EdiConversioFormatRetornDocument;
import es.caltelix.edi.model.xmlbeans.EdiGeneracioAutomaticaDocument;
import es.caltelix.edi.model.xmlbeans.EdiGeneracioAutomaticaRetornDocument;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EDIServiceEJBRemote extends EJBObject {
	public EdiConversioFormatRetornDocument convert(EdiConversioFormatDocumentsDocument documents) throws RemoteException, Exception; 

	public EdiGeneracioAutomaticaRetornDocument resolucioMarques(EdiGeneracioAutomaticaDocument documents) throws RemoteException, Exception;

	/**
	 * Same input and return types as convert, with an extra String argument passed alongside the
	 * parameters document.
	 */
	public EdiConversioFormatRetornDocument convertParametritzat(EdiConversioFormatDocumentsDocument parametres,String tiposcriptSearch) throws RemoteException, Exception;
	
}
