/*
 * Uploads one local file to an FTP server in two phases. First it connects, logs in, and moves
 * into the remote directory, building it segment by segment if missing. Then it sends the file in
 * binary passive mode while logging percentage progress. Most failures log and end the process
 * with System.exit(1) rather than throwing. createDirectoryRecursive leaves the client in the
 * deepest directory it reached, so the upload uses only the bare file name.
 */
package matt.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import matt.logging.Logger;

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
	 * Highest percentage logged so far; it is shared by every instance and not reset, so a later
	 * upload logs only percentages above it.
	 */
	private static int lastPercentUpdate = 0;
	
	public FTPTransfer (String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * An empty remotePath keeps the login directory.
	 */
	public void pushFile (String localFile, String remotePath) {
		FTPClient ftp = new FTPClient();
		int reply;
		
		try {
			ftp.connect(server);
			reply = ftp.getReplyCode();
			
			// Only a 2xx reply counts as an accepted connection.
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				Logger.log("FTP server refused connection", "");
				System.exit(1);
			} else {
				Logger.log("Connected to FTP server", server);				
				if (!ftp.login(user, password)) {
					ftp.logout();
					Logger.log("Invalide user name / password provided.", "");
					System.exit(1);					
				} else {
					Logger.log("Logged in as user", user);										
				}
				if (! remotePath.equals("")) {
					if (!ftp.changeWorkingDirectory(remotePath)) {
						Logger.log("FTP directory does not exist, trying to create it", remotePath);						
						// "a/b" splits to ["a","b"]; "/a/b" splits to ["","a","b"], which is why
						// start becomes 1 below.
						String [] directories = remotePath.split("/");
						int start = 0;

						// Absolute paths are not supported; skip the empty leading segment
						// and create the directories relative to the current one
						if (remotePath.startsWith("/")) {
							Logger.log("Absolute paths not currently supported, switching to relative path", "");							
							start = 1;
						}

						if (createDirectoryRecursive(ftp, directories, start)) {
							Logger.log("Successfully changed directories", remotePath);														
						} else {
							Logger.log("Problem creating directory on FTP server, using default", "");														
							// remotePath feeds only the logged remote name; storeFile writes into
							// the client's current working directory.
							remotePath = "";						
						}
					} else {
						Logger.log("Changed directories", remotePath);						
					}
					Logger.log("FTP working directory", ftp.printWorkingDirectory());
				}
			}
			
		} catch(IOException e) {
			if(ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch(IOException f) {
					// do nothing
				}
			}
			System.err.println("Could not connect to server.");
			e.printStackTrace();
			System.exit(1);
		}
		
		try {	
			// Binary type sends bytes unchanged, and passive mode has the client open the data
			// connection.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			InputStream input = new FileInputStream(localFile);
			
			File inFile = new File(localFile);
			String remoteFile = remotePath + "/" + inFile.getName();
			
			final long fileSize = inFile.length();

			String pushComment = "Pushing " + localFile + " to " + server + ":" + remoteFile;
			Logger.log(pushComment, Long.toString(fileSize));

			CountingInputStream countingInput = new CountingInputStream(input) {
			    @Override
			    protected void beforeRead(int n) {
			        try {
			        	// getCount is the number of bytes read so far, so 250 of 1000 gives 25.
			        	// For an empty file, 0/0 is NaN, which casts to 0, so nothing is logged.
			        	int percent =  (int) (100.0 * (((double)this.getCount() / fileSize)));
			        	if (percent > lastPercentUpdate) {
			        		Logger.log("Percent complete", Integer.toString(percent));
			        		lastPercentUpdate = percent;
			        	}
			            super.beforeRead(n);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			};

			// The bare name is resolved against the working directory chosen above.
			if (!ftp.storeFile(inFile.getName(), countingInput)) {
				Logger.log("FTP server refused the upload", ftp.getReplyString().trim());
				System.exit(1);
			}
			input.close();
			
			Logger.log("Upload complete", "");
			
			ftp.logout();
		} catch (FTPConnectionClosedException e) {
			Logger.log("Server closed connection", "");
			e.printStackTrace();
			System.exit(1);
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			// Runs after logout or a failure alike, so the connection is dropped on every path
			// that reaches here.
			if(ftp.isConnected()) {
				try {
					Logger.log("Disconnecting from FTP server", server);
					ftp.disconnect();
				} catch(IOException f) {
					// do nothing
				}
			}
		}
	}
	
	/**
	 * Each segment is entered if it exists, otherwise created and then entered. For "a/b" with
	 * only a present: it enters a, creates and enters b, reaches position 2 and returns true. Any
	 * refusal or exception returns false at that segment. An empty array returns true at once.
	 */
	private boolean createDirectoryRecursive(final FTPClient ftp, final String [] directories, int position) {
		if (position < directories.length) {
			try	{
				if (ftp.changeWorkingDirectory(directories[position])) {
					position++;
					return createDirectoryRecursive(ftp, directories, position);
				} else if (ftp.makeDirectory(directories[position])) {
					Logger.log("FTP directory created", directories[position]);					
					ftp.changeWorkingDirectory(directories[position]);
					position++;
					return createDirectoryRecursive(ftp, directories, position);					
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}
}
