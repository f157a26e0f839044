/*
 * Saves and loads a shared Properties object as an XML file that the user picks in a dialog. save
 * proposes a directory and file name, falling back to the working directory and a timestamp name.
 * load reads the chosen file's entries into that same Properties object. Save errors are printed,
 * while load errors are thrown to the caller.
 */
package evraRix.helperClasses;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

/**
 * class to save and load program configurations as xml files
 * 
 */
public class XMLHandler {
	Properties p;
	String path = "";
	String comment = "save config as XML";
	String filename = "";
	// formatter for timestamp:
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd-HHmm", Locale.getDefault());

	public XMLHandler(Properties p) {
		this.p = p;
	}

	public void setPath(String path) {
		System.out.println("path set to " + path);
		this.path = path;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void save() {

		if (path.equals("")) {
			path = System.getProperty("user.dir");
		}
		if (filename.equals("")) {
			// The timestamp name is stored in the field, so later saves propose the same name
			// until setFilename changes it.
			filename = tStamp() + ".xml";
		}
		FileDialog fd = new FileDialog(new JFrame(), comment, FileDialog.SAVE);
		fd.setDirectory(path);
		fd.setFile(filename);
		fd.setLocation(50, 50);
		// Blocks until the dialog closes; getFile is null when it was cancelled.
		fd.setVisible(true);
		if (fd.getFile() != null) {
			// something was typed into the filedialog or something was selected
			// (chosen):
			String filename = fd.getDirectory() + fd.getFile();
			System.out.println(filename);
			try {
				Thread.sleep(500L);
				File f = new File(filename);
				// Writes every entry of the shared Properties, with comment as the XML comment; the
				// stream is closed also when this fails.
				try (FileOutputStream fos = new FileOutputStream(f)) {
					p.storeToXML(fos, comment, "UTF-8");
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				prt(ex.getMessage());
			}
		}
	}
	public Properties load() throws InvalidPropertiesFormatException,
			FileNotFoundException, IOException {
		if (path.equals("")) {
			path = System.getProperty("user.dir");
		}
		JFileChooser fileChooser = new JFileChooser(new File(path));
		fileChooser.addChoosableFileFilter(new MyFilter());
		int result = fileChooser.showOpenDialog(new JFrame());
		// Cancelling or closing the dialog returns null and leaves p unchanged.
		if (result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
			try (FileInputStream fis = new FileInputStream(
					fileChooser.getSelectedFile())) {
				// Loaded entries are added to p, overwriting equal keys, without removing keys the
				// file lacks.
				p.loadFromXML(fis);
			}
			return p;
		} else {
			return null;
		}

	}

	private String tStamp() {
		// Timestamp without colons as default filename
		return formatter.format(new Date());

	}

	private void prt(String s) {
		System.out.println(s);
	}

	class MyFilter extends FileFilter {
		@Override
		public boolean accept(File file) {
			String filename = file.getName();
			// endsWith is case-sensitive, so a name ending in .XML is hidden; directories pass so
			// the user can navigate.
			return filename.endsWith(".xml") || file.isDirectory();
		}

		@Override
		public String getDescription() {
			return "*.xml";
		}
	}
}
