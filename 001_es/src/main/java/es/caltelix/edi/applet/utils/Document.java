/*
 * Models a serializable tree of documents: each node keeps an id, a URL string, two flags and a
 * list name, and holds its child nodes in documentsPe. The copy constructor deep-copies the whole
 * tree. hasNom and afegirId walk the tree by URL suffix, and toString flattens it in preorder.
 * getDocumentsPe returns the live list, so changes to that list change this node.
 */
package es.caltelix.edi.applet.utils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Document implements Serializable{
	private static final long serialVersionUID = 397348008917519573L;

	private String documentId ="";
	private String documentUrl ="";
	private boolean documentOriginal = false;
	private boolean primeraCopia = false;
	private String documentListNom = "";
	
	private List<Document> documentsPe = new LinkedList<Document>();
	
	/**
	 * A blank id or URL in the original, null included, stays "" here. Children are copied
	 * recursively, so the copy shares no Document node with the original.
	 */
	public Document(Document original){
		if(StringUtils.isNotBlank(original.documentId)){
			this.setDocumentId(original.documentId);
		}
		if(StringUtils.isNotBlank(original.documentUrl)){
			this.setDocumentUrl(original.documentUrl);
		}
		this.setDocumentListNom(original.documentListNom);
		this.setPrimeraCopia(original.primeraCopia);
		this.setDocumentOriginal(original.documentOriginal);
		Iterator<Document> it = original.documentsPe.iterator();
		while(it.hasNext()){
			Document documentTemp = it.next();
			this.getDocumentsPe().add(new Document(documentTemp));
		}
	}
	
	@Override
	public String toString(){		
		StringBuilder sb = new StringBuilder(); 
        // For example, id "7", URL "a/x.odt", both flags false and list name "L" give
        // [7,a/x.odt,false,false,L]. Each child follows after a space, so nesting is not shown.
        sb.append( "[" + documentId +"," + documentUrl +"," + documentOriginal +"," + primeraCopia+"," + documentListNom + "]");
        for(Document pe : documentsPe){
        	sb.append( " " + pe );
        }
        return sb.toString();
	}
	
	/**
	 * Matching is by suffix, so nom "x.odt" matches both "a/x.odt" and "a/bx.odt". This node is
	 * tested before its children, and the first match ends the search.
	 */
	public boolean hasNom(String nom){
		if (documentUrl != null && documentUrl.endsWith(nom)) {
			return true;
		} else {
			Iterator<Document> pes = documentsPe.iterator();
			while (pes.hasNext()) {
				Document pe = pes.next();
				if (pe.hasNom(nom))
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Unlike hasNom, every matching node gets the id. A match stops the descent only below that
	 * node, and its siblings are still visited.
	 */
	public void afegirId(String nom, String id){
		if (documentUrl != null && documentUrl.endsWith(nom)) {
			this.documentId = id;
		} else {
			Iterator<Document> pes = documentsPe.iterator();
			while (pes.hasNext()) {
				Document pe = pes.next();
				pe.afegirId(nom, id);
			}
		}		
	}
	
	public String getNomFitxer(){
		if(documentUrl == null){
			return null;
		}
		// With no slash, lastIndexOf gives -1, so the whole URL is returned; "a/b/c.odt" gives
		// "c.odt".
		return documentUrl.substring(documentUrl.lastIndexOf("/")+1);
	}
	
	public Document(){
	}
	
	public Document(String documentUrl){
		this.documentUrl = documentUrl;
	}

	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId= documentId;
	}

    public List<Document> getDocumentsPe(){
    	return this.documentsPe;
    }
  
	public String getDocumentUrl() {
		return this.documentUrl;
	}
	
	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}
	
	public boolean isPrimeraCopia() {
		return this.primeraCopia;
	}
	
	public void setPrimeraCopia(boolean primeraCopia) {
		this.primeraCopia = primeraCopia;
	}

	public void setDocumentsPe(List<Document> documentsPe) {
		this.documentsPe = documentsPe;
	}

	public boolean isDocumentOriginal() {
		return this.documentOriginal;
	}

	public void setDocumentOriginal(boolean documentOriginal) {
		this.documentOriginal = documentOriginal;
	}
	public String getDocumentListNom() {
		return this.documentListNom;
	}
	public void setDocumentListNom(String documentListNom) {
		this.documentListNom = documentListNom;
	}
}
