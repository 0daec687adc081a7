/*
 * Uploads a sequencing run's read files to an FTP server, driven by the process environment. main
 * reads the connection settings and upload flags from environment variables or from a local API
 * response. It derives a file name prefix and a per-run remote folder, then asks FileManager to
 * collect matching files. It copies the plugin's etc resources next to status_block.html, then
 * hands each file in turn to one FTPTransfer. Progress and fatal errors are reported through
 * Logger, and each failure ends the process with exit code 1.
 */
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import logging.Logger;

import net.API;
import net.FTPTransfer;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ts.FileManager;

public class FTPPush {
	
	private static String resultsDirectory, analysisDirectory, pluginDirectory, fileName, ftpServer, userName, userPassword, uploadPath, runName;
	/**
	 * Each flag stays false unless its setting is present; only presence counts, so an empty value
	 * still enables that file type.
	 */
	private static boolean uploadSFF, uploadFASTQ, uploadBAM;
	
	public static void main(String[] args){
		int percentComplete = 0;
		
		resultsDirectory = System.getenv("TSP_FILEPATH_PLUGIN_DIR");

		Logger.writeBlockHTML(resultsDirectory, percentComplete, "Grabbing plugin settings", false);
		
		// The environment branch is taken whenever the server variable exists, even if it is
		// empty. A missing user name, password or path defaults to an empty string and is caught
		// by the credential check further down.
		if (System.getenv("PLUGINCONFIG__FTP_SERVER") != null) {
			try{
				Logger.log("Grabbing config values from environment variables", "");
				ftpServer = System.getenv("PLUGINCONFIG__FTP_SERVER");
				userName = System.getenv().getOrDefault("PLUGINCONFIG__USER_NAME", "");
				userPassword = System.getenv().getOrDefault("PLUGINCONFIG__USER_PASSWORD", "");
				uploadPath = System.getenv().getOrDefault("PLUGINCONFIG__DEFAULT_PATH", "");
				if (System.getenv("PLUGINCONFIG__SFF") != null) uploadSFF = true;
				if (System.getenv("PLUGINCONFIG__FASTQ") != null) uploadFASTQ = true;
				if (System.getenv("PLUGINCONFIG__BAM") != null) uploadBAM = true;
			} catch (Exception e) {
				Logger.log("Error parsing environment variables", "");
				Logger.writeBlockHTML(resultsDirectory, percentComplete, "Error parsing environment variables", true);
				System.exit(1);
			}
		} else {
			Logger.log("Grabbing config values from API", "");
			API api = new API("<API_USER>", "<API_PASSWORD>");
			// Whatever makeCall returns is parsed as JSON below, so a response that is not the
			// expected object ends the run through the catch.
			String pluginSettings = api.makeCall("http://localhost/rundb/api/v1/plugin/?format=json&name=FTPPush");
			
			try{
				Logger.log("Parsing plugin config values", "");
				// Parse the plugin settings returned by the API
				JSONObject jsonMaster = new JSONObject(pluginSettings);
				JSONArray jsonObjectArray = jsonMaster.getJSONArray("objects"); 
				// Only the first entry of the objects array is read. getString throws when any of
				// the four keys is absent, which lands in the catch and exits.
				JSONObject jsonConfig = jsonObjectArray.getJSONObject(0).getJSONObject("config");
				ftpServer = jsonConfig.getString("ftp_server");
				userName = jsonConfig.getString("user_name");
				userPassword = jsonConfig.getString("user_password");
				uploadPath = jsonConfig.getString("default_path");
				
				// As with the environment variables, a key's presence is enough: a config holding
				// sff with any value, even false, enables SFF uploads.
				if (jsonConfig.has("sff")) uploadSFF = true;
				if (jsonConfig.has("fastq")) uploadFASTQ = true;
				if (jsonConfig.has("bam")) uploadBAM = true;

			} catch(Exception e) {
				Logger.log("Error parsing plugin config values", "");
				Logger.writeBlockHTML(resultsDirectory, percentComplete, "Error parsing plugin config values", true);
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		
		// A basecaller_results directory indicates version 3 or newer
		boolean isAtleastVersion3 = false;
		analysisDirectory = System.getenv("ANALYSIS_DIR");
		File basecallerDir = new File(analysisDirectory + "/basecaller_results/");
		
		if (basecallerDir.exists()) {
			isAtleastVersion3 = true;
		}
		
		
		
		// The FASTQ path supplies the prefix used to find every file type. A path ending in
		// R_1.fastq gives fileName R_1, and a name without a trailing .fastq is kept whole.
		File fastqFile = new File(System.getenv("TSP_FILEPATH_FASTQ"));
		fileName = fastqFile.getName();
		fileName = fileName.replaceAll("\\.fastq$", "");
		pluginDirectory = System.getenv("DIRNAME");
	
		// Now grab the run name and append it to the upload path on the FTP server so we don't end up with everything in one directory
		runName = System.getenv("TSP_RUN_NAME");
		// A default path of data and run name X gives data/X. An empty default path gives /X,
		// which FTPTransfer treats as absolute and walks relatively if it cannot be entered
		// directly.
		uploadPath = uploadPath + "/" + runName;
		
		// Runs after both configuration branches, so either source is checked the same way; an
		// empty upload path is allowed.
		if (ftpServer.equals("") || userName.equals("") || userPassword.equals("")){
			Logger.log("Missing FTP credentials, please make sure you have set up the connection details in the config tab", "");
			Logger.writeBlockHTML(resultsDirectory, percentComplete, "Missing FTP credentials. Please set up credentials under Config > Plugins > FTPPush (config link, error)", true);
			System.exit(1);
		}

		Logger.log("Variable settings", "");
		Logger.log("Analysis Directory", analysisDirectory);
		Logger.log("Results Directory", resultsDirectory);
		Logger.log("Plugin Directory", pluginDirectory);
		Logger.log("File Name", fileName);
		Logger.log("FTP Server", ftpServer);
		Logger.log("User Name", userName);
		Logger.log("User Password", "********");
		Logger.log("Upload Path", uploadPath);
		Logger.log("Run Name", runName);
		Logger.log("Transfer SFF", String.valueOf(uploadSFF));
		Logger.log("Transfer FASTQ", String.valueOf(uploadFASTQ));
		Logger.log("Transfer BAM", String.valueOf(uploadBAM));
		Logger.log("Version 3 or Newer", String.valueOf(isAtleastVersion3));
		
		
		percentComplete = 1;
		Logger.writeBlockHTML(resultsDirectory, percentComplete, "Building list of files to transfer", false);
		
		// FileManager appends names to this list, one call per enabled type in SFF, FASTQ, BAM
		// order, which is also the upload order; each name is later joined onto analysisDirectory.
		Vector<String> files = new Vector<String>();

		if (uploadSFF) FileManager.generateFileList(files, analysisDirectory, fileName, ".sff", isAtleastVersion3);
		if (uploadFASTQ) FileManager.generateFileList(files, analysisDirectory, fileName, ".fastq", isAtleastVersion3);
		if (uploadBAM) FileManager.generateFileList(files, analysisDirectory, fileName, ".bam", isAtleastVersion3);
		
		
		int totalFiles = files.size();
		int currentFile = 0;
		// An empty list counts as a failure, so the status page shows the error icon.
		if (totalFiles == 0) {
			Logger.log("No file for transfer found in analysis directory", analysisDirectory);
			Logger.writeBlockHTML(resultsDirectory, percentComplete, "No file for transfer found in analysis directory", true);
			System.exit(1);
		}
		
		Logger.log("Total files to process", Integer.toString(files.size()));
		
		percentComplete = 2;
		Logger.writeBlockHTML(resultsDirectory, percentComplete, "Copying resource files", false);
		Logger.log("Copying resource files to plugin output directory", "");
		String etcFolder = resultsDirectory + "/etc";
		
		// The page Logger writes links its stylesheet, scripts and ok or error icon under etc
		// relative to itself, so the plugin's etc folder is mirrored into the results directory
		// before uploads start.
		try{
			// Make a new etc folder if it doesn't already exist
			File etcOutput = new File(etcFolder);
			String command;
			
			if(!etcOutput.exists()){
				command = "mkdir " + etcFolder;
				Logger.log("Creating etc folder in plugin results", command);
				Runtime.getRuntime().exec(command);
			}
			
			// now copy all of the files over
			Logger.log("Copying content", "");
			
			File etcInput = new File(pluginDirectory + "/etc/");
			FileUtils.copyDirectory(etcInput, etcOutput);
			
		} catch (Exception e){
			Logger.log("Error copying resource files", "");
			Logger.writeBlockHTML(resultsDirectory, percentComplete, "Error copying plugin resource files", true);
			e.printStackTrace();
			System.exit(1);
		}
		Iterator<String> fileItr = files.iterator();
		// One FTPTransfer serves all files, but each pushFile call opens and closes its own
		// connection.
		FTPTransfer ftp = new FTPTransfer(ftpServer, userName, userPassword);
		
		while(fileItr.hasNext()){
			String fileRoot = fileItr.next();
			String file = analysisDirectory + "/" + fileRoot;
			String message = "Uploading file " + Integer.toString(currentFile + 1) + " of " + Integer.toString(totalFiles) + " - " + fileRoot;
			// Progress counts files finished before this one, offset by 2: with 4 files, the third
			// starts at 2 + 50 = 52. With 50 files, the last would compute 2 + 98 = 100 and is
			// capped to 99, keeping 100 for the final message.
			percentComplete = 2 + (int) (100.0 * ((double) currentFile / totalFiles));
			if (percentComplete >= 100) percentComplete = 99;
			
			Logger.writeBlockHTML(resultsDirectory, percentComplete, message, false);
			
			// The first failed file stops the run; files already uploaded stay on the server and
			// later ones are not attempted.
			if(!ftp.pushFile(file, uploadPath, resultsDirectory, percentComplete, message)){
				message = "Error during FTP transfer - " + fileRoot;
				Logger.log("Error during FTP transfer", file);
				Logger.writeBlockHTML(resultsDirectory, percentComplete, message, true);
				System.exit(1);
			}
			currentFile++;
		}
		
		Logger.writeBlockHTML(resultsDirectory, 100, "All transfers complete", false);

	}
	
}
