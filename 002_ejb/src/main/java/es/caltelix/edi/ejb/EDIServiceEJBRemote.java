/*
 * Remote EJB view of the conversion call; unlike the local view, each call may throw
 * RemoteException when communication fails.
 */
package es.caltelix.edi.ejb;

public interface EDIServiceEJBRemote extends javax.ejb.EJBObject
{

    es.caltelix.edi.model.xmlbeans.EdiConversioFormatRetornDocument convert(es.caltelix.edi.model.xmlbeans.EdiConversioFormatDocumentsDocument ediFormatDocuments) throws java.rmi.RemoteException;

}
