/*
 * Builds the list of file names to process for a run. If barcodeList.txt exists in the analysis
 * directory, the second comma field of each data line is prefixed to fileName; otherwise fileName
 * is used alone. Names with no matching file in the analysis directory are dropped with a warning.
 */
package matt.ts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import matt.logging.Logger;

public class FileManager {
	public static Vector<String> generateFileList (String analysisDirectory, String resultsDirectory, String fileName) {
		Vector<String> files = new Vector<String>();
		String barcodeListFile = analysisDirectory + "/barcodeList.txt";
		File barcodeList = new File(barcodeListFile);
		if (barcodeList.exists()) {
			Logger.log("Found barcodeList.txt file, barcoded run", "");			
			try (BufferedReader in = new BufferedReader(new FileReader(barcodeList))) {
				String inLine = null;
				while((inLine = in.readLine()) != null) {
					// Header lines starting with file_id or score_ are skipped. A line "x,BC01"
					// with fileName "reads.bam" yields "BC01_reads.bam".
					if (!(inLine.startsWith("file_id")|| inLine.startsWith("score_"))) {
						String [] tokens = inLine.split(",");
						// A line without a comma throws here; the catch below then ends the loop,
						// and the names gathered so far are returned at the end.
						String file = tokens[1] + "_" + fileName;
						if (existsBAM(analysisDirectory, resultsDirectory, file)) {
							files.add(file);
						}
					}					
				}
				return files;				
			} catch (Exception e) {
				Logger.log("Error parsing barcodeList.txt file", "");
				e.printStackTrace();
			}
		} else {
			Logger.log("No barcodeList.txt found, not a barcoded run", "");
			if (existsBAM(analysisDirectory, resultsDirectory, fileName)) {
				files.add(fileName);
			}
		}
		
		return files;
	}

	private static boolean existsBAM (String analysisDirectory, String resultsDirectory, String file) {
		// Only analysisDirectory is checked; resultsDirectory is not used in the path.
		String filePath = analysisDirectory + "/" + file;
		File f = new File(filePath);
		if (f.exists()) {
			return true;
		}
		Logger.log("Warning - Ignorning file as it did not exist", file);
		return false;
	}
		
}
