/*
 * Local EJB view with one call that converts EDI format documents into a return document.
 */
package es.caltelix.edi.ejb;

public interface EDIServiceEJBLocal extends javax.ejb.EJBLocalObject
{

    es.caltelix.edi.model.xmlbeans.EdiConversioFormatRetornDocument convert(es.caltelix.edi.model.xmlbeans.EdiConversioFormatDocumentsDocument ediFormatDocuments);

}
