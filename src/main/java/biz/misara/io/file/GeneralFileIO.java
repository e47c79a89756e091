package biz.misara.io.file;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.SwingUtilities;

public class GeneralFileIO {

    /**
     * Asks the user for a file with the platform file dialog.
     *
     * @param parent component whose window owns the dialog, or null
     * @param filters file name endings to show (empty shows all)
     * @param name the file name proposed
     * @param title dialog title
     * @param mode FileDialog.LOAD (0) or FileDialog.SAVE (1)
     * @return the chosen file, or null when the user cancels
     */
    public static File awt_ChooseFile(Component parent, List<String> filters, String name, String title, int mode) {
        Frame owner = parent == null ? null : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        FileDialog dialog = new FileDialog(owner == null ? new Frame() : owner, title, mode);
        dialog.setDirectory(System.getProperty("user.dir"));
        dialog.setFile(name);
        if (!filters.isEmpty()) {
            dialog.setFilenameFilter((dir, file) -> filters.stream().anyMatch(file::endsWith));
        }
        dialog.setVisible(true);
        String file = dialog.getFile();
        dialog.dispose();
        if (file == null) {
            return null;
        }
        return new File(dialog.getDirectory(), file);
    }

    /**
     * Copies the stream into the file, replacing what it held.
     */
    public static void writeStreamToFile(File destination, InputStream in) throws IOException {
        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
