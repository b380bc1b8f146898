/*
 * Calls two agent features directly rather than through the filter. The extension loader is tested
 * with a jar compiled during the test, and the directory monitor is watched through captured
 * standard output. Both tests work inside the temporary home set up by WafTestSupport.
 */
package com.ellerel.lingxe.common;

import static org.junit.Assert.assertEquals;

import com.ellerel.lingxe.WafTestSupport;
import com.ellerel.lingxe.extension.Extension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The library calls that nothing in the filter makes: Extension.ext and DirMonitor.
 */
public class LibraryTest extends WafTestSupport {

	@Test
	public void extensionJarMethodRunsWithTheArgument() throws Exception {
		File src = home.newFolder("src");
		// The compiled class records its argument in a system property, since the test has no
		// handle on the instance the loader creates.
		FileUtils.writeStringToFile(new File(src, "Hello.java"), "public class Hello { void greet(String s) { System.setProperty(\"iswaf.test.greet\", s); } }", "UTF-8");
		// getSystemJavaCompiler returns null on a runtime without javac, so this test needs a JDK.
		// A result of 0 means compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new File(src, "Hello.java").getPath()));
		File jar = new File(home.getRoot(), "hello.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("Hello.class"));
			out.write(Files.readAllBytes(new File(src, "Hello.class").toPath()));
		}
		// ext lists hello, and the hello.-prefixed keys name its jar, class and method.
		FileUtils.writeStringToFile(new File(SysConfig.getIsWafExtDirectory(), "extension.properties"),
				"ext=hello\nhello.jarfile=" + jar.getPath() + "\nhello.classpath=Hello\nhello.method=greet\n", "UTF-8");
		new Extension().ext();
		// Checks the exact string the loader passed to greet.
		assertEquals("hello[.]", System.getProperty("iswaf.test.greet"));
	}

	@Test
	public void extensionsWithoutAListRunNothing() throws Exception {
		// The properties file is empty, so there is no ext list; the test passes as long as ext()
		// returns without throwing.
		FileUtils.writeStringToFile(new File(SysConfig.getIsWafExtDirectory(), "extension.properties"), "", "UTF-8");
		new Extension().ext();
	}

	@Test
	public void dirMonitorReportsAddedAndChangedFiles() throws Exception {
		File dir = home.newFolder("watched");
		File changed = new File(dir, "sub/a.txt");
		FileUtils.writeStringToFile(changed, "a", "UTF-8");
		File added = new File(dir, "sub/b.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is redirected because the monitor reports by printing. Autoflush and
		// UTF-8 make the captured text readable as it arrives.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		Thread monitor = new Thread(new DirMonitor(dir.getPath(), 1));
		try {
			monitor.start();
			// Waits for the separator line before changing any file, so the changes happen after
			// the monitor has printed it.
			waitFor(out, "========================");
			FileUtils.writeStringToFile(added, "b", "UTF-8");
			// Moving the timestamp ten seconds ahead makes the change visible even when the write
			// and the check fall within the file system's timestamp resolution.
			changed.setLastModified(changed.lastModified() + 10000);
			waitFor(out, "新增的文件：" + added.getPath());
			waitFor(out, "修改的文件：" + changed.getPath());
		} finally {
			// Interrupts the monitor thread and restores stdout in finally, even when a wait
			// fails.
			monitor.interrupt();
			System.setOut(stdout);
		}
	}

	private void waitFor(ByteArrayOutputStream out, String text) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds, before giving up.
		for (int i = 0; i < 50 && !out.toString("UTF-8").contains(text); i++) {
			Thread.sleep(100);
		}
		// On failure the assertion shows the whole captured output instead of a bare false.
		assertEquals(text, out.toString("UTF-8").contains(text) ? text : out.toString("UTF-8"));
	}
}
