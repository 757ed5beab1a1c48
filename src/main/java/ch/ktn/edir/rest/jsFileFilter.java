package ch.ktn.edir.rest;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the JavaScript files of the scripts library
 */
public class jsFileFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.getName().toLowerCase().endsWith(".js"); //$NON-NLS-1$
	}
}
