/*
 * Remote home interface; clients call create() to get an EDIServiceEJBRemote instance.
 */
package es.caltelix.edi.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EDIServiceEJBRemoteHome extends EJBHome {
	public EDIServiceEJBRemote create() throws CreateException,RemoteException;
}
