/*
 * Holds references to five Swing tree nodes: a root, two value nodes and two sub-value nodes.
 * Unlike the other classes in this package, it is not Serializable. It does not link the nodes to
 * each other; any parent and child links live in the DefaultMutableTreeNode objects.
 */
package es.caltelix.edi.model.dto;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeNodesDTO {

	/**
	 * Each node starts null, so a getter returns null until its setter has been called.
	 */
	private DefaultMutableTreeNode root = null;
	private DefaultMutableTreeNode nodoValor1 = null;
	private DefaultMutableTreeNode nodoValor2 = null;
	private DefaultMutableTreeNode nodoSubValor1 = null;
	private DefaultMutableTreeNode nodoSubValor2 = null;

	public DefaultMutableTreeNode getRoot() {
		return root;
	}

	public void setRoot(DefaultMutableTreeNode root) {
		this.root = root;
	}

	public DefaultMutableTreeNode getNodoValor1() {
		return nodoValor1;
	}

	public void setNodoValor1(DefaultMutableTreeNode nodoValor1) {
		this.nodoValor1 = nodoValor1;
	}

	public DefaultMutableTreeNode getNodoValor2() {
		return nodoValor2;
	}

	public void setNodoValor2(DefaultMutableTreeNode nodoValor2) {
		this.nodoValor2 = nodoValor2;
	}

	public DefaultMutableTreeNode getNodoSubValor1() {
		return nodoSubValor1;
	}

	public void setNodoSubValor1(DefaultMutableTreeNode nodoSubValor1) {
		this.nodoSubValor1 = nodoSubValor1;
	}

	public DefaultMutableTreeNode getNodoSubValor2() {
		return nodoSubValor2;
	}

	public void setNodoSubValor2(DefaultMutableTreeNode nodoSubValor2) {
		this.nodoSubValor2 = nodoSubValor2;
	}

}
