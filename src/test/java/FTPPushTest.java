/*
 * Runs FTPPush end to end in a child JVM against a fake FTP server on port 21 and an HTTP server
 * on port 80 that answers the plugin API, then checks the exit code, the bytes that arrived and
 * the text of status_block.html. Both servers start once and every test shares them, while each
 * test gets new analysis and results folders holding two random files. Settings reach FTPPush as
 * PLUGINCONFIG__ environment variables or, in tests that pass none, through the API's JSON answer.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

public class FTPPushTest {

	private static FakeFtpServer ftpServer;
	private static UnixFakeFileSystem ftpFiles;
	private static HttpServer apiServer;
	/**
	 * Each API test sets this before FTPPush runs, and the handler reads it on every request.
	 */
	private static String apiAnswer;

	@TempDir
	File temp;
	private File analysis, results;

	@BeforeAll
	static void startServers() throws Exception {
		ftpFiles = new UnixFakeFileSystem();
		ftpFiles.add(new DirectoryEntry("/"));
		ftpServer = new FakeFtpServer();
		// Port 21 is the FTP default, which the client uses because the settings give only the
		// host name.
		ftpServer.setServerControlPort(21);
		// The home directory is the root, so the remote path /data resolves to /data on the fake
		// file system.
		ftpServer.addUserAccount(new UserAccount("tsuser", "secret", "/"));
		ftpServer.setFileSystem(ftpFiles);
		ftpServer.start();

		apiServer = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
		apiServer.createContext("/rundb/api/v1/plugin/", exchange -> {
			// Only this exact query string is answered with the JSON, and any other query gets
			// 404.
			boolean known = "format=json&name=FTPPush".equals(exchange.getRequestURI().getQuery());
			byte[] body = known ? apiAnswer.getBytes(StandardCharsets.UTF_8) : new byte[0];
			// A length of -1 tells the server that no body follows.
			exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		apiServer.start();
	}

	@AfterAll
	static void stopServers() {
		ftpServer.stop();
		apiServer.stop(0);
	}

	@BeforeEach
	void makeRun() throws Exception {
		analysis = new File(temp, "analysis");
		results = new File(temp, "results");
		analysis.mkdir();
		results.mkdir();
		Random random = new Random();
		for (String name : new String[] { "sample.fastq", "sample.bam" }) {
			// Random bytes make the byte comparison in assertArrived fail on any change made in
			// transit.
			byte[] content = new byte[100000];
			random.nextBytes(content);
			Files.write(new File(analysis, name).toPath(), content);
		}
	}

	/**
	 * Starts FTPPush in its own JVM with the variables its host sets, and returns its exit code
	 */
	private int runFTPPush(String runName, Map<String, String> settings) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "FTPPush");
		Map<String, String> environment = builder.environment();
		// Inherited PLUGINCONFIG__ variables are dropped, so the child sees only the settings each
		// test passes.
		environment.keySet().removeIf(name -> name.startsWith("PLUGINCONFIG__"));
		environment.put("TSP_FILEPATH_PLUGIN_DIR", results.getPath());
		environment.put("ANALYSIS_DIR", analysis.getPath());
		environment.put("TSP_FILEPATH_FASTQ", analysis.getPath() + "/sample.fastq");
		environment.put("DIRNAME", new File("").getAbsolutePath());
		environment.put("TSP_RUN_NAME", runName);
		environment.putAll(settings);
		builder.redirectErrorStream(true);
		// The child's output, errors included, goes to FTPPush.log in the temporary folder.
		builder.redirectOutput(new File(temp, "FTPPush.log"));
		return builder.start().waitFor();
	}

	private String statusBlock() throws Exception {
		return Files.readString(new File(results, "status_block.html").toPath());
	}

	private void assertArrived(String remoteFile, String localName) throws Exception {
		// A missing remote file leaves entry null, so the next line fails with a null pointer
		// error.
		FileEntry entry = (FileEntry) ftpFiles.getEntry(remoteFile);
		assertArrayEquals(Files.readAllBytes(new File(analysis, localName).toPath()), entry.createInputStream().readAllBytes());
	}

	/**
	 * The remote folder is the default path plus the run name, as the tests check. For example,
	 * /data and run1 give /data/run1.
	 */
	private static Map<String, String> environmentSettings(String userName) {
		return Map.of("PLUGINCONFIG__FTP_SERVER", "localhost", "PLUGINCONFIG__USER_NAME", userName, "PLUGINCONFIG__USER_PASSWORD", "secret",
				"PLUGINCONFIG__DEFAULT_PATH", "/data", "PLUGINCONFIG__FASTQ", "true", "PLUGINCONFIG__BAM", "true");
	}

	@Test
	void pushesRunWithSettingsFromEnvironment() throws Exception {
		assertEquals(0, runFTPPush("run1", environmentSettings("tsuser")));
		assertArrived("/data/run1/sample.fastq", "sample.fastq");
		assertArrived("/data/run1/sample.bam", "sample.bam");
		assertTrue(new File(results, "etc/ok.png").exists());
		// Matches the text Logger.writeBlockHTML writes for 100 percent and the final step
		// message.
		assertTrue(statusBlock().contains("Progress: 100 / 100% Complete<br>Current Step: All transfers complete"));
	}

	@Test
	void stopsOnEmptyUserName() throws Exception {
		assertEquals(1, runFTPPush("run1", environmentSettings("")));
		assertTrue(statusBlock().contains("etc/error.png"));
		assertTrue(statusBlock().contains("Missing FTP credentials"));
	}

	@Test
	void pushesRunWithSettingsFromAPI() throws Exception {
		apiAnswer = "{\"objects\":[{\"name\":\"FTPPush\",\"config\":{\"ftp_server\":\"localhost\",\"user_name\":\"tsuser\",\"user_password\":\"secret\",\"default_path\":\"/data\",\"fastq\":false}}]}";
		// No PLUGINCONFIG__ variables are passed, so the server, user and path for this upload
		// come from apiAnswer.
		assertEquals(0, runFTPPush("run2", Map.of()));
		assertArrived("/data/run2/sample.fastq", "sample.fastq");
		assertNull(ftpFiles.getEntry("/data/run2/sample.bam"));
	}

	@Test
	void stopsWhenAPIHasNoSettings() throws Exception {
		apiAnswer = "{\"objects\":[]}";
		// An empty objects list gives exit code 1 and an error message in the status block.
		assertEquals(1, runFTPPush("run3", Map.of()));
		assertTrue(statusBlock().contains("Error parsing plugin config values"));
	}
}
