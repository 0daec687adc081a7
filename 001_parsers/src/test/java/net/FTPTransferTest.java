package net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
		ftpServer = new FakeFtpServer();
		ftpServer.setServerControlPort(21);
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
		assertFalse(new FTPTransfer("localhost", "tsuser", "wrong").pushFile(local.getPath(), "data", temp.getPath(), 2, "Uploading"));
	}

	@Test
	void olderTransferCreatesNestedFolder() throws Exception {
		File local = new File(temp, "sample.fastq");
		Files.writeString(local.toPath(), "@read\nACGT\n+\nIIII\n");
		new matt.net.FTPTransfer("localhost", "tsuser", "secret").pushFile(local.getPath(), "/data/run1");
		FileEntry entry = (FileEntry) ftpFiles.getEntry("/home/data/run1/sample.fastq");
		assertArrayEquals(Files.readAllBytes(local.toPath()), entry.createInputStream().readAllBytes());
	}
}
