/*
 * Adds to the caller's list the names of result files to push from an analysis directory. A
 * barcodeList.txt there marks a barcoded run: before version 3 each listed barcode yields its own
 * file, and from version 3 one zip covers all barcodes. Without that list, the plain file is used.
 * Each name is added only if the file exists on disk.
 */
package ts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import logging.Logger;

public class FileManager {

	public static Vector<String> generateFileList(Vector<String> files, String analysisDirectory, String fileNameRoot, String extension, boolean isAtleastVersion3) {
		
		// Generate the local filename
		String fileName = fileNameRoot.concat(extension);
		
		// Check to see if it is a barcoded run
		String barcodeListFile = analysisDirectory+"/barcodeList.txt";
		Logger.log("Looking for barcode file", barcodeListFile);
		File barcodeList = new File(barcodeListFile);
		if (barcodeList.exists()) {
			Logger.log("Found barcodeList.txt file, barcoded run", "");
			if (!isAtleastVersion3) {
				Logger.log("Prior to TS version 3, pushing individual files", "");
				try (BufferedReader in = new BufferedReader(new FileReader(barcodeList))) {
					String inLine;
					while ((inLine = in.readLine()) !=null) {
						if (!inLine.startsWith("file_id") && !inLine.startsWith("score_")) {
							String[] tokens = inLine.split(",");
							// Header rows are skipped, and field 1 is the barcode, so a row
							// "1,BC01" with file "r.bam" yields "BC01_r.bam".
							String file = tokens[1]+"_"+fileName;									
							if (existsFile(analysisDirectory, file)) {
								files.add(file);
							}
						}
					}
					return files;
				} catch (Exception e) {
					Logger.log("Error parsing barcodeList.txt file", "");
					e.printStackTrace();
				}				
			} 
			else {
				Logger.log("After TS version 3, pushing zipped files of all barcodes", "");
				// Root "r" and extension ".bam" give "r.barcode.bam.zip".
				String zip = fileNameRoot+".barcode"+extension+".zip";
				if (existsFile(analysisDirectory, zip)) {
					files.add(zip);
				}
			}
		}
		else  {
			Logger.log("No barcodeList.txt found, not a barcoded run", "");					
			if (existsFile(analysisDirectory, fileName)) {
				files.add(fileName);
			}
		}
		return files;			

	}



	private static boolean existsFile(String analysisDirectory, String file) {
		String filePath = analysisDirectory+"/"+file;
		File f = new File(filePath);
		if (f.exists()) {
			return true;
		}
		else {
			Logger.log("Warning - Ignorning file as it did not exist", file);
			return false;
		}
	}
	
	
}
