package es.caltelix.edi.ejb;

public interface EDIServiceEJBLocalHome extends javax.ejb.EJBLocalHome
{

    /**
     * Obtains a local EDIServiceEJBLocal instance from the container.
     */
    es.caltelix.edi.ejb.EDIServiceEJBLocal create() throws javax.ejb.CreateException;

}
