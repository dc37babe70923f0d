/*
 * End-to-end tests of the Upgrade program: each test seeds the temporary folder, starts a local
 * HTTP server whose handler decides what the download returns, then launches Upgrade as a child
 * process pointed at that server through the upgrade.url property. A reader thread feeds the
 * child's output lines into a queue that tests wait on, while the robot clicks and drags at pixel
 * offsets from where the window is expected. tearDown releases any held download, kills the
 * process and stops the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Each test runs Upgrade as its own process (it ends with System.exit) in a temporary folder,
// against an HTTP server of its own, and works its window with java.awt.Robot on the same display.
public class UpgradeTest {

	static final String RELEASE = "ArmaDesignStudio_alt.exe";
	static final String DOWNLOAD = "ArmaDesignStudio_alt_download.exe";
	/**
	 * Content of the pre-existing release, compared byte for byte afterwards to prove it was kept
	 * or backed up.
	 */
	static final byte[] OLD = "#!/bin/sh\necho old release\n".getBytes();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	HttpServer server;
	Process process;
	final BlockingQueue<String> output = new LinkedBlockingQueue<>();
	/**
	 * Counted down only in tearDown, so a request given to holding stays open for the whole test.
	 */
	final CountDownLatch hold = new CountDownLatch(1);
	Robot robot;

	// Holds the download open until the test ends.
	final HttpHandler holding = exchange -> {
		try {
			hold.await();
		} catch (InterruptedException e) {
		}
		exchange.close();
	};

	@After
	public void tearDown() {
		// Releases any handler blocked on hold before the process and server are shut down.
		hold.countDown();
		if (process != null) {
			process.destroyForcibly();
		}
		if (server != null) {
			server.stop(0);
		}
	}

	void start(HttpHandler handler) throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/release.exe";
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The classpath is made absolute because the child's working directory is the temporary
		// folder, where a relative path would not resolve.
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(),
				"-Dupgrade.url=" + url, "Upgrade");
		pb.directory(dir.getRoot());
		// Merging stderr lets one reader see every line and keeps an unread error pipe from
		// filling.
		pb.redirectErrorStream(true);
		process = pb.start();
		robot = new Robot();
		// The thread ends at end of stream, when the child exits.
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("[upgrade] " + line);
					output.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	HttpHandler serve(int status, byte[] body) {
		return exchange -> {
			// A length of -1 tells HttpExchange there is no body, so a 404 with an empty array
			// sends headers only.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
	}

	void awaitOutput(String text) throws Exception {
		// The 30-second limit applies per line, and lines without the text are consumed and
		// dropped.
		for (String line; (line = output.poll(30, TimeUnit.SECONDS)) != null;) {
			if (line.contains(text)) {
				return;
			}
		}
		throw new AssertionError("no output line with: " + text);
	}

	// Where Upgrade places its window: centred on the maximum window bounds.
	Point window() {
		Rectangle max = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The window is 602 by 275; with maximum bounds of 1920 by 1040 this gives (659, 383).
		return new Point(max.width / 2 - 602 / 2, max.height / 2 - 275 / 2);
	}

	// Waits until the window's white background is painted at its blank spot (300, 180).
	void awaitWindowAt(Point p) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!Color.WHITE.equals(robot.getPixelColor(p.x + 300, p.y + 180))) {
			assertTrue("window not shown at " + p, System.currentTimeMillis() < deadline);
			assertTrue("process ended before its window showed", process.isAlive());
			robot.delay(50);
		}
	}

	void clickQuit(Point p) {
		// The Quit button sits at offset (500, 230) inside the window.
		robot.mouseMove(p.x + 500, p.y + 230);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	// Presses Enter over the window until the error message is dismissed and the process ends.
	void dismissError() throws Exception {
		Point p = window();
		// Points at the window's centre, half of 602 and 275.
		robot.mouseMove(p.x + 301, p.y + 137);
		// At most 60 presses with up to 500 ms of waiting each, about 30 seconds in all.
		for (int i = 0; i < 60 && process.isAlive(); i++) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			process.waitFor(500, TimeUnit.MILLISECONDS);
		}
		assertFalse("process still runs after the error message", process.isAlive());
	}

	File file(String name) {
		return new File(dir.getRoot(), name);
	}

	@Test
	public void updateBacksUpInstallsAndStartsTheNewRelease() throws Exception {
		byte[] release = Files.readAllBytes(Paths.get("stubs/update-server/release.exe"));
		Files.write(file(RELEASE).toPath(), OLD);
		Files.write(file(DOWNLOAD).toPath(), OLD);
		file(DOWNLOAD).setExecutable(true);
		start(serve(200, release));

		// The process must exit on its own with status 0.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertArrayEquals(OLD, Files.readAllBytes(file("ArmaDesignStudio_alt_" + today + ".exe").toPath()));
		assertArrayEquals(release, Files.readAllBytes(file(RELEASE).toPath()));
		long deadline = System.currentTimeMillis() + 30000;
		// The appearance of started.txt in the folder is taken as proof the new release ran.
		while (!file("started.txt").exists()) {
			assertTrue("the new release was not started", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	@Test
	public void failedDownloadAndFailedBackupShowAnErrorAndStop() throws Exception {
		Files.write(file(RELEASE).toPath(), OLD);
		start(serve(404, new byte[0]));
		awaitOutput("Error: ");
		dismissError();
		assertArrayEquals(OLD, Files.readAllBytes(file(RELEASE).toPath()));
		// Only the release file is left, so no download or backup was kept.
		assertEquals(1, dir.getRoot().list().length);
		// The first server is stopped here because the next start replaces the field and tearDown
		// stops only the last one.
		server.stop(0);

		// Without a release file to back up, the update must stop even though the download
		// succeeds.
		Files.delete(file(RELEASE).toPath());
		start(serve(200, OLD));
		awaitOutput("No current EXE found to back up");
		dismissError();
		assertFalse("installed without a backup", file(RELEASE).exists());
		assertEquals(1, dir.getRoot().list().length);
	}

	@Test
	public void quitEndsTheUpdateWhileItDownloads() throws Exception {
		Files.write(file(RELEASE).toPath(), OLD);
		start(holding);
		// Waits until the download has begun before clicking Quit.
		awaitOutput("fileName: ");
		awaitWindowAt(window());
		clickQuit(window());
		assertTrue("Quit did not end the process", process.waitFor(30, TimeUnit.SECONDS));
		assertArrayEquals(OLD, Files.readAllBytes(file(RELEASE).toPath()));
	}

	@Test
	public void windowCanBeDragged() throws Exception {
		start(holding);
		Point from = window();
		awaitWindowAt(from);
		// Ten moves of (30, 25) with the button held take the pointer 300 left and 250 up from the
		// blank spot.
		Point to = new Point(from.x - 300, from.y - 250);
		robot.mouseMove(from.x + 300, from.y + 180);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(from.x + 300 - 30 * i, from.y + 180 - 25 * i);
			robot.delay(20);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The window is found at the new place only if it followed the drag.
		awaitWindowAt(to);
		clickQuit(to);
		assertTrue("Quit at the moved window did not end the process", process.waitFor(30, TimeUnit.SECONDS));
	}
}
