/*
 * Uploads one local file per call to an FTP server with Apache Commons Net and reports byte-level
 * progress through Logger. pushFile connects, logs in, and enters or creates the remote folder. It
 * logs the file's md5sum, then streams the file through a CountingInputStream whose beforeRead
 * hook rewrites the status page. The hook reads the static directory, message and percentage that
 * pushFile stores on each call. Each call uses its own connection and returns false on failure
 * instead of throwing.
 */
package net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import logging.Logger;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FTPTransfer {

	private String server;
	private String user;
	private String password;
	/**
	 * Static, so shared by every instance and read by the anonymous stream below; pushFile
	 * overwrites them and resets lastPercentUpdate so each file's progress starts from zero.
	 */
	private static int lastPercentUpdate = 0;
	private static String resultsDirectory;
	private static String message;
	private static int percentComplete;
	
	public FTPTransfer(String server, String user, String password){
		this.server = server;
		this.user = user;
		this.password = password;
	}
	
	public boolean pushFile(String localFile, String remotePath, String resultsDir, int percentComp, String mess){
		FTPClient ftp = new FTPClient();
		
		resultsDirectory = resultsDir;
		percentComplete = percentComp;
		message = mess;
		lastPercentUpdate = 0;
		
		try {
			ftp.connect(server);
			
			int reply = ftp.getReplyCode();
			
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				Logger.log("FTP server refused connection", "");
				return false;
			}else{
				Logger.log("Connected to FTP server", server);
			}
			
			if (!ftp.login(user, password)) {
				ftp.logout();
				ftp.disconnect();
				Logger.log("Invalid user name / password provided.", "");
				return false;
			}else{
				Logger.log("Logged in as user", user);
			}
			
			if (!remotePath.equals("")){
				
				// The path is split and walked only when it cannot be entered at once: a/b/c
				// becomes [a, b, c]. A leading slash yields an empty first element, which start =
				// 1 skips.
				if (!ftp.changeWorkingDirectory(remotePath)) {
					Logger.log("FTP directory does not exist, trying to create it", remotePath);
					String[] directories = remotePath.split("/");
					int start = 0;
					
					if (remotePath.startsWith("/")) {
						Logger.log("Absolute paths not currently supported, switching to relative path", "");
						start = 1;
					}
	
					if(createDirectoryRecursive(ftp,directories,start)){
						Logger.log("Successfully changed directories", remotePath);
					}else{
						Logger.log("Problem creating directory on FTP server, using default", "");
						// After a failed walk the working directory is wherever the walk stopped,
						// and the file is stored there.
						remotePath = "";
					}
					
				}else{
					Logger.log("Changed directories", remotePath);
				}
				Logger.log("FTP working directory", ftp.printWorkingDirectory());
			}

		} catch (IOException e) {
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {

				}
			}
			System.err.println("Could not connect to server.");
			e.printStackTrace();
			return false;
		}
		
		// At this point we should have a successful connection to the server, start uploading file(s)
		
		try {
			// Binary mode keeps the transfer from altering line endings, and passive mode has the
			// client open the data connection.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			 
			InputStream input = new FileInputStream(localFile);
			File inFile = new File(localFile);
			// remoteFile appears only in the log line; storeFile below targets the bare file name
			// in the current working directory.
			String remoteFile = remotePath + "/" + inFile.getName();
			final long fileSize = inFile.length();
			
			// Log the md5sum of the local file
			String command = "md5sum " + localFile;
			// The first line of md5sum's output is logged, and a failure here is logged without
			// stopping the upload.
			try{
				Logger.log("Getting md5sum", command);
			
				Process p = Runtime.getRuntime().exec(command);
		        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		        String md5sum = in.readLine();
		        Logger.log(md5sum, "");
			}catch (Exception e){
				Logger.log("Error grabbing md5sum on bam file", localFile);
				e.printStackTrace();
			}
			
			String pushComment = "Pushing " + localFile + " to " + server + ":" + remoteFile;
			Logger.log(pushComment, Long.toString(fileSize));
						
			// Report upload progress to the status block as the file is read
			CountingInputStream countingInput = new CountingInputStream(input) { 
				
				@Override
		        protected void beforeRead(int n) {
					try{
				    	// getCount holds the bytes already consumed, so 250 of 1000 gives 25. The
				    	// page is rewritten only when the whole percent rises. The overall
				    	// percentComplete is kept, and the file's share goes into the message. An
				    	// empty file makes the division NaN, which casts to 0, so no update is
				    	// written.
				    	int percent = (int) (100 * ((double) this.getCount() / fileSize));
				    	
				    	if (percent > lastPercentUpdate) {
				    		String comment = message + "(" + Integer.toString(percent) + "% uploaded)";
							Logger.log("Percent complete", Integer.toString(percent));
							Logger.writeBlockHTML(resultsDirectory, percentComplete, comment, false);
				    		lastPercentUpdate = percent;
				    	}
				        super.beforeRead(n);
					}catch (Exception e){
						e.printStackTrace();
					}
		    	}
		          
		    };
			boolean stored;
			try {
				stored = ftp.storeFile(inFile.getName(), countingInput);
			} finally {
				input.close();
			}
			if (!stored) {
				Logger.log("FTP server refused the upload", ftp.getReplyString().trim());
				return false;
			}
			
			Logger.log("Upload complete", "");
			
			// Logout follows only a successful store; the finally below disconnects whenever a
			// connection is open.
			ftp.logout();
		} catch (FTPConnectionClosedException ex) {
			Logger.log("Server closed connection", "");
			ex.printStackTrace();
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (ftp.isConnected()) {
				try {
					Logger.log("Disconnecting from FTP server", server);
					ftp.disconnect();
				} catch (IOException ioe) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Walks down the directory path, changing into each directory and creating it first
	 * when it is missing; returns false as soon as a directory cannot be created
	 */
	private boolean createDirectoryRecursive(FTPClient ftp, String[] directories, int position){
		if(position < directories.length){
			try{
				if( ftp.changeWorkingDirectory(directories[position])){
					
					position++;
					return createDirectoryRecursive(ftp, directories, position);
				}else{
					// A refused creation returns false and leaves the working directory at the
					// last level reached. With [, data, X] and start 1, the walk enters or creates
					// data, then X, and returns true once position equals the length.
					if(ftp.makeDirectory(directories[position])){
						Logger.log("FTP directory created", directories[position]);
						ftp.changeWorkingDirectory(directories[position]);
						position++;
						return createDirectoryRecursive(ftp, directories, position);
					}else{
						return false;
					}
					
				}
			}catch (Exception e){
				e.printStackTrace();
				
				return false;
			}

		}

		return true;
	}
	
}
