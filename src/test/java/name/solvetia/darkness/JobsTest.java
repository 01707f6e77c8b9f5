package name.solvetia.darkness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the jobs as a user does: the built classes in a process of their own. */
class JobsTest {
  static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  static final String MAIN = "name.solvetia.darkness.DarkUpdater";
  @TempDir Path dir;

  /** Runs java on the built classes with args, input on its standard input; returns what it printed. */
  String run(int exit, String input, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes"));
    command.addAll(Arrays.asList(args));
    File out = dir.resolve("out.txt").toFile();
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().close();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running: " + command);
    String printed = Files.readString(out.toPath());
    assertEquals(exit, process.exitValue(), printed);
    return printed;
  }

  @Test
  void commandLineRefusesBadOptionsWithTheUsage() throws Exception {
    assertTrue(run(1, "", MAIN, "--help").startsWith("Usage: java -jar (this jar) [options]"));
    assertTrue(run(1, "", MAIN, "-?").contains("--mc <path>: Path to Minecraft directory"));
    String unknown = run(1, "", MAIN, "--tui", "--bogus");
    assertTrue(unknown.startsWith("Unknown command line option\nUsage:"), unknown);
    String noValue = run(1, "", MAIN, "--mc");
    assertTrue(noValue.startsWith("--mc needs an argument\nUsage:"), noValue);
    assertEquals("Malformed URL passed to --base\n", run(1, "", MAIN, "--base", "nope"));
  }
}
