/*
 * Drives net.FTPTransfer and matt.net.FTPTransfer against a fake FTP server whose user home is
 * /home and holds a read-only folder named locked. The newer class reports failure by returning
 * false, which the tests assert directly. The older one ends the JVM with exit code 1 on failure,
 * so its failing case runs in a child process.
 */
package net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.Permissions;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FTPTransferTest {

	private static FakeFtpServer ftpServer;
	private static UnixFakeFileSystem ftpFiles;

	@TempDir
	File temp;

	@BeforeAll
	static void startServer() {
		ftpFiles = new UnixFakeFileSystem();
		ftpFiles.add(new DirectoryEntry("/home"));
		DirectoryEntry locked = new DirectoryEntry("/home/locked");
		// Without write permission, changing into this folder works but storing a file in it is
		// refused.
		locked.setPermissions(new Permissions("r-xr-xr-x"));
		ftpFiles.add(locked);
		ftpServer = new FakeFtpServer();
		ftpServer.setServerControlPort(21);
		// After login, relative remote paths resolve under /home.
		ftpServer.addUserAccount(new UserAccount("tsuser", "secret", "/home"));
		ftpServer.setFileSystem(ftpFiles);
		ftpServer.start();
	}

	@AfterAll
	static void stopServer() {
		ftpServer.stop();
	}

	@Test
	void wrongPasswordGivesFalse() throws Exception {
		File local = new File(temp, "sample.bam");
		Files.writeString(local.toPath(), "reads");
		// Login fails, so pushFile returns false before any folder or file is touched.
		assertFalse(new FTPTransfer("localhost", "tsuser", "wrong").pushFile(local.getPath(), "data", temp.getPath(), 2, "Uploading"));
	}

	@Test
	void olderTransferCreatesNestedFolder() throws Exception {
		File local = new File(temp, "sample.fastq");
		Files.writeString(local.toPath(), "@read\nACGT\n+\nIIII\n");
		// The leading slash is dropped and the folders are made relative to /home, so the file
		// lands at /home/data/run1.
		new matt.net.FTPTransfer("localhost", "tsuser", "secret").pushFile(local.getPath(), "/data/run1");
		FileEntry entry = (FileEntry) ftpFiles.getEntry("/home/data/run1/sample.fastq");
		assertArrayEquals(Files.readAllBytes(local.toPath()), entry.createInputStream().readAllBytes());
	}

	@Test
	void refusedStoreFails() throws Exception {
		File local = new File(temp, "sample.bam");
		Files.writeString(local.toPath(), "reads");
		// The folder exists, so the upload is tried, and the server's refusal gives false.
		assertFalse(new FTPTransfer("localhost", "tsuser", "secret").pushFile(local.getPath(), "locked", temp.getPath(), 2, "Uploading"));
		// The older transfer ends the program, so it runs in its own JVM.
		File push = new File(temp, "Push.java");
		Files.writeString(push.toPath(), "class Push { public static void main(String[] a) { new matt.net.FTPTransfer(\"localhost\", \"tsuser\", \"secret\").pushFile(a[0], \"locked\"); } }");
		// The java launcher compiles and runs the single source file with the test classpath, so
		// the older class is found, and a[0] is the local file path.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), push.getPath(), local.getPath());
		builder.redirectOutput(new File(temp, "Push.log"));
		assertEquals(1, builder.start().waitFor());
	}
}
