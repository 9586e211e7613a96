/*
 * Switches the applet's language at run time. localizeApplet sets the JVM default locale, loads
 * the message bundle for that locale and copies translated texts into the UIManager defaults, so
 * file choosers and option dialogs show them. The loaded bundle is kept in a static field that
 * getAppletMessages hands to the rest of the applet. localizeApplet must therefore run first, and
 * until then the getter returns null. A later call replaces both the defaults and the bundle.
 */
package es.caltelix.edi.applet.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * Classe de localització de l'Applet.
 * 
 */
public class AppletLocalization {

	/**
	 * Shared bundle of literals. It stays null until localizeApplet assigns it and is replaced on
	 * each call.
	 */
	private static ResourceBundle appletMessages = null;

	/**
	 * Mètode per localitzar l'Applet.
	 *
	 * @param languageFile nom del fitxer de literals del idioma desitjat per localitzar l'Applet
	 * @param locale locale
	 */
	public static void localizeApplet(String languageFile, Locale locale) {

		// Set before loading, so any later lookup in the JVM that relies on Locale.getDefault
		// follows the chosen language. The change remains even if the loading or one of the
		// lookups below fails.
		Locale.setDefault(locale);
		// Stored before any UIManager key is read, so getAppletMessages returns this bundle even
		// if a later key turns out to be missing. A null bundle would make the first getString
		// below throw NullPointerException and leave every UIManager default untouched.
		appletMessages = AppletResourceBundleManager.getBundle(languageFile, locale);

		// JFileChooser
		UIManager.put("FileChooser.detailsViewButtonAccessibleName",
				appletMessages.getString("FileChooser.detailsViewButtonAccessibleName"));
		// Each JFileChooser entry is looked up in the bundle under the same name as its UIManager
		// key. ResourceBundle.getString throws MissingResourceException for an absent key, which
		// ends the method at that point: the puts already done remain, and every later key keeps
		// its previous value.
		UIManager.put("FileChooser.detailsViewButtonToolTipText",
				appletMessages.getString("FileChooser.detailsViewButtonToolTipText"));
		UIManager.put("FileChooser.fileAttrHeaderText", appletMessages
				.getString("FileChooser.fileAttrHeaderText"));
		UIManager.put("FileChooser.fileDateHeaderText", appletMessages
				.getString("FileChooser.fileDateHeaderText"));
		UIManager.put("FileChooser.fileNameHeaderText", appletMessages
				.getString("FileChooser.fileNameHeaderText"));
		UIManager.put("FileChooser.fileNameLabelText", appletMessages
				.getString("FileChooser.fileNameLabelText"));
		UIManager.put("FileChooser.fileSizeHeaderText", appletMessages
				.getString("FileChooser.fileSizeHeaderText"));
		UIManager.put("FileChooser.fileTypeHeaderText", appletMessages
				.getString("FileChooser.fileTypeHeaderText"));
		UIManager.put("FileChooser.filesOfTypeLabelText", appletMessages
				.getString("FileChooser.filesOfTypeLabelText"));
		UIManager.put("FileChooser.homeFolderAccessibleName", appletMessages
				.getString("FileChooser.homeFolderAccessibleName"));
		UIManager.put("FileChooser.homeFolderToolTipText", appletMessages
				.getString("FileChooser.homeFolderToolTipText"));
		UIManager.put("FileChooser.listViewButtonAccessibleName", appletMessages
				.getString("FileChooser.listViewButtonAccessibleName"));
		UIManager.put("FileChooser.listViewButtonToolTipText", appletMessages
				.getString("FileChooser.listViewButtonToolTipText"));
		UIManager.put("FileChooser.lookInLabelText", appletMessages
				.getString("FileChooser.lookInLabelText"));
		UIManager.put("FileChooser.newFolderAccessibleName", appletMessages
				.getString("FileChooser.newFolderAccessibleName"));
		UIManager.put("FileChooser.newFolderToolTipText", appletMessages
				.getString("FileChooser.newFolderToolTipText"));
		UIManager.put("FileChooser.saveInLabelText", appletMessages
				.getString("FileChooser.saveInLabelText"));
		UIManager.put("FileChooser.upFolderAccessibleName", appletMessages
				.getString("FileChooser.upFolderAccessibleName"));
		UIManager.put("FileChooser.upFolderToolTipText", appletMessages
				.getString("FileChooser.upFolderToolTipText"));
		// UIManager defaults are read when a component installs its UI. Choosers and dialogs built
		// before this call keep their old texts, and only those created afterwards show the new
		// language.
		UIManager.put("FileChooser.acceptAllFileFilterText", appletMessages
				.getString("FileChooser.acceptAllFileFilterText"));
		UIManager.put("FileChooser.cancelButtonText", appletMessages
				.getString("FileChooser.cancelButtonText"));
		UIManager.put("FileChooser.cancelButtonToolTipText", appletMessages
				.getString("FileChooser.cancelButtonToolTipText"));
		UIManager.put("FileChooser.directoryDescriptionText", appletMessages
				.getString("FileChooser.directoryDescriptionText"));
		UIManager.put("FileChooser.directoryOpenButtonText", appletMessages
				.getString("FileChooser.directoryOpenButtonText"));
		UIManager.put("FileChooser.directoryOpenButtonToolTipText", appletMessages
				.getString("FileChooser.directoryOpenButtonToolTipText"));
		UIManager.put("FileChooser.fileDescriptionText", appletMessages
				.getString("FileChooser.fileDescriptionText"));
		UIManager.put("FileChooser.helpButtonText", appletMessages
				.getString("FileChooser.helpButtonText"));
		UIManager.put("FileChooser.helpButtonToolTipText", appletMessages
				.getString("FileChooser.helpButtonToolTipText"));
		UIManager.put("FileChooser.newFolderErrorSeparator", appletMessages
				.getString("FileChooser.newFolderErrorSeparator"));
		UIManager.put("FileChooser.newFolderErrorText", appletMessages
				.getString("FileChooser.newFolderErrorText"));
		UIManager.put("FileChooser.openButtonText", appletMessages
				.getString("FileChooser.openButtonText"));
		UIManager.put("FileChooser.openButtonToolTipText", appletMessages
				.getString("FileChooser.openButtonToolTipText"));
		UIManager.put("FileChooser.openDialogTitleText", appletMessages
				.getString("FileChooser.openDialogTitleText"));
		UIManager.put("FileChooser.other.newFolder", appletMessages
				.getString("FileChooser.other.newFolder"));
		UIManager.put("FileChooser.other.newFolder.subsequent", appletMessages
				.getString("FileChooser.other.newFolder.subsequent"));
		UIManager.put("FileChooser.saveButtonText", appletMessages
				.getString("FileChooser.saveButtonText"));
		UIManager.put("FileChooser.saveButtonToolTipText", appletMessages
				.getString("FileChooser.saveButtonToolTipText"));
		UIManager.put("FileChooser.saveDialogTitleText", appletMessages
				.getString("FileChooser.saveDialogTitleText"));
		UIManager.put("FileChooser.updateButtonText", appletMessages
				.getString("FileChooser.updateButtonText"));
		UIManager.put("FileChooser.updateButtonToolTipText", appletMessages
				.getString("FileChooser.updateButtonToolTipText"));
		UIManager.put("FileChooser.win32.newFolder", appletMessages
				.getString("FileChooser.win32.newFolder"));
		UIManager.put("FileChooser.win32.newFolder.subsequent", appletMessages
				.getString("FileChooser.win32.newFolder.subsequent"));
		UIManager.put("FileChooser.enterFileNameLabelText", appletMessages
				.getString("FileChooser.enterFileNameLabelText"));
		UIManager.put("FileChooser.filesLabelText", appletMessages
				.getString("FileChooser.filesLabelText"));
		UIManager.put("FileChooser.filterLabelText", appletMessages
				.getString("FileChooser.filterLabelText"));
		UIManager.put("FileChooser.foldersLabelText", appletMessages
				.getString("FileChooser.foldersLabelText"));
		// Keys that the active look-and-feel never reads simply sit unused in the defaults table,
		// so they do no harm. Their bundle entries must still exist, though, or getString throws.
		UIManager.put("FileChooser.pathLabelText", appletMessages
				.getString("FileChooser.pathLabelText"));

		// JOptionPane
		UIManager.put("OptionPane.yesButtonText", appletMessages.getString("joptionpane.yesButtonText"));
		// Unlike the FileChooser entries, the OptionPane button texts come from bundle keys with a
		// lowercase joptionpane prefix. The bundle and these lookups must be renamed together.
		UIManager.put("OptionPane.noButtonText", appletMessages.getString("joptionpane.noButtonText"));
		UIManager.put("OptionPane.cancelButtonText", appletMessages.getString("joptionpane.cancelButtonText"));
	}

	/**
	 * Retorna el ResourceBundle de l'Applet segons el locale seleccionat.
	 *
	 * @return ResourceBundle de l'Applet.
	 */
	public static ResourceBundle getAppletMessages() {
		// Returns null if localizeApplet has not yet run, so calling getString on the result
		// before localization throws NullPointerException.
		return appletMessages;
	}
}
