package eu.ixvetix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Runs the local RTMP server (nginx with the rtmp module, stubs/rtmp/nginx.conf) on 127.0.0.1:1935,
 * recording what is published to a folder of its own.
 */
public final class RtmpServer implements AutoCloseable {

	/** The address to publish a stream of the given name to. */
	public static String url(String name) {
		return "rtmp://127.0.0.1:1935/live/" + name;
	}

	private final Path dir;
	private final Process process;

	public RtmpServer() throws IOException, InterruptedException {
		dir = Files.createTempDirectory("rtmp");
		Files.createDirectories(dir.resolve("record"));
		// nginx's worker runs as nobody and writes the recordings
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
		Files.setPosixFilePermissions(dir.resolve("record"), PosixFilePermissions.fromString("rwxrwxrwx"));
		String config = new String(Files.readAllBytes(Paths.get("stubs/rtmp/nginx.conf")), StandardCharsets.UTF_8);
		Path conf = dir.resolve("nginx.conf");
		Files.write(conf, config.replace("DIR", dir.toString()).getBytes(StandardCharsets.UTF_8));
		process = new ProcessBuilder("nginx", "-p", dir.toString(), "-c", conf.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("nginx.out").toFile()).start();
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 1935)) {
				return;
			} catch (IOException e) {
				if (i > 100 || !process.isAlive()) {
					throw new IOException("the RTMP server did not start: " + new String(
							Files.readAllBytes(dir.resolve("nginx.out")), StandardCharsets.UTF_8), e);
				}
				Thread.sleep(50);
			}
		}
	}

	/** The FLV file the server records for a stream name. */
	public File recording(String name) {
		return dir.resolve("record").resolve(name + ".flv").toFile();
	}

	/** The server's log of publish commands: command, application, stream name and arguments. */
	public String accessLog() throws IOException {
		Path log = dir.resolve("access.log");
		return log.toFile().exists() ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	/** Stops the server and deletes its folder. */
	@Override
	public void close() throws IOException, InterruptedException {
		process.destroy();
		process.waitFor();
		try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
			files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
