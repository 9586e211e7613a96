/*
 * Inserts a mark at the cursor of the current document through the UNO dispatch helper.
 * Content-type marks become an InsertField whose name is built from the type, the id and an
 * optional style, and whose content is the mark name in angle brackets. When the helper flag is
 * "S", a bracketed description line goes in first and two line breaks follow. PF marks are
 * inserted as plain text, and any other type inserts nothing.
 */
package es.caltelix.edi.applet;

import com.sun.star.beans.PropertyValue;

import org.apache.commons.lang.StringUtils;

public class AppletMarcaTag {

	private void executeHelper(AppletControllerRevised ac, String tipusMarca, String idMarca,
			String nomMarca, String nomEstil, String helper) {

		// Any helper value other than "S" inserts nothing.
		if ("S".equals(helper)) {

			// Example: type BD, id 12, name Nom and a blank style give "[BD_12_Nom]" followed by a
			// line break.
			StringBuilder missatge = new StringBuilder();
			missatge.append("[");
			missatge.append(tipusMarca);
			missatge.append("_");
			missatge.append(idMarca);
			missatge.append("_");
			missatge.append(nomMarca);
			if (StringUtils.isNotBlank(nomEstil)) {
				missatge.append("_");
				missatge.append(nomEstil);
			}
			missatge.append("]\n");

			PropertyValue extraProperty[] = new PropertyValue[1];
			extraProperty[0] = new PropertyValue();
			extraProperty[0].Name = "Text";
			extraProperty[0].Value = missatge.toString();

			// inserts the helper text before the Marca
			ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(), ".uno:InsertText",
					"_self", 0, extraProperty);

		}

	}

	void marcaAction(AppletControllerRevised ac, String tipusMarca, String idMarca, String nomMarca,
			String idEstil, String nomEstil, String helper) throws Exception {
		PropertyValue dispatchProperties[];

		// With a null name, no dispatch is made for any type.
		if (nomMarca != null) {

			dispatchProperties = new PropertyValue[6];
			// mark type
			dispatchProperties[0] = new PropertyValue();
			dispatchProperties[0].Name = "Type";
			dispatchProperties[0].Value = new Integer(20);
			// subtype
			dispatchProperties[1] = new PropertyValue();
			dispatchProperties[1].Name = "SubType";
			dispatchProperties[1].Value = new Integer(1);
			// mark name
			dispatchProperties[2] = new PropertyValue();
			dispatchProperties[2].Name = "Name";
			// MA names never carry style parts; for other types, idEstil 3 and nomEstil Negreta on
			// BD 12 give "BD_12_3_Negreta".
			if (tipusMarca.equals("MA")) {
				dispatchProperties[2].Value = tipusMarca + "_" + idMarca;
			} else {
				String value = tipusMarca + "_" + idMarca;
				if (StringUtils.isNotEmpty(idEstil)) {
					value += "_" + idEstil + "_" + nomEstil;
				}
				dispatchProperties[2].Value = value;
			}

			// mark content
			dispatchProperties[3] = new PropertyValue();
			dispatchProperties[3].Name = "Content";

			// Aqui construirem el tag de marca
			if (tipusMarca.equals("BD") || tipusMarca.equals("MA") || tipusMarca.equals("MB")
					|| tipusMarca.equals("PE") || tipusMarca.equals("L1") || tipusMarca.equals("LN")
					|| tipusMarca.equals("LA") || tipusMarca.equals("AN") || tipusMarca.equals("AA")
					|| tipusMarca.equals("A1") || tipusMarca.equals("BA") || tipusMarca.equals("TA")
					|| tipusMarca.equals("B1") || tipusMarca.equals("BN")
					|| tipusMarca.equals("BJ")) {

				// Content (only for content fields)
				dispatchProperties[3].Value = "<" + nomMarca + ">";

				// format
				dispatchProperties[4] = new PropertyValue();
				dispatchProperties[4].Name = "Format";
				dispatchProperties[4].Value = new Integer(-1);

				// separator
				dispatchProperties[5] = new PropertyValue();
				dispatchProperties[5].Name = "Separator";
				dispatchProperties[5].Value = " ";

				// Implementa el helper de marca
				executeHelper(ac, tipusMarca, idMarca, nomMarca, nomEstil, helper);

				// performs the actual generation of the new Marca
				ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(),
						".uno:InsertField", "_self", 0, dispatchProperties);

				// These breaks go in only after the helper text was inserted, which keeps the
				// field set apart on its own line.
				if ("S".equals(helper)) {
					PropertyValue extraProperty[] = new PropertyValue[1];
					extraProperty[0] = new PropertyValue();
					extraProperty[0].Name = "Text";
					extraProperty[0].Value = "\n\n";

					// inserts line breaks after the Marca
					ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(),
							".uno:InsertText", "_self", 0, extraProperty);
				}

			} else if (tipusMarca.equals("PF")) {
				// The six-entry array is replaced because the plain-text dispatch takes only the
				// Text property.
				dispatchProperties = new PropertyValue[1];
				// text

				dispatchProperties[0] = new PropertyValue();
				dispatchProperties[0].Name = "Text";
				dispatchProperties[0].Value = nomMarca;
				ac.getXDispatchHelper().executeDispatch(ac.getXDispatchProvider(),
						".uno:InsertText", "_self", 0, dispatchProperties);
			}
		}

	}

}
