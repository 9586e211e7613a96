/*
 * Styles and fills the running header and footer of a text document through the UNO style
 * families. insertHeaderFooter first sets the Header and Footer paragraph styles to 10-point
 * upright Arial with no top spacing. It then turns on a shared header and footer in the Standard
 * page style, shades both light grey and writes the same title into each. Each area's gap to the
 * body is set equal to that area's height. The page's top and bottom margins are then reduced by
 * those heights, using margin values read before the header and footer were switched on.
 */
package cat.gencat.justicia.edi.applet.operations;

import com.sun.star.awt.FontSlant;
import com.sun.star.beans.XPropertySet;
import com.sun.star.container.XNameAccess;
import com.sun.star.container.XNameContainer;
import com.sun.star.lang.XComponent;
import com.sun.star.style.XStyleFamiliesSupplier;
import com.sun.star.text.XText;
import com.sun.star.uno.UnoRuntime;

import es.caltelix.edi.applet.utils.AppletUtils;

import java.awt.Color;

/**
 * Aquesta classe s'encarrega de pintar la capçalera i el peu del document.
 */
public class PrinterHeaderFooter {

	/**
	 * Page style property names, read once to save the margins and written again at the end.
	 */
	private static final String TOP_MARGIN = "TopMargin";
	private static final String BOTTOM_MARGIN = "BottomMargin";

	/**
	 * Each paragraph style is changed only when it exists by name; a document without the
	 * ParagraphStyles family, or without one of the two styles, keeps that part unchanged.
	 */
	private void setHeaderFooterStyle(XStyleFamiliesSupplier xSupplier) throws Exception {
		XNameAccess xNameAccess = xSupplier.getStyleFamilies();
		if (xNameAccess.hasByName("ParagraphStyles")) {
			XNameContainer xStyleCollection = UnoRuntime
					.queryInterface(XNameContainer.class, xNameAccess.getByName("ParagraphStyles")); // NOI18N
			if (xStyleCollection.hasByName("Header")) {
				XPropertySet xPropertySet = AppletUtils.queryPropertySet(xStyleCollection.getByName("Header")); // NOI18N
				xPropertySet.setPropertyValue("CharHeight", 10F); // NOI18N
				xPropertySet.setPropertyValue("CharFontName", "Arial"); // NOI18N
				xPropertySet.setPropertyValue("CharPosture", FontSlant.NONE);
				xPropertySet.setPropertyValue("ParaTopMargin", 0); // NOI18N
			}
			if (xStyleCollection.hasByName("Footer")) {
				XPropertySet xPropertySet = AppletUtils.queryPropertySet(xStyleCollection.getByName("Footer")); // NOI18N
				xPropertySet.setPropertyValue("CharHeight", 10F); // NOI18N
				xPropertySet.setPropertyValue("CharFontName", "Arial"); // NOI18N
				xPropertySet.setPropertyValue("CharPosture", FontSlant.NONE);
				xPropertySet.setPropertyValue("ParaTopMargin", 0); // NOI18N
			}
		}
	}

	/**
	 * xComponent must offer XStyleFamiliesSupplier; title becomes the whole text of both header
	 * and footer, replacing what they held.
	 */
	public void insertHeaderFooter(final XComponent xComponent, String title) throws Exception {
		XStyleFamiliesSupplier xSupplier = UnoRuntime.queryInterface(
				XStyleFamiliesSupplier.class, xComponent);
		// Estil
		setHeaderFooterStyle(xSupplier);
		// Capçalera
		XNameAccess xNameAccess = xSupplier.getStyleFamilies();
		// Without a PageStyles family the page is left unchanged, though the paragraph styles
		// above have already been set.
		if (xNameAccess.hasByName("PageStyles")) {
			XNameContainer xStyleCollection = UnoRuntime
					.queryInterface(XNameContainer.class, xNameAccess.getByName("PageStyles")); // NOI18N
			XPropertySet xPropertySet = AppletUtils.queryPropertySet(xStyleCollection.getByName("Standard")); // NOI18N
			// Both stay zero if either margin property reads as null; the reset step below checks
			// the same condition, so it is skipped too.
			int topMargin = 0;
			int bottomMargin = 0;
			// Recuperem els valors de marge pot, perquè hem de modificar
			// posteriorment
			if ((xPropertySet.getPropertyValue(TOP_MARGIN) != null) && xPropertySet.getPropertyValue(BOTTOM_MARGIN) != null) {
				topMargin = Integer.valueOf(String.valueOf(xPropertySet.getPropertyValue(TOP_MARGIN)));
				bottomMargin = Integer.valueOf(String.valueOf(xPropertySet.getPropertyValue(BOTTOM_MARGIN)));
			}
			// header
			xPropertySet.setPropertyValue("HeaderIsOn", new Boolean(true));
			// Shared means left and right pages use one header, so the single HeaderText set below
			// covers every page; the same applies to the footer.
			xPropertySet.setPropertyValue("HeaderIsShared", new Boolean(true));
			// footer
			xPropertySet.setPropertyValue("FooterIsOn", new Boolean(true));
			xPropertySet.setPropertyValue("FooterIsShared", new Boolean(true));
			// Cambio de color del header y el footer, a gris
			xPropertySet.setPropertyValue("HeaderBackColor", AppletUtils.calcColor(new Color(230, 230, 230)));
			xPropertySet.setPropertyValue("FooterBackColor", AppletUtils.calcColor(new Color(230, 230, 230)));
			XText xHeaderText = UnoRuntime.queryInterface(XText.class, xPropertySet.getPropertyValue("HeaderText")); // NOI18N
			xHeaderText.setString(title);
			// footer
			XText xFooterText = UnoRuntime.queryInterface(XText.class, xPropertySet.getPropertyValue("FooterText")); // NOI18N
			xFooterText.setString(title);
			// header
			int headerHeight = Integer.valueOf(String.valueOf(xPropertySet.getPropertyValue("HeaderHeight"))); // NOI18N
			int footerHeight = Integer.valueOf(String.valueOf(xPropertySet.getPropertyValue("FooterHeight"))); // NOI18N
			xPropertySet.setPropertyValue("HeaderBodyDistance", new Integer(headerHeight));
			xPropertySet.setPropertyValue("FooterBodyDistance", new Integer(footerHeight));
			// RESET TOPmargin
			if ((xPropertySet.getPropertyValue(TOP_MARGIN) != null) && xPropertySet.getPropertyValue(BOTTOM_MARGIN) != null) {
				// Each margin shrinks by its area's height, using the value saved before the
				// header was enabled rather than a fresh read: a saved top margin of 2000 with a
				// header height of 500 becomes 1500.
				xPropertySet.setPropertyValue(TOP_MARGIN, new Integer(topMargin - headerHeight));
				xPropertySet.setPropertyValue(BOTTOM_MARGIN, new Integer(bottomMargin - footerHeight));
			}
		}
	}

}
