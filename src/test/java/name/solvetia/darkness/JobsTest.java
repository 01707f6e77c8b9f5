/*
 * Runs DarkUpdater end to end. The update server script runs as a child process over a temporary
 * folder, write fills server and mc, and the updater's main class runs in a JVM of its own; each
 * test then checks what it printed and the files left in mc. Text-mode answers go in on standard
 * input through update or run. Every server process is kept in servers so stopServers ends it
 * after each test. Only the Swing test calls main inside this JVM, answering its dialogs through
 * press.
 */
package name.solvetia.darkness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs as a user does: the built classes in a process of their own, against the stand-in
 * update server (stubs/UpdateServer.java) serving the folder server, updating the folder mc.
 */
class JobsTest {
  /**
   * The java launcher of the JVM running the tests, so the server script (launched from source)
   * and the updater run on the same runtime.
   */
  static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
  static final String MAIN = "name.solvetia.darkness.DarkUpdater";
  /**
   * JUnit gives each test a fresh folder; server, mc, out.txt and the key store all live under it,
   * so tests share no files.
   */
  @TempDir Path dir;
  /**
   * Only mc is created in folders(); server comes into being when write first creates a file's
   * parent folders under it.
   */
  Path server, mc;
  /**
   * The server process keeps serving after printing its URL, so every one started by serve is
   * recorded here for stopServers to destroy.
   */
  final List<Process> servers = new ArrayList<Process>();
  /**
   * Extra variables merged into each child's inherited environment; only the default-folder test
   * sets one (APPDATA), and the map is new for every test instance.
   */
  final Map<String, String> environment = new HashMap<String, String>();

  @BeforeEach
  void folders() throws IOException {
    server = dir.resolve("server");
    mc = Files.createDirectories(dir.resolve("mc"));
  }

  @AfterEach
  void stopServers() {
    for(Process process : servers) process.destroy();
  }

  /** Writes each file of pathsAndContents (a path, then its content) under root. */
  static void write(Path root, String... pathsAndContents) throws IOException {
    // Arguments come in pairs, e.g. write(mc, "mods/a.jar", "old a") writes one file; an odd count
    // fails on the last path.
    for(int i = 0; i < pathsAndContents.length; i += 2) {
      Path file = root.resolve(pathsAndContents[i]);
      // This also creates root itself on first use, which is how the server folder comes to exist.
      Files.createDirectories(file.getParent());
      Files.writeString(file, pathsAndContents[i+1]);
    }
  }

