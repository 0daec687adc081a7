/*
 * Checks which result files FileManager.generateFileList picks from a temporary analysis directory
 * holding a barcode list, one barcode-prefixed BAM and one zipped barcode BAM. With the last flag
 * false, only barcodes that have a matching prefixed file are listed. With it true, the zip for
 * the requested extension is listed, and a different extension gives an empty list.
 */
package ts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileManagerTest {

	@TempDir
	File analysis;

	@BeforeEach
	void makeBarcodedRun() throws Exception {
		// Only barcode_001 gets a matching BAM below, so barcode_002 must be left out of every
		// expected list.
		Files.writeString(new File(analysis, "barcodeList.txt").toPath(),
				"file_id barcodes\nscore_mode 1\nbarcode 1,barcode_001,CTAAGGTAAC\nbarcode 2,barcode_002,TAAGGAGAAC\n");
		Files.writeString(new File(analysis, "barcode_001_sample.bam").toPath(), "reads");
		Files.writeString(new File(analysis, "sample.barcode.bam.zip").toPath(), "zip");
	}

	@Test
	void listsEachPresentBarcodeBeforeVersion3() {
		assertEquals(List.of("barcode_001_sample.bam"), FileManager.generateFileList(new Vector<String>(), analysis.getPath(), "sample", ".bam", false));
		// The matt.ts variant takes the directory twice and the full file name instead of a base
		// name and extension, yet must give the same list.
		assertEquals(List.of("barcode_001_sample.bam"), matt.ts.FileManager.generateFileList(analysis.getPath(), analysis.getPath(), "sample.bam"));
	}

	@Test
	void listsZippedBarcodesFromVersion3() {
		assertEquals(List.of("sample.barcode.bam.zip"), FileManager.generateFileList(new Vector<String>(), analysis.getPath(), "sample", ".bam", true));
		assertEquals(List.of(), FileManager.generateFileList(new Vector<String>(), analysis.getPath(), "sample", ".sff", true));
	}
}
