/*
 * Accepts readable directories, and readable files whose names end with the extension. Both names
 * are lowercased with Locale.US, so the match ignores case the same way whatever the device
 * locale.
 */
package app.contacts;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class ExtensionFilter implements FileFilter {

    private final String extension;

    public ExtensionFilter(String extension) {
        this.extension = extension.toLowerCase(Locale.US);
    }

    public boolean accept(File file) {
        return file.canRead() && (file.isDirectory() || file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(extension));
    }
}
