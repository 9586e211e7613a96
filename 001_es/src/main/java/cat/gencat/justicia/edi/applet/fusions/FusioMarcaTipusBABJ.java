/*
 * Replaces a BA or BJ block mark with a single downloaded template document. getResolucioBlocUnic
 * supplies the template id and the block name. The template is downloaded, inserted at the field's
 * anchor, and the local copy is then deleted.
 */
package cat.gencat.justicia.edi.applet.fusions;

import com.sun.star.document.XDocumentInsertable;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursor;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.AppletControllerRevised;
import es.caltelix.edi.applet.AppletParams;
import es.caltelix.edi.applet.utils.AppletException;
import es.caltelix.edi.httpfiletransfer.client.DocumentDownload;
import es.caltelix.edi.model.MarcaResponseVieModel;
import es.caltelix.edi.model.RetornDocumentDownload;

import org.apache.commons.lang.StringUtils;

public class FusioMarcaTipusBABJ extends FusioMarca {

	public void fusioMarcaTipusBABJ(AppletControllerRevised ac, MarcaResponseVieModel marca, XDependentTextField dependentTextField, AppletParams ap, XTextViewCursor xViewCursor) throws Exception {
		XTextRange xTextRange = dependentTextField.getAnchor();
		
		String[] resolucio = getResolucioBlocUnic(marca);
		// A null resolution is handled in two ways. A BJ mark flagged "S" as unresolved is first
		// emptied and then an Exception with no message is thrown. Every other case throws
		// AppletException without touching the mark.
		if(resolucio == null) {
			if("BJ".equals(marca.getTipusMarca()) && "S".equals(marca.getIndMarcaNoResolta())) {
				fusionarMarca(xTextRange, "");
				throw new Exception();
			} else {
				throw new AppletException("Error fusioMarcaTipusBABJ, resolucio null");
			}
		}
		
	    String idDocumentum 	= resolucio[0]; // identificació de la plantilla	
		String nomBloc			= resolucio[1];
		// An empty block name skips both the download and the insertion, so the mark is left as it
		// is and the method returns normally.
		if(StringUtils.isNotEmpty(nomBloc)) { 
			DocumentDownload aDown = new DocumentDownload();
			AppletParams paramsBloc = new AppletParams();
			paramsBloc.set("idPlantilla",	idDocumentum);
			paramsBloc.set("esPlantDoc",	"P");
			paramsBloc.set("esNou",			"N");
			paramsBloc.set("consultaEdicio",		"C");
			paramsBloc.set("versionat",		"N");
			paramsBloc.set("docBase",		ap.get("docBase"));
			paramsBloc.set("modul",			ap.get("modul"));							
			paramsBloc.set("idUnitat",		ap.get("idUnitat"));
			paramsBloc.set("usuari",		ap.get("usuari"));
			paramsBloc.set("pathServidor",	ap.get("pathServidor"));
			paramsBloc.set("accessTokenJWT",ap.get("accessTokenJWT"));
						
			RetornDocumentDownload retorn = aDown.downloadServlet(paramsBloc, ac, true); // descarrega la plantilla
			String pathDocumento = retorn.getRetorn();
			// posicionar
			xViewCursor.gotoRange(xTextRange, false);
			
			XText mxDocText = xTextRange.getText();
			XTextCursor mxDocCursor = mxDocText.createTextCursorByRange(xTextRange);
			
			// inserir document
			XDocumentInsertable xDocInsert = UnoRuntime.queryInterface(XDocumentInsertable.class, mxDocCursor);
			// Passing null options uses the default insertion behaviour, unlike the B1/BN path,
			// which sets SplitPage and MergeParagraphs.
			try {
				xDocInsert.insertDocumentFromURL(ac.getBaseUrl() + pathDocumento, null);
			} finally {
				// Deletion follows the insertion, even a failed one, because insertDocumentFromURL
				// reads the file from the URL built from the base URL and the path.
				aDown.esborrarFitxerBloc(pathDocumento);
			}
		}
		
		
	}
}
