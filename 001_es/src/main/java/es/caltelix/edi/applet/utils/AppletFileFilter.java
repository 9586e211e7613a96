/*
 * Shows only directories and files with one extension in a file chooser.
 */
package es.caltelix.edi.applet.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtre del selector de fitxers per una extensió (sense el punt).
 */
public class AppletFileFilter extends FileFilter {

	private final String extension;

	private final String description;

	public AppletFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass so the user can browse. The match ignores case, so the extension
		// "pdf" accepts "Acta.PDF".
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	@Override
	public String getDescription() {
		return description;
	}
}
