package evraRix.helperClasses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import evraRix.EvraRixPanel;

public class ZipUnpacker extends EvraRixPanel {

	private static final long serialVersionUID = 112L;
	
	String savedir = System.getProperty("user.dir");
	String zipfileName = "";
	String midifileName = "";
	
	ZipInputStream zipinputstream = null;
	FileOutputStream fileoutputstream;
	
	ZipEntry zipentry;
	
	String entryName = "";
	
	/**
	 * The extractor's output of the current call; it is cleared at the start of each call.
	 */
	StringBuffer response = new StringBuffer();
	boolean warned = false;
	boolean ok = false;
	
	byte[] buf = new byte[1024];
	
	public void setPath ( String path ){
		
		savedir = path;
	}
	
	public void setZipFileName ( String zipfileName ){
		this.zipfileName = zipfileName;
	}
	
	public void setdefaultMidiFilename ( String midifileName ){
		this.midifileName = midifileName;
	}
	
	public String getEntryName() {
		return entryName;
	}
	
	/**
	 * Returns true only when the extractor reported success and the file got its target name.
	 */
	public boolean unpackFirstMidiFile(){
		// only the 7ZA extraction is used
		if (try7ZA()){
			return true;
		}
		return false;
	}
	
	// This uses Java's own zip utility
	private boolean tryJavaZipUtility() {
		boolean ok = false;
		
		try{
			zipinputstream = new ZipInputStream(new FileInputStream(zipfileName));
			zipentry = zipinputstream.getNextEntry();
			while (zipentry != null) {

			    //for each entry to be extracted
				entryName = zipentry.getName().toLowerCase().trim();
				
			       File newFile = new File(entryName);
			        if (entryName.endsWith(".mid")||entryName.endsWith(".midi")||entryName.endsWith(".kar")){
			        	if (!newFile.isDirectory()){

			           fileoutputstream = new FileOutputStream(midifileName);

			           int n;
			           while ((n = zipinputstream.read(buf, 0, 1024)) > -1) {
			              fileoutputstream.write(buf, 0, n);
			           }
			           ok = true;
			           break; ///// only first one!!!
			        }
			        }

			    zipentry = zipinputstream.getNextEntry();
			}//while
		}// try
		catch(Exception e) {
			prt(e);
		}
		finally{
			
		    try {
				zipinputstream.closeEntry();
			} catch (IOException e1) {
			}
		    try {
				zipinputstream.close();
			} catch (IOException e) {
			}
		    try{
		        fileoutputstream.close();   
		    }
		    catch (IOException ie){}
		}
		return ok;
	} // method


	//zipfileName is inputFile
	private String getFirstFileName() {
		String firstFileName="";
		
		try{
			zipinputstream = new ZipInputStream(new FileInputStream(zipfileName));
			zipentry = zipinputstream.getNextEntry();
			// An empty archive leaves zipentry null; the exception is printed and "" is returned.
			firstFileName = zipentry.getName().toLowerCase().trim();
        }
		catch (Exception e){
			 prt(e);
		}
		finally{
			
	    if (zipinputstream != null) {
	    try {
			zipinputstream.closeEntry();
		} catch (IOException e1) {
		}
	    try {
			zipinputstream.close();
		} catch (IOException e) {
		}
	    }
		}
		return firstFileName;
	}

	private static boolean isRelativeEntry(String name) {
		// Both separators are checked because entry names may use either, and the platform check
		// also catches drive-letter forms.
		if (name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) {
			return false;
		}
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	private boolean try7ZA(){
		entryName = getFirstFileName();
		ok = false;
		// Absolute names and names with a ".." segment are refused before any extraction, so the
		// extractor is only asked for a path under savedir.
		if (!isRelativeEntry(entryName)) {
			return false;
		}
		
		String path = System.getProperty("user.dir");
		String command = "cmd /c " + path + "/jar/natives/7ZA.exe x -aoa -o" + savedir + " -- \"" + zipfileName + "\" " + entryName;

		prtv(get("zu01")+" "+command);
		ok = false;
		response.setLength(0);
		// The process output is read only after waitFor returns, so a child that fills its output
		// pipe before exiting can keep waitFor from returning.
		try{
			// arguments are passed separately so that names from the zip file are not interpreted by a shell,
			// and "--" ends switch parsing so that file names are never read as 7ZA switches
			Process p = Runtime.getRuntime().exec(new String[] { path + "/jar/natives/7ZA.exe", "x", "-aoa", "-o" + savedir, "--", zipfileName, entryName });
			try{p.waitFor();} catch(InterruptedException e){}
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = reader.readLine ();
			while (line!= null){
				line = line.trim();
				response.append(line);
				if (line.contains("Pavlov")||line.toLowerCase().contains("everything is ok")){
					prt (line);
				}
				else {
					prtv(line);
				}
				if (line.toLowerCase().contains("everything is ok")){
					ok = true;
				}
				line = reader.readLine ();
				
			}
			reader.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
			// An empty response is taken as the extractor not running at all; the setup hint is
			// printed only once per instance, the failure line every time.
			if (response.toString().trim().equals("")){
				if (!warned){
						prt(get("zu02"));
						prt(get("zu03"));
						warned = true;
					}
					prt(get("zu04"));
			}
			// attention: rename unpacked file!
			File f1 = new File(savedir, entryName);
			File f2 = new File(midifileName);
			if (f2.exists()){
				f2.delete();
			}
			 // ok needs the "everything is ok" line and the renamed file.
			 if (!f1.renameTo(f2)) ok = false;
		}
		catch (Exception io) {
			prt (io);
			return false;
		}
		return ok;
	}
}