  /** Starts the stand-in server over the folder server; returns the base URL it prints. */
  String serve(String... options) throws IOException {
    // Port "0" makes the server pick a free port, so runs never clash on a fixed one; a key store
    // path and its password as options switch it to HTTPS.
    List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "stubs/UpdateServer.java", server.toString(), "0"));
    command.addAll(Arrays.asList(options));
    // Server errors go to the test's own error stream, so stack traces from its handler show up;
    // standard output is kept to read the URL.
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    servers.add(process);
    // Blocks until the server has bound its port and printed its base URL, so callers can connect
    // right after this returns.
    return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
  }

  /** Runs java on the built classes with args, input on its standard input; returns what it printed. */
  String run(int exit, String input, String... args) throws Exception {
    // The classes are taken from target/classes relative to the working folder, so they must be
    // built first; args may start with -D options placed before the main class name.
    List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes"));
    command.addAll(Arrays.asList(args));
    // Output goes to a file rather than a pipe, so the child never stalls on a full pipe while the
    // test waits; each run overwrites the file.
    File out = dir.resolve("out.txt").toFile();
    // Errors are merged into the same file, so traces such as "ERROR\njava..." appear in the
    // returned text in order with normal output.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
    builder.environment().putAll(environment);
    Process process = builder.start();
    process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing standard input after the answers means a read past them sees end of input instead of
    // waiting; with input "" the first read already does.
    process.getOutputStream().close();
    // A hung child becomes a failure naming its command after 60 seconds.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running: " + command);
    String printed = Files.readString(out.toPath());
    // The printed text is the failure message, so a wrong exit status shows what the child said.
    assertEquals(exit, process.exitValue(), printed);
    return printed;
  }

  /** Updates mc from base in text mode, answering with input. */
  String update(String base, String input, String... options) throws Exception {
    // --tui keeps the updater in text mode so answers come from standard input; options go after
    // --mc, e.g. "--info", "pack.txt" to read a pack file by another name. Every call expects exit
    // status 0.
    List<String> args = new ArrayList<String>(Arrays.asList(MAIN, "--tui", "--base", base, "--mc", mc.toString()));
    args.addAll(Arrays.asList(options));
    return run(0, input, args.toArray(new String[0]));
  }

  @Test
  void commandLineRefusesBadOptionsWithTheUsage() throws Exception {
    // Asking for help exits with status 1, the same as a bad option.
    assertTrue(run(1, "", MAIN, "--help").startsWith("Usage: java -jar (this jar) [options]"));
    assertTrue(run(1, "", MAIN, "-?").contains("--mc <path>: Path to Minecraft directory"));
    String unknown = run(1, "", MAIN, "--tui", "--bogus");
    assertTrue(unknown.startsWith("Unknown command line option\nUsage:"), unknown);
    String noValue = run(1, "", MAIN, "--mc");
    assertTrue(noValue.startsWith("--mc needs an argument\nUsage:"), noValue);
    // A malformed --base prints that one line and no usage.
    assertEquals("Malformed URL passed to --base\n", run(1, "", MAIN, "--base", "nope"));
  }

  @Test
  void updateDownloadsVerifiedFilesAndASecondRunDownloadsNothing() throws Exception {
    // The pack file has a comment, a backslash continuation across a comment line, and two
    // examine-dir folders; mc's a.jar differs from the server's, while b.jar and lib/c.jar are
    // missing.
    write(server, "pack.txt", "# a comment\nversion 1\nexamine-dir /mods /shaders\n"
          + "package required file=/mods/a.jar \\\n# between\n file=/mods/b.jar file=/mods/lib/c.jar\n",
          "mods/a.jar", "new a", "mods/b.jar", "b", "mods/lib/c.jar", "c");
    write(mc, "mods/a.jar", "old a");
    String base = serve();
    String first = update(base, "", "--info", "pack.txt");
    assertTrue(first.contains("Downloading: mods/a.jar\nDownloading: mods/b.jar\n"), first);
    assertTrue(first.endsWith("Your Minecraft Darkness installation is now up-to-date.\n"), first);
    assertEquals("new a", Files.readString(mc.resolve("mods/a.jar")));
    assertEquals("b", Files.readString(mc.resolve("mods/b.jar")));
    assertEquals("c", Files.readString(mc.resolve("mods/lib/c.jar")));
    // No package file lies under shaders, so its presence comes from the examine-dir line alone.
    assertTrue(Files.isDirectory(mc.resolve("shaders")));
    String second = update(base, "", "--info", "pack.txt");
    // The files now match the server, so the second run must download nothing under mods.
    assertFalse(second.contains("Downloading: mods/"), second);
  }

  /** Waits for a showing window with a button labelled text, and clicks it. */
  static void press(String text) throws Exception {
    // 600 tries 100 ms apart give the dialog about a minute to appear.
    for(int tries = 0; tries < 600; ++tries) {
      for(Window window : Window.getWindows()) {
        AbstractButton button;
        // show() marks a window showing and queues its shown event under the tree lock, and a
        // JOptionPane clears its answer on that event: the click must be queued after it.
        synchronized(window.getTreeLock()) {
          // Only showing windows are searched, since hidden or disposed dialogs from earlier
          // prompts stay in getWindows and may carry the same button text.
          button = window.isShowing() ? find(window, text) : null;
        }
        if(button != null) {
          // invokeAndWait returns only after the click has run on the event thread, so the next
          // press starts searching after this dialog has acted on it.
          SwingUtilities.invokeAndWait(button::doClick);
          return;
        }
      }
      Thread.sleep(100);
    }
    fail("no button " + text);
  }

  /**
   * Depth-first walk of the component tree; returns the first button whose text equals text
   * exactly, or null when none does.
   */
  static AbstractButton find(Container container, String text) {
    for(Component component : container.getComponents()) {
      if(component instanceof AbstractButton && text.equals(((AbstractButton)component).getText()))
        return (AbstractButton)component;
      if(component instanceof Container) {
        AbstractButton button = find((Container)component, text);
        if(button != null) return button;
      }
    }
    return null;
  }

  /** The one update run inside this JVM: the Swing window needs the test's clicks. */
  @Test
  void updateRunsInTheSwingWindow() throws Exception {
    // config_gate one with an existing config folder makes the updater ask before clearing that
    // folder.
    write(server, "info.txt", "version 2\nconfig_gate one\nexamine-dir /mods\npackage required file=/mods/a.jar\n",
          "mods/a.jar", "a");
    write(mc, "config/old.cfg", "");
    String[] args = {"--gui", "--base", serve(), "--mc", mc.toString()};
    // main runs off the test thread so press can click while the updater waits on its dialogs.
    Thread updater = new Thread(() -> DarkUpdater.main(args));
    updater.start();
    // The Look and Feel's own labels are used so the search matches whatever text the buttons
    // show; Yes answers the first dialog, then OK the next.
    press(UIManager.getString("OptionPane.yesButtonText"));
    press(UIManager.getString("OptionPane.okButtonText"));
    // join only waits up to a minute; the isAlive check below turns a hang into a failure.
    updater.join(60000);
    assertFalse(updater.isAlive());
    assertEquals("a", Files.readString(mc.resolve("mods/a.jar")));
    assertFalse(Files.exists(mc.resolve("config")));
    assertEquals("one", Files.readString(mc.resolve(".darkness-config-gate")));
    // The updater's dialog must still be listed but no longer displayable, i.e. disposed rather
    // than left open.
    assertTrue(Arrays.stream(Window.getWindows()).anyMatch(window -> window instanceof JDialog
      && ((JDialog)window).getTitle().equals("Minecraft Darkness Updater") && !window.isDisplayable()));
  }

  @Test
  void configGateAsksToClearConfigAndRecordsTheGate() throws Exception {
    // No folders or packages: only the gate is under test.
    write(server, "info.txt", "version 2\nconfig_gate one\n");
    write(mc, "config/old.cfg", "old");
    Path gate = mc.resolve(".darkness-config-gate");
    String base = serve();
    // "q" cancels: nothing is reported up to date and no gate file is written, so the next run
    // asks again.
    String cancelled = update(base, "q\n");
    assertTrue(cancelled.contains("first time running the Darkness updater"), cancelled);
    assertFalse(cancelled.contains("up-to-date"), cancelled);
    assertFalse(Files.exists(gate));
    // "n" keeps the config folder yet still records the gate.
    update(base, "n\n");
    assertEquals("old", Files.readString(mc.resolve("config/old.cfg")));
    assertEquals("one", Files.readString(gate));
    // The recorded gate equals the server's, so no confirmation is asked.
    assertFalse(update(base, "").contains("CONFIRMATION NEEDED"));
    // A new gate value makes the updater ask again; "y" then clears config and records "two".
    write(server, "info.txt", "version 2\nconfig_gate two\n");
    assertTrue(update(base, "y\n").contains("Marlo has marked a \"config gate\""));
    assertFalse(Files.exists(mc.resolve("config")));
    assertEquals("two", Files.readString(gate));
  }

  @Test
  void obsoleteFilesAreListedThenDeletedAfterTheDownloads() throws Exception {
    // delete-always names one file, while the prefix pattern in delete-unmatched catches
    // legacy-1.jar.
    write(server, "info.txt", "version 2\nexamine-dir /mods\ndelete-always /mods/old.jar\n"
          + "delete-unmatched /mods/legacy*\npackage required file=/mods/new.jar\n", "mods/new.jar", "new");
    write(mc, "mods/old.jar", "", "mods/legacy-1.jar", "");
    String base = serve();
    // Declining leaves both old files and downloads nothing, so the list is shown before any
    // download.
    String cancelled = update(base, "n\n");
    assertTrue(cancelled.contains("will be deleted:\n\nmods/old.jar\nmods/legacy-1.jar\n"), cancelled);
    assertFalse(Files.exists(mc.resolve("mods/new.jar")));
    assertTrue(Files.exists(mc.resolve("mods/old.jar")) && Files.exists(mc.resolve("mods/legacy-1.jar")));
    update(base, "y\n");
    assertEquals("new", Files.readString(mc.resolve("mods/new.jar")));
    assertFalse(Files.exists(mc.resolve("mods/old.jar")) || Files.exists(mc.resolve("mods/legacy-1.jar")));
  }

  @Test
  void unexplainedFilesAreListedUnlessIgnored() throws Exception {
    write(server, "info.txt", "version 2\nexamine-dir /mods\npackage required file=/mods/a.jar\n"
          + "ignore-unmatched /*.txt\nwarn-unmatched /mods/*\n", "mods/a.jar", "a");
    write(mc, "mods/a.jar", "a", "mods/stray.jar", "", "mods/notes.txt", "");
    String base = serve();
    // "q" cancels at the warning, while "y" carries on and leaves stray.jar in place.
    String cancelled = update(base, "q\n");
    assertTrue(cancelled.contains("with Darkness:\n\nmods/stray.jar\n\nIf you did not"), cancelled);
    assertFalse(cancelled.contains("up-to-date"), cancelled);
    assertTrue(update(base, "y\n").contains("up-to-date"));
    assertTrue(Files.exists(mc.resolve("mods/stray.jar")));
  }

  @Test
  void optionalPackagesFollowTheirTriggersAndOneoffsOnlyUpdate() throws Exception {
    // Packages: optional enabled by a minimap file, disable enabled by a .litemod file, required
    // disabled by optifine.jar, enable with no trigger; oneoff names one file present in mc and
    // one absent.
    write(server, "info.txt", "version 2\nexamine-dir /mods /config\n"
          + "package optional enable-if=/mods/minimap* file=/mods/map-addon.jar\n"
          + "package disable enable-if=/*.litemod file=/mods/lite-addon.jar\n"
          + "package required disable-if=/mods/optifine.jar file=/mods/shaders.jar\n"
          + "package enable file=/mods/base.jar\n"
          + "oneoff /config/present.cfg /config/absent.cfg\n",
          "mods/map-addon.jar", "m", "mods/lite-addon.jar", "l", "mods/shaders.jar", "s",
          "mods/base.jar", "b", "config/present.cfg", "new", "config/absent.cfg", "new");
    write(mc, "mods/minimap-1.2.jar", "", "mods/x.litemod", "", "mods/optifine.jar", "", "config/present.cfg", "old");
    update(serve(), "");
    for(String file : new String[]{"mods/map-addon.jar", "mods/lite-addon.jar", "mods/base.jar"}) {
      assertTrue(Files.exists(mc.resolve(file)), file);
    }
    // optifine.jar is present, so its disable-if overrides required.
    assertFalse(Files.exists(mc.resolve("mods/shaders.jar")));
    assertEquals("new", Files.readString(mc.resolve("config/present.cfg")));
    // oneoff only replaces files already present; absent.cfg is not created.
    assertFalse(Files.exists(mc.resolve("config/absent.cfg")));
  }

  @Test
  void refusalsStopTheRunWithTheError() throws Exception {
    // ancient.jar is what the upgrade-if-matched case matches.
    write(mc, "mods/ancient.jar", "");
    String base = serve();
    // Each pair is the info.txt content and the expected RuntimeException message: a version above
    // what the updater accepts, no version line, a matched upgrade pattern, and a path without a
    // leading slash.
    String[][] cases = {
      {"version 3\n", "This updater is too old."},
      {"examine-dir /mods\n", "info.txt didn't have a 'version' command"},
      {"version 2\nexamine-dir /mods\nupgrade-if-matched /mods/ancient*\n", "You need to get a new updater from Marlo."},
      {"version 2\nexamine-dir mods\n", "Path in info.txt did not begin with /"}};
    for(String[] refusal : cases) {
      write(server, "info.txt", refusal[0]);
      // update still expects exit status 0, so these refusals end the run normally apart from the
      // printed error.
      String out = update(base, "");
      assertTrue(out.contains("ERROR\njava.lang.RuntimeException: " + refusal[1]), out);
    }
  }

  @Test
  void largeFilesAreComparedBySize() throws Exception {
    write(server, "info.txt", "version 2\nexamine-dir /mods\npackage required file=/mods/big.bin\n");
    for(Path root : new Path[]{server, mc}) {
      Files.createDirectories(root.resolve("mods"));
      try(RandomAccessFile file = new RandomAccessFile(root.resolve("mods/big.bin").toFile(), "rw")) {
        // Both sides get a file of 100000001 bytes, just over 100 million; the length alone is
        // set, so the two sizes are equal.
        file.setLength(100000001L);
      }
    }
    String out = update(serve(), "");
    // "Getting sizes..." marks the size comparison; equal sizes mean no download.
    assertTrue(out.contains("Getting sizes...") && out.contains("up-to-date"), out);
    assertFalse(out.contains("Downloading: mods/big.bin"), out);
  }

  @Test
  void withoutMcTheDefaultFolderIsUsed() throws Exception {
    write(server, "info.txt", "version 2\nexamine-dir /mods\n");
    String base = serve();
    Path home = dir.resolve("home");
    // No --mc, so the default folder is used; user.home and os.name are set on the child, and
    // examine-dir /mods makes mods appear under the chosen folder.
    run(0, "", "-Duser.home=" + home, "-Dos.name=Linux", MAIN, "--tui", "--base", base);
    assertTrue(Files.isDirectory(home.resolve(".minecraft/mods")));
    // Lower-case names: the updater lower-cases os.name, the JDK's own checks then keep to Linux.
    run(0, "", "-Duser.home=" + home, "-Dos.name=mac os x", MAIN, "--tui", "--base", base);
    assertTrue(Files.isDirectory(home.resolve("Library/Application Support/minecraft/mods")));
    // On Windows the folder comes from the APPDATA variable, not from user.home.
    environment.put("APPDATA", dir.resolve("appdata").toString());
    run(0, "", "-Dos.name=windows 10", MAIN, "--tui", "--base", base);
    assertTrue(Files.isDirectory(dir.resolve("appdata/.minecraft/mods")));
  }

  @Test
  void serverErrorsStopTheRunWithAnError() throws Exception {
    // Binding then closing a loopback socket yields a port nothing listens on, so the connection
    // is refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    String unreachable = update("http://localhost:" + closed.getLocalPort() + "/", "");
    assertTrue(unreachable.contains("ERROR\njava.net.ConnectException"), unreachable);
    write(server, "info.txt", "version 2\nexamine-dir /mods\ndelete-always /mods/old.jar\n"
          + "package required file=/mods/gone.jar\n");
    write(mc, "mods/old.jar", "");
    String base = serve();
    // missing.txt is absent from the server, so the 404 for it surfaces as FileNotFoundException.
    String noInfo = update(base, "", "--info", "missing.txt");
    assertTrue(noInfo.contains("ERROR\njava.io.FileNotFoundException"), noInfo);
    // gone.jar is listed but not served; "y" approves the deletion, yet the 404 stops the run
    // before old.jar is deleted, since deletions follow the downloads.
    String notFound = update(base, "y\n");
    assertTrue(notFound.contains("ERROR\njava.lang.RuntimeException: Unexpected 404 response"), notFound);
    assertTrue(Files.exists(mc.resolve("mods/old.jar")));
  }

  @Test
  void updateWorksOverHttpsAfterTheSslSetup() throws Exception {
    write(server, "info.txt", "version 2\nexamine-dir /mods\npackage required file=/mods/a.jar\n", "mods/a.jar", "a");
    String keyStore = dir.resolve("localhost.p12").toString();
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
      "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
      "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    String base = serve(keyStore, "secret");
    assertTrue(base.startsWith("https://localhost:"), base);
    // The child trusts the server's certificate through the javax.net.ssl.trustStore settings,
    // which ExpensiveSSLSetup leaves in effect.
    String out = run(0, "", "-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=secret",
                     MAIN, "--tui", "--base", base, "--mc", mc.toString());
    assertTrue(out.contains("up-to-date"), out);
    assertFalse(out.contains("Unable to perform the expensive SSL setup"), out);
    assertEquals("a", Files.readString(mc.resolve("mods/a.jar")));
  }
}
