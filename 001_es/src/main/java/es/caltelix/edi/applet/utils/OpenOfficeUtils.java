/*
 * Stores UNO documents at a URL and maps a format extension either to the store filter that writes
 * it or to a localized description. Format matching lowercases the input first, so "PDF" and "pdf"
 * are treated alike, and null matches no format. getFilterNameProperty builds the PropertyValue
 * that a caller can pass as storeProps to saveAs or saveTo.
 */
package es.caltelix.edi.applet.utils;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

import org.apache.commons.lang.StringUtils;

public class OpenOfficeUtils {

	private OpenOfficeUtils() {
	}
	
	/**
	 * Name of the store argument that selects the export filter.
	 */
	private static final String FILTER_NAME_LITERAL = "FilterName";

	/**
	 * storeAsURL also rebinds the document to urlToSave, so later plain stores go there.
	 */
	public static void saveAs(XComponent xComponent, String urlToSave, PropertyValue[] storeProps) throws IOException {
		XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
		xStorable.storeAsURL(urlToSave, storeProps);
	}

	/**
	 * storeToURL writes a copy and leaves the document bound to its current location.
	 */
	public static void saveTo(XComponent xComponent, String urlToSave, PropertyValue[] storeProps) throws IOException {
		XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, xComponent);
		xStorable.storeToURL(urlToSave, storeProps);
	}

    /**
     * Each match builds a fresh PropertyValue; for example, "DOCX" lowercases to "docx" and gives
     * "MS Word 2007 XML". Any other value, null included, throws.
     */
    public static PropertyValue getFilterNameProperty(String format) throws Exception {
    	PropertyValue 	prop	= null;
    	String 			formatTemp = StringUtils.lowerCase(format);
    	if (StringUtils.equals(formatTemp, "odt")) {
            prop = new PropertyValue();
            prop.Name = FILTER_NAME_LITERAL;
            prop.Value = "writer8";
        } else if (StringUtils.equals(formatTemp, "doc")) {
            prop = new PropertyValue();
            prop.Name = FILTER_NAME_LITERAL;
            prop.Value = "MS Word 97";
        } else if (StringUtils.equals(formatTemp, "docx")) {
            prop = new PropertyValue();
            prop.Name = FILTER_NAME_LITERAL;
            prop.Value = "MS Word 2007 XML";    	
        } else if (StringUtils.equals(formatTemp, "pdf")) {
            prop = new PropertyValue();
            prop.Name = FILTER_NAME_LITERAL;
            prop.Value = "writer_pdf_Export";
        } else if (StringUtils.equals(formatTemp, "rtf")) {
            prop = new PropertyValue();
            prop.Name = FILTER_NAME_LITERAL;
            prop.Value = "Rich Text Format";            
        } else {
        	throw new Exception("El format no es correcte." ); //ERROR EN EL FORMAT;
        } 
        return prop;
    }
    
    
    /**
     * Any format other than odt, doc, pdf or rtf, null included, gives an empty string instead of
     * throwing.
     */
    public static String getFilterNameDescription(String format) throws Exception {
    	String 			filterNameDescription	= null;
    	String 			formatTemp = StringUtils.lowerCase(format);
    	if (StringUtils.equals(formatTemp, "odt")) {
            filterNameDescription = AppletLocalization.getAppletMessages().getString("dialog.formatdescription.odt");
        } else if (StringUtils.equals(formatTemp, "doc")) {
        	filterNameDescription = AppletLocalization.getAppletMessages().getString("dialog.formatdescription.doc");
        } else if (StringUtils.equals(formatTemp, "pdf")) {
        	filterNameDescription = AppletLocalization.getAppletMessages().getString("dialog.formatdescription.pdf");
        } else if (StringUtils.equals(formatTemp, "rtf")) {
        	filterNameDescription = AppletLocalization.getAppletMessages().getString("dialog.formatdescription.rtf");
        } else {
        	filterNameDescription = "";
        } 
        return filterNameDescription;
    }	
}
