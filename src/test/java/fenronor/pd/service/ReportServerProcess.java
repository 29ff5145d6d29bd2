package fenronor.pd.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.rules.ExternalResource;

/** Runs stubs/ReportServer.java on the app's port as a child process, with a store of its own (a class rule). */
final class ReportServerProcess extends ExternalResource
{
	private File store;
	private Process process;

	@Override
	protected void before() throws Exception
	{
		store = File.createTempFile("reports", ".log");
		// Port 8089 must be the one the app reports to; basedir, where set, makes the stubs/ paths
		// resolve from the project folder.
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ReportServer.java", "8089", "stubs/server.properties", store.getPath())
				.directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder seen = new StringBuilder();
		// Output ends before "listening" only when the process has exited; its collected output,
		// errors included, goes into the exception.
		for (String line; (line = out.readLine()) != null; seen.append(line).append('\n'))
			if (line.contains("listening"))
				return;
		after();
		throw new IOException("ReportServer did not start:\n" + seen);
	}

	List<String> lines() throws IOException
	{
		return Files.readAllLines(store.toPath(), StandardCharsets.UTF_8);
	}

	void clear() throws IOException
	{
		// The store is emptied before each test, so an earlier test's requests cannot satisfy
		// await.
		Files.write(store.toPath(), new byte[0]);
	}

	/** The first stored line holding all the parts, waited for up to 20 s. */
	String await(String... parts) throws Exception
	{
		// Each round rereads the whole store, so any matching line counts, however early it was
		// written.
		for (int i = 0; i < 200; i++, Thread.sleep(100))
			for (String line : lines())
				if (containsAll(line, parts))
					return line;
		throw new AssertionError("no request with " + String.join(", ", parts) + " in:\n" + String.join("\n", lines()));
	}

	private static boolean containsAll(String line, String... parts)
	{
		for (String part : parts)
			if (!line.contains(part))
				return false;
		return true;
	}

	/** Waits for the process to end, so that the port is free for the next one. */
	@Override
	protected void after()
	{
		process.destroy();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		store.delete();
	}
}
