/*
 * Brings a local game directory in line with a remote manifest. It parses options, picks a text or
 * Swing UI, downloads and parses the info file from baseURL, and scans the examined directories
 * into relevantFiles. A fixed series of passes in main then takes scanned paths out of that list
 * and into filesToDelete or filesToWarn, or drops them, and puts the files of installed packages
 * into filesToDownload. Once the user accepts the warnings and deletions, server-supplied SHA-256
 * digests or sizes decide which files are already current. The rest are downloaded and rechecked
 * up to MAX_DOWNLOAD_ATTEMPTS times, then obsolete files are deleted. All state is static, so each
 * step runs once, in main's order.
 */
package name.solvetia.darkness;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class DarkUpdater {
  /**
   * Every download path, the info file and both CGI endpoints are resolved against this with new
   * URL(baseURL, path). That means they are relative to its last slash, so a base without a
   * trailing / loses its final segment. --base replaces it.
   */
  static URL baseURL;
  static {
    try {
      baseURL = new URL("https://updates.example/");
    }
    catch(MalformedURLException e) {
      // Thrown from a static initializer, this makes loading of the class itself fail.
      throw new RuntimeException("Hardcoded URL is malformed. Uh oh.");
    }
  }
  /**
   * Resolved relative to baseURL; --info replaces it.
   */
  static String infoPath = "info.txt";
  /**
   * Assigned only by initUI, and nearly every later step calls it, so initUI must run before
   * anything that reports progress.
   */
  static UpdaterUI ui;
  static enum UIChoice {
    NO_PREFERENCE, GUI, TUI,
  };
  static UIChoice uiChoice = UIChoice.NO_PREFERENCE;
  /**
   * Null means findMinecraft picks a platform default; a --mc value set earlier is kept unchanged
   * by findMinecraft.
   */
  static File minecraftDir = null;
  /**
   * Upper bound, in bytes, on the server-reported length that downloadToBytes accepts, since that
   * method buffers the whole body in memory.
   */
  static final long MAX_RESOURCE_SIZE = 100000000L;
  /**
   * Local files longer than this many bytes are checked by size through sizes.cgi instead of by
   * SHA-256 digest. A missing file has length 0, so it always goes through the digest path.
   */
  static final long MAX_CHECKSUMMED_SIZE = 100000000L;
  /**
   * Number of one-second buckets averaged to get the displayed transfer rate.
   */
  static final int SECONDS_OF_TRANSFER_SPEED_HYSTERESIS = 5;
  /**
   * The progress string is refreshed at most this many times per second, about every 33 ms.
   */
  static final int BLIT_PERIODS_PER_SECOND = 30;
  /**
   * Accepted values for the info file's version directive; any other value aborts the run.
   */
  static final TreeSet<String> SUPPORTED_INFO_TXT_VERSIONS =
    new TreeSet<String>(Arrays.asList(new String[]{"1", "2"}));
  static String infoVersion;
  /**
   * Number of download-and-recheck rounds getFiles runs after its first check.
   */
  static final int MAX_DOWNLOAD_ATTEMPTS = 5;
  /**
   * Matches "/.." anywhere in a path, so validatePath rejects "/a/../b" and also a name such as
   * "/a/..b".
   */
  static final Pattern evilPathPattern = Pattern.compile("/\\.\\.");
  /**
   * Shared by performTransfer and checkChecksums; every caller runs in sequence on main's thread.
   */
  static byte[] ioBuffer = new byte[16384];
  /**
   * Splits directive lines on runs of spaces and tabs; a line with leading blanks yields an empty
   * first token.
   */
  static final Pattern whitespacePattern = Pattern.compile("[ \t]+");
  /**
   * Directories, relative to minecraftDir and without a leading slash, whose files are scanned
   * into relevantFiles.
   */
  static ArrayList<String> examine_dir = new ArrayList<String>();
  /**
   * Patterns for fileMatches; any scanned match aborts the run in processUpgradeIfMatched.
   */
  static ArrayList<String> upgrade_if_matched = new ArrayList<String>();
  /**
   * Exact paths; sorted after parsing because processDeleteAlways merges this list with
   * relevantFiles.
   */
  static ArrayList<String> delete_always = new ArrayList<String>();
  /**
   * Patterns; a file left unclaimed by packages and delete-always that matches one is queued for
   * deletion.
   */
  static ArrayList<String> delete_unmatched = new ArrayList<String>();
  /**
   * Patterns; matching leftovers are dropped silently so the warn pass never sees them.
   */
  static ArrayList<String> ignore_unmatched = new ArrayList<String>();
  /**
   * Patterns; matching leftovers go into filesToWarn and are shown to the user.
   */
  static ArrayList<String> warn_unmatched = new ArrayList<String>();
  /**
   * Scanned paths, sorted by collectFileList. Each pass removes the entries it claims, so later
   * passes see only what is left.
   */
  static ArrayList<String> relevantFiles = new ArrayList<String>();
  /**
   * First every file of every installed package, then cut down by checkChecksums to those whose
   * local copy is missing or does not match.
   */
  static ArrayList<String> filesToDownload = new ArrayList<String>();
  static ArrayList<String> filesToDelete = new ArrayList<String>();
  static ArrayList<String> filesToWarn = new ArrayList<String>();
  /**
   * 32-byte digests from checksums.cgi keyed by path. fileSizes holds expected lengths from
   * sizes.cgi; getChecksums puts each download path into exactly one of the two requests.
   */
  static TreeMap<String, byte[]> fileChecksums = new TreeMap<String,byte[]>();
  static TreeMap<String, Long> fileSizes = new TreeMap<String,Long>();
  /**
   * Filled from package and oneoff directives, in the order they appear in the info file.
   */
  static ArrayList<Package> packages = new ArrayList<Package>();
  /**
   * Token from the config_gate directive; while it stays null, handleConfigGates does nothing.
   */
  static String configGate = null;
  /**
   * Returns false when main should exit with status 1. A missing argument or an unknown option
   * prints its own message and then recurses with "-?" to print the usage and return false. For
   * example, ["--mc"] prints "--mc needs an argument" followed by the usage. Options apply left to
   * right, so a later --gui or --tui overrides an earlier one.
   */
  static boolean parseCommandLine(String[] args) {
    for(int i = 0; i < args.length;) {
      String nextArg = args[i++];
      if(nextArg.equals("--help") || nextArg.equals("-?")) {
        System.out.println("Usage: java -jar (this jar) [options]");
        System.out.println("Options:");
        System.out.println("--help/-?: this usage message");
        System.out.println("--gui: Use a Swing GUI (default if not headless)");
        System.out.println("--tui: Use a text-based UI (default if headless)");
        System.out.println("--base <url>: Use a different base URL");
        System.out.println("--info <name>: Use a different path for info.txt (relative to given base URL)");
        System.out.println("--mc <path>: Path to Minecraft directory to use (default is platform-specific)");
        return false;
      }
      else if(nextArg.equals("--gui")) uiChoice = UIChoice.GUI;
      else if(nextArg.equals("--tui")) uiChoice = UIChoice.TUI;
      else if(nextArg.equals("--base")) {
        if(i >= args.length) {
          System.out.println("--base needs an argument");
          return parseCommandLine(new String[]{"-?"});
        }
        try {
          baseURL = new URL(args[i++]);
        }
        catch(MalformedURLException e) {
          System.out.println("Malformed URL passed to --base");
          return false;
        }
      }
      else if(nextArg.equals("--info")) {
        if(i >= args.length) {
          System.out.println("--info needs an argument");
          return parseCommandLine(new String[]{"-?"});
        }
        infoPath = args[i++];
      }
      else if(nextArg.equals("--mc")) {
        if(i >= args.length) {
          System.out.println("--mc needs an argument");
          return parseCommandLine(new String[]{"-?"});
        }
        minecraftDir = new File(args[i++]);
      }
      else {
        System.out.println("Unknown command line option");
        return parseCommandLine(new String[]{"-?"});
      }
    }
    // Runs after the loop so it sees the final baseURL. The setup class is loaded by name and
    // instantiated, and any failure is printed without stopping the run.
    if(baseURL.getProtocol().equalsIgnoreCase("https")) {
      try {
        Class espClass = Class.forName("name.solvetia.darkness.ExpensiveSSLSetup");
        espClass.newInstance();
      }
      catch(Exception e) {
        System.err.println("Unable to perform the expensive SSL setup");
        e.printStackTrace();
      }
    }
    return true;
  }
  /**
   * With no preference, a headless JVM gets the text UI and any other gets the Swing UI.
   */
  static void initUI() {
    switch(uiChoice) {
    case NO_PREFERENCE:
      if(GraphicsEnvironment.isHeadless()) ui = new UpdaterTUI();
      else ui = new UpdaterGUI();
      break;
    case GUI: ui = new UpdaterGUI(); break;
    case TUI: ui = new UpdaterTUI(); break;
    }
  }
  /**
   * On Windows the default depends on APPDATA; if it is unset, control falls through to the
   * user.home/.minecraft branch.
   */
  static void findMinecraft() {
    if(minecraftDir != null) return;
    String userHomeDir = System.getProperty("user.home", ".");
    // Lowercased with Locale.ENGLISH so that locale-specific case rules, such as Turkish dotted
    // and dotless i, cannot change the "win" and "mac" tests.
    String osType = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    if(osType.contains("win") && System.getenv("APPDATA") != null) {
      minecraftDir = new File(System.getenv("APPDATA"), ".minecraft");
    }
    else if(osType.contains("mac")) {
      minecraftDir = new File(new File(new File(userHomeDir, "Library"),
                                       "Application Support"),
                              "minecraft");
    }
    else {
      minecraftDir = new File(userHomeDir, ".minecraft");
    }
  }
  /**
   * Converts an absolute manifest path into one relative to minecraftDir, which is also used as a
   * URL path relative to baseURL. "/mods/a.jar" becomes "mods/a.jar". "mods/a.jar", "//x",
   * "/mods/" and "/a/../b" each throw and abort parsing.
   */
  static String validatePath(String path) {
    if(!path.startsWith("/"))
      throw new RuntimeException("Path in info.txt did not begin with / ("
                                 +path+")");
    else if(path.startsWith("//"))
      throw new RuntimeException("Path in info.txt began with two /");
    else if(path.endsWith("/"))
      throw new RuntimeException("Path in info.txt ended in /");
    else if(evilPathPattern.matcher(path).find())
      throw new RuntimeException("Evil path in info.txt");
    return path.substring(1);
  }
  /**
   * Copies until read returns -1 and drives the progress display while doing so. It closes both
   * streams and then throws if a known length (not -1) differs from the byte count. For example,
   * 900 bytes received for a length of 1000 fails.
   */
  static void performTransfer(InputStream inStream, OutputStream outStream,
                              int contentLength)
    throws IOException {
    // send the file already
    if(contentLength >= 0) ui.setDeterminateBounds(0, contentLength);
    else ui.setIndeterminate();
    int totalBytesRead = 0;
    int[] bytesReadOverTime = new int[SECONDS_OF_TRANSFER_SPEED_HYSTERESIS];
    int bytesReadThisSecond = 0;
    boolean havePopulatedBytesReadOverTime = false;
    // Time is bucketed into whole seconds for the rate and into thirtieths of a second for
    // redraws; at 1000 ms the redraw bucket is 1000*30/1000 = 30.
    long lastSecond = System.currentTimeMillis() / 1000;
    long lastBlitPeriod = System.currentTimeMillis()*BLIT_PERIODS_PER_SECOND/1000;
    while(true) {
      int bytesRead = inStream.read(ioBuffer);
      // A read of -1 still passes through the progress block once more before the loop exits.
      if(bytesRead > 0) {
        totalBytesRead += bytesRead;
        bytesReadThisSecond += bytesRead;
        outStream.write(ioBuffer, 0, bytesRead);
      }
      if(ui.usesProgress()) {
        long thisSecond = System.currentTimeMillis() / 1000;
        long thisBlitPeriod = System.currentTimeMillis()*BLIT_PERIODS_PER_SECOND/1000;
        // Bytes are spread evenly over the seconds elapsed: 300000 bytes after a 3-second gap
        // stores 100000. If the clock moved backwards, the divisor falls back to 1.
        if(thisSecond != lastSecond) {
          int div;
          if(thisSecond > lastSecond) {
            div = (int)(thisSecond - lastSecond);
          }
          else {
            div = 1;
          }
          lastSecond = thisSecond;
          bytesReadThisSecond /= div;
          // The newest second goes to index 0 and the oldest drops off. The first sample fills
          // every slot, so a first second of 50000 bytes averages to 50000 rather than 10000.
          if(havePopulatedBytesReadOverTime) {
            for(int i = SECONDS_OF_TRANSFER_SPEED_HYSTERESIS-1; i > 0; --i) {
              bytesReadOverTime[i] = bytesReadOverTime[i-1];
            }
            bytesReadOverTime[0] = bytesReadThisSecond;
          }
          else {
            for(int i = 0; i < SECONDS_OF_TRANSFER_SPEED_HYSTERESIS; ++i) {
              bytesReadOverTime[i] = bytesReadThisSecond;
            }
            havePopulatedBytesReadOverTime = true;
          }
          bytesReadThisSecond = 0;
        }
        // Before the first second has rolled over, every slot is 0, so the rate is 0. The ETA
        // division then gives Infinity, which casts to Integer.MAX_VALUE and shows "... a while".
        if(thisBlitPeriod != lastBlitPeriod) {
          lastBlitPeriod = thisBlitPeriod;
          float transferRate = 0;
          for(int i = 0; i < SECONDS_OF_TRANSFER_SPEED_HYSTERESIS; ++i) {
            transferRate += bytesReadOverTime[i];
          }
          transferRate /= SECONDS_OF_TRANSFER_SPEED_HYSTERESIS;
          String transferRateString;
          // Units follow the averaged rate: 1500000 shows "1.5MB/s", 2500 shows "2.5kB/s", 50
          // shows "50B/s" and 5 shows "5.0B/s".
          if(transferRate > 900000) {
            transferRateString = String.format("%.1fMB/s", transferRate/1000000);
          }
          else if(transferRate > 900) {
            transferRateString = String.format("%.1fkB/s", transferRate/1000);
          }
          else if(transferRate > 9) {
            transferRateString = String.format("%.0fB/s", transferRate);
          }
          else {
            transferRateString = String.format("%.1fB/s", transferRate);
          }
          String transferAmountString;
          String etaString;
          // An unknown length (-1), or more bytes than announced, leaves the total and the ETA
          // unknown.
          if(contentLength < 0 || contentLength < totalBytesRead)
          {
            etaString = "???";
            transferAmountString = String.format("%d byte%s / ???",
                                                 totalBytesRead,
                                                 (totalBytesRead == 1 ? ""
                                                  : "s"));
          }
          else {
            int eta = (int)Math.ceil((contentLength - totalBytesRead) /
                                     transferRate);
            // Whole seconds, rounded up: 3725 shows "1:02:05", 125 shows "2:05", and one day or
            // more shows "... a while".
            if(eta >= 86400) etaString = "... a while";
            else if(eta >= 3600) {
              etaString = String.format("%d:%02d:%02d", eta/3600, (eta/60)%60,
                                        eta%60);
            }
            else if(eta >= 60) {
              etaString = String.format("%d:%02d", eta/60, eta%60);
            }
            else {
              if(eta != 1) etaString = String.format("%d seconds", eta);
              else etaString = "1 second";
            }
            // The unit follows the total length: 2500000 bytes shows "x.xMB / 2.5MB", and lengths
            // between 1900 and 1900000 use kB.
            if(contentLength > 1900000) {
              transferAmountString = String.format("%.1fMB / %.1fMB",
                                                   totalBytesRead/1000000.0f,
                                                   contentLength/1000000.0f);
            }
            else if(contentLength > 1900) {
              transferAmountString = String.format("%.1fkB / %.1fkB",
                                                   totalBytesRead/1000.0f,
                                                   contentLength/1000.0f);
            }
            else
            {
              transferAmountString = String.format("%d byte%s / %d byte%s",
                                                   totalBytesRead,
                                                   (totalBytesRead==1 ? "":"s"),
                                                   contentLength,
                                                   (contentLength==1 ? "":"s"));
            }
          }
          ui.setDeterminateProgress(totalBytesRead);
          ui.setProgressString(String.format("%s at %s, ETA %s",
                                             transferAmountString,
                                             transferRateString, etaString));
        }
      }
      if(bytesRead < 0) break;
    }
    inStream.close();
    outStream.close();
    // Checked after both streams are closed, so the file on disk keeps whatever partial data
    // arrived.
    if(contentLength >= 0 && totalBytesRead != contentLength) {
      throw new IOException("Download interrupted. Try re-running the updater.");
    }
  }
  /**
   * Plain download with no conditional request; this is the form downloadFiles uses.
   */
  static void downloadAndWrite(String path)
    throws MalformedURLException, IOException {
    downloadAndWrite(path, false);
  }
  /**
   * Writes the body to minecraftDir/path, creating parent directories first. With
   * useIfModifiedSince, the local file's modification time is sent as If-Modified-Since; a missing
   * file reports 0.
   */
  static void downloadAndWrite(String path, boolean useIfModifiedSince)
    throws MalformedURLException, IOException {
    File outFile = new File(minecraftDir, path);
    ui.setCurTask("Downloading: "+path);
    ui.setIndeterminate();
    ui.setProgressString("Connecting...");
    URL url = new URL(baseURL, path);
    URLConnection uc = url.openConnection();
    if(useIfModifiedSince) {
      uc.setIfModifiedSince(outFile.lastModified());
    }
    uc.connect();
    int contentLength = uc.getContentLength();
    InputStream inStream = uc.getInputStream();
    outFile.getParentFile().mkdirs();
    // FileOutputStream truncates an existing file, so a failed transfer leaves a damaged copy. The
    // next checkChecksums sees a mismatch and queues it again.
    try(FileOutputStream outStream = new FileOutputStream(outFile)) {
      performTransfer(inStream, outStream, contentLength);
    }
    finally {
      // Covers the case where performTransfer throws before its own close.
      inStream.close();
    }
    ui.setProgressString(null);
  }
  /**
   * Buffers a whole resource in memory, pre-sizing the buffer when the server reports a length. It
   * is used for the info file.
   */
  static byte[] downloadToBytes(String path)
    throws MalformedURLException, IOException {
    ui.setCurTask("Downloading: "+path);
    ui.setIndeterminate();
    ui.setProgressString("Connecting...");
    URL url = new URL(baseURL, path);
    URLConnection uc = url.openConnection();
    uc.connect();
    int contentLength = uc.getContentLength();
    // Only a reported length is checked; an unknown length (-1) passes.
    if(contentLength > MAX_RESOURCE_SIZE)
      throw new RuntimeException("Cowardly refusing to download an enormous resource to a byte array!");
    InputStream inStream = uc.getInputStream();
    ByteArrayOutputStream outStream =
      (contentLength < 0 ? new ByteArrayOutputStream()
       : new ByteArrayOutputStream(contentLength));
    try {
      performTransfer(inStream, outStream, contentLength);
    }
    finally {
      inStream.close();
    }
    ui.setProgressString(null);
    return outStream.toByteArray();
  }
  /**
   * Skips lines whose first character is '#'; returns null at end of input.
   */
  static String readLineIgnoringComments(BufferedReader in) throws IOException {
    String ret;
    do {
      ret = in.readLine();
    }
    while(ret != null && ret.startsWith("#"));
    return ret;
  }
  /**
   * Joins lines ending in a backslash: "package optional \" followed by "file=/a" gives "package
   * optional file=/a". Comment lines between the parts are skipped, and end of input after a
   * backslash aborts.
   */
  static String readContinuationLineIgnoringComments(BufferedReader in)
    throws IOException {
    String ret = readLineIgnoringComments(in);
    if(ret == null) return null;
    while(ret.endsWith("\\")) {
      String next = readLineIgnoringComments(in);
      if(next == null)
        throw new RuntimeException("info.txt contained a dangling continuation");
      ret = ret.substring(0,ret.length()-1)+next;
    }
    return ret;
  }
  /**
   * Directives may repeat, and list directives add to what is already there. Each path is checked
   * by validatePath, so one bad path aborts the whole run. The version directive may appear
   * anywhere, but an unsupported value aborts as soon as it is read.
   */
  static void downloadAndParseInfo()
    throws MalformedURLException, IOException {
    byte[] rulesBytes = downloadToBytes(infoPath);
    BufferedReader in = new BufferedReader
      (new InputStreamReader(new ByteArrayInputStream(rulesBytes),
                             Charset.forName("UTF-8")));
    String line;
    boolean hadVersion = false;
    while((line = readContinuationLineIgnoringComments(in)) != null) {
      String[] split = whitespacePattern.split(line);
      if(split.length == 0) continue;
      if(split[0].equals("version")) {
        if(split.length == 2 && (SUPPORTED_INFO_TXT_VERSIONS.contains(split[1]))) {
          hadVersion = true;
          infoVersion = split[1];
        }
        else
          throw new RuntimeException("This updater is too old. Please get a new one from Marlo.");
      }
      else if(split[0].equals("config_gate")) {
        if(split.length != 2) throw new RuntimeException("invalid config_gate?");
        configGate = split[1];
      }
      else if(split[0].equals("upgrade-if-matched")) {
        for(int i = 1; i < split.length; ++i) {
          upgrade_if_matched.add(validatePath(split[i]));
        }
      }
      else if(split[0].equals("warn-unmatched")) {
        for(int i = 1; i < split.length; ++i) {
          warn_unmatched.add(validatePath(split[i]));
        }
      }
      else if(split[0].equals("delete-unmatched")) {
        for(int i = 1; i < split.length; ++i) {
          delete_unmatched.add(validatePath(split[i]));
        }
      }
      else if(split[0].equals("ignore-unmatched")) {
        for(int i = 1; i < split.length; ++i) {
          ignore_unmatched.add(validatePath(split[i]));
        }
      }
      else if(split[0].equals("delete-always")) {
        for(int i = 1; i < split.length; ++i) {
          delete_always.add(validatePath(split[i]));
        }
      }
      else if(split[0].equals("package")) {
        packages.add(new Package(split));
      }
      else if(split[0].equals("oneoff")) {
        for(int i = 1; i < split.length; ++i) {
          packages.add(new Package(validatePath(split[i]), false));
        }
      }
      else if(split[0].equals("examine-dir")) {
        for(int i = 1; i < split.length; ++i) {
          examine_dir.add(validatePath(split[i]));
        }
      }
      else {
        System.err.println("info.txt: ignoring unknown directive: "+split[0]);
      }
    }
    // delete_always must be sorted for the merge in processDeleteAlways. The other two sorts fix
    // the order in which the unmatched passes visit patterns, and so the order of filesToDelete
    // and filesToWarn.
    if(!hadVersion) throw new RuntimeException("info.txt didn't have a 'version' command");
    Collections.sort(delete_always);
    Collections.sort(delete_unmatched);
    Collections.sort(warn_unmatched);
  }
  /**
   * Deletes depth-first, children before their parent. The first file that cannot be removed
   * throws, leaving the tree partly deleted.
   */
  static void recursiveDeleteDir(File dir) {
    for(File f : dir.listFiles()) {
      if(f.isDirectory()) recursiveDeleteDir(f);
      else {
        if(!f.delete())
          throw new RuntimeException("Could not delete: "+f.getAbsolutePath());
      }
    }
    if(!dir.delete())
      throw new RuntimeException("Could not delete: "+dir.getAbsolutePath());
  }
  /**
   * Returns true only when the user cancels, and main then stops. The gate file's first line
   * records the last gate token written. A missing or unreadable file counts as a first run. When
   * the config directory is absent, or after YES or NO, the current token is written, so the
   * question is not asked again until the token changes.
   */
  static boolean handleConfigGates() throws IOException {
    if(configGate != null) {
      File configGateFile = new File(minecraftDir, ".darkness-config-gate");
      File configDir = new File(minecraftDir, "config");
      boolean configExists = configDir.isDirectory();
      if(configExists) {
        String storedConfigGate = null;
        try {
          BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(configGateFile)));
          storedConfigGate = r.readLine();
          r.close();
        }
        catch(Exception e) { }
        // A matching token means the config directory was already handled for this gate, so
        // nothing is deleted.
        if(storedConfigGate == null || !configGate.equals(storedConfigGate)) {
          // Ask the user for permission before deleting the "config" directory.
          StringBuilder message = new StringBuilder();
          if(storedConfigGate == null)
            message.append("This is your first time running the Darkness updater, but you already have a\n\"config\" directory. It may contain stale files from previously-modded Minecraft.");
          else
            message.append("Marlo has marked a \"config gate\" since the last time you ran the Darkness\nupdater, and your \"config\" directory dates from before that time. A \"config\ngate\" means Marlo thinks everyone needs to clear their \"config\" directories.");
          message.append("\nWould you like me to clear it for you? (I won't ask again if you say no.)");
          UpdaterUI.ConfirmResult res = ui.confirm("Confirm \"config\" handling", message.toString());
          // Returning before the gate file is written means the same question comes back on the
          // next run.
          if(res == UpdaterUI.ConfirmResult.CANCEL) return true; // jump right out
          // otherwise, nuke 'em, and create the gate file again
          if(res == UpdaterUI.ConfirmResult.YES) {
            ui.setCurTask("Clearing old \"config\" directory...");
            ui.setIndeterminate();
            recursiveDeleteDir(configDir);
          }
        }
        // else the last install marked the config folder, so we know it's new
      }
      // Written with the platform default charset, the same one used when the file is read back.
      OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(configGateFile));
      writer.write(configGate);
      writer.close();
    }
    return false;
  }
  /**
   * Records only regular files, as "dir/sub/name" paths relative to minecraftDir, so empty
   * directories add nothing. Any entry whose name starts with ".." is skipped.
   */
  static void recursivelyAddFiles(String dirString, File dir) {
    for(String ent : dir.list()) {
      if(!ent.startsWith("..")) { // no evil ".." files
        File entFile = new File(dir, ent);
        if(entFile.isDirectory()) {
          recursivelyAddFiles(dirString+"/"+ent, entFile);
        }
        else relevantFiles.add(dirString+"/"+ent);
      }
    }
  }
  /**
   * A missing examined directory is created so the scan can proceed, while a non-directory in its
   * place aborts. The final sort is needed by the merges in processDeleteAlways and
   * determineFilesToDownload.
   */
  static void collectFileList() {
    ui.setCurTask("Locating and classifying files...");
    ui.setIndeterminate();
    // Go through the examine_dir list
    for(String dirString : examine_dir) {
      File dir = new File(minecraftDir, dirString);
      if(!dir.isDirectory()) {
        if(dir.exists())
          throw new RuntimeException(dir.getAbsolutePath()+" should be a directory, but isn't. Fix that, please.");
        else if(!dir.mkdirs()) {
          throw new RuntimeException(dir.getAbsolutePath()+" did not exist and could not be created.");
        }
      }
      recursivelyAddFiles(dirString, dir);
    }
    Collections.sort(relevantFiles);
  }
  /**
   * Any scanned file matching an upgrade-if-matched pattern aborts the whole run before anything
   * is downloaded or deleted.
   */
  static void processUpgradeIfMatched() {
    for(String upgrade_trigger : upgrade_if_matched) {
      for(int i = 0; i < relevantFiles.size(); ++i) {
        String relFile = relevantFiles.get(i);
        if(fileMatches(relFile, upgrade_trigger)) {
          throw new RuntimeException("You need to get a new updater from Marlo. This one is too old.");
        }
      }
    }
  }
  static boolean fileMatches(String file, String matchee) {
    if(matchee.endsWith("*")) {
      return file.startsWith(matchee.substring(0,matchee.length()-1));
    }
    else if(matchee.startsWith("*")) {
      return file.endsWith(matchee.substring(1));
    }
    else return file.equals(matchee);
  }
  /**
   * An optional package becomes installed when any scanned file matches one of its enable-if
   * patterns. The labelled break stops at the first hit.
   */
  static void enableSomePackages() {
    for(Package pack : packages) {
      if(pack.shouldInstall) continue;
      outer: for(String enable_trigger : pack.enable_if) {
        for(String relFile : relevantFiles) {
          if(fileMatches(relFile, enable_trigger)) {
            pack.shouldInstall = true;
            break outer;
          }
        }
      }
    }
  }
  /**
   * Runs after enableSomePackages, so a disable-if match switches off a package that was required
   * or was just enabled.
   */
  static void disableSomePackages() {
    for(Package pack : packages) {
      if(!pack.shouldInstall) continue;
      outer: for(String disable_trigger : pack.disable_if) {
        for(String relFile : relevantFiles) {
          if(fileMatches(relFile, disable_trigger)) {
            pack.shouldInstall = false;
            break outer;
          }
        }
      }
    }
  }
  /**
   * Linear merge of two lists sorted by String.compareTo. It deletes only those delete-always
   * paths that were actually scanned. On a match the entry is removed without advancing rel_i,
   * because the removal shifts the next scanned path into that slot. For example, delete_always
   * [a, c] against relevantFiles [a, b, c] ends with [b] and filesToDelete [a, c].
   */
  static void processDeleteAlways() {
    int list_i=0, rel_i=0;
    while(list_i < delete_always.size() && rel_i < relevantFiles.size()) {
      String listFile = delete_always.get(list_i);
      String relFile = relevantFiles.get(rel_i);
      int comparison = listFile.compareTo(relFile);
      if(comparison < 0) ++list_i;
      else if(comparison > 0) ++rel_i;
      else {
        relevantFiles.remove(rel_i);
        filesToDelete.add(listFile);
        ++list_i;
      }
    }
  }
  /**
   * For each installed package, the merge removes its files that exist locally from relevantFiles,
   * so the unmatched passes never treat them as strays. All of the package's files are then queued
   * whether present or not, and checkChecksums later drops the ones that are current.
   */
  static void determineFilesToDownload() {
    for(Package pack : packages) {
      if(!pack.shouldInstall) continue;
      int pack_i = 0, rel_i = 0;
      while(pack_i < pack.fileList.size() && rel_i < relevantFiles.size()) {
        String packFile = pack.fileList.get(pack_i);
        String relFile = relevantFiles.get(rel_i);
        int comparison = packFile.compareTo(relFile);
        if(comparison < 0) ++pack_i;
        else if(comparison > 0) ++rel_i;
        else {
          relevantFiles.remove(rel_i);
          ++pack_i;
        }
      }
      for(String file : pack.fileList) {
        filesToDownload.add(file);
      }
    }
  }
  /**
   * Runs before the ignore and warn passes, so a file matching patterns from several of them is
   * deleted rather than ignored or warned about.
   */
  static void processDeleteUnmatched() {
    for(String delete_trigger : delete_unmatched) {
      for(int i = 0; i < relevantFiles.size(); ++i) {
        String relFile = relevantFiles.get(i);
        if(fileMatches(relFile, delete_trigger)) {
          relevantFiles.remove(i--); // step back so the next entry isn't skipped
          filesToDelete.add(relFile);
        }
      }
    }
  }
  /**
   * Runs before processWarnUnmatched, so ignore patterns can hide files that would otherwise be
   * warned about.
   */
  static void processIgnoreUnmatched() {
    for(String ignore_trigger : ignore_unmatched) {
      for(int i = 0; i < relevantFiles.size(); ++i) {
        String relFile = relevantFiles.get(i);
        if(fileMatches(relFile, ignore_trigger)) {
          relevantFiles.remove(i--); // step back so the next entry isn't skipped
        }
      }
    }
  }
  static void processWarnUnmatched() {
    for(String warn_trigger : warn_unmatched) {
      for(int i = 0; i < relevantFiles.size(); ++i) {
        String relFile = relevantFiles.get(i);
        if(fileMatches(relFile, warn_trigger)) {
          relevantFiles.remove(i--); // step back so the next entry isn't skipped
          filesToWarn.add(relFile);
        }
      }
    }
  }
  /**
   * Returns true only when the user cancels the dialog; main then stops before any download or
   * deletion.
   */
  static boolean warningsScaredUser() {
    if(filesToWarn.isEmpty()) return false;
    StringBuilder message = new StringBuilder();
    message.append("The following files were found which might cause conflicts with Darkness:\n");
    for(String s : filesToWarn) {
      message.append("\n"+s);
    }
    message.append("\n\nIf you did not put them there yourself, on purpose, you should delete them\nmanually before proceeding. If you did, and you know they don't cause a\nconflict, tell Marlo and he'll remove this warning.");
    if(ui.confirm("Unexplained Files", message.toString())
       == UpdaterUI.ConfirmResult.CANCEL) return true;
    return false;
  }
  /**
   * Returns true only when the user cancels the notice; nothing has been downloaded or deleted at
   * that point.
   */
  static boolean deletesScaredUser() {
    if(filesToDelete.isEmpty()) return false;
    StringBuilder message = new StringBuilder();
    message.append("The following files are obsolete and will be deleted:\n");
    for(String s : filesToDelete) {
      message.append("\n"+s);
    }
    if(ui.inform("Obsolete Files", message.toString())
       == UpdaterUI.ConfirmResult.CANCEL) return true;
    return false;
  }
  /**
   * Sends the queued paths as UTF-8, one per line, in a POST to checksums.cgi. The reply must be
   * exactly 32 raw bytes per path, in the same order: 3 paths need a Content-Length of 96. Files
   * over MAX_CHECKSUMMED_SIZE are sent to sizes.cgi instead, which returns one positive decimal
   * length per line.
   */
  static void getChecksums() throws MalformedURLException, IOException {
    fileChecksums.clear();
    fileSizes.clear();
    ui.setCurTask("Getting checksums...");
    ui.setIndeterminate();
    URL url = new URL(baseURL, "checksums.cgi");
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setRequestMethod("POST");
    conn.setDoInput(true);
    conn.setDoOutput(true);
    OutputStreamWriter writer = new OutputStreamWriter
      (conn.getOutputStream(), Charset.forName("UTF-8"));
    ArrayList<String> checksummedFiles
      = new ArrayList<String>(filesToDownload.size());
    ArrayList<String> sizedFiles
      = new ArrayList<String>(filesToDownload.size());
    for(String dl : filesToDownload) {
      File file = new File(minecraftDir, dl);
      if(file.length() <= MAX_CHECKSUMMED_SIZE) {
        checksummedFiles.add(dl);
        writer.write(dl+"\n");
      }
      else {
        sizedFiles.add(dl);
      }
    }
    writer.close();
    int responseCode = conn.getResponseCode();
    if(responseCode != HttpURLConnection.HTTP_OK) {
      throw new RuntimeException("Unexpected "+responseCode+" response from server. Try running us again or bothering Marlo?");
    }
    int contentLength = conn.getContentLength();
    if(contentLength != checksummedFiles.size() * 32)
      throw new RuntimeException("Unexpected response from checksums.cgi");
    InputStream inStream = conn.getInputStream();
    for(String dl : checksummedFiles) {
      byte[] csum = new byte[32];
      int off = 0;
      // read may return fewer bytes than asked, so the loop keeps filling this 32-byte slot until
      // it is full or the stream ends.
      while(true) {
        int readBytes = inStream.read(csum, off, 32-off);
        if(readBytes > 0) off += readBytes;
        if(readBytes < 0 || off >= 32) break;
      }
      fileChecksums.put(dl, csum);
    }
    inStream.close();
    if(sizedFiles.size() > 0) {
      ui.setCurTask("Getting sizes...");
      ui.setIndeterminate();
      url = new URL(baseURL, "sizes.cgi");
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      writer = new OutputStreamWriter
        (conn.getOutputStream(), Charset.forName("UTF-8"));
      for(String dl : sizedFiles) {
        writer.write(dl+"\n");
      }
      writer.close();
      responseCode = conn.getResponseCode();
      if(responseCode != HttpURLConnection.HTTP_OK) {
        throw new RuntimeException("Unexpected "+responseCode+" response from server. Try running us again or bothering Marlo?");
      }
      BufferedReader reader = new BufferedReader
        (new InputStreamReader(conn.getInputStream()));
      for(String dl : sizedFiles) {
        String sz = reader.readLine();
        if(sz == null)
          throw new RuntimeException("Unexpected response from sizes.cgi");
        try {
          // Zero and negative sizes are turned into the same format error as text that is not a
          // number.
          long parsed = Long.parseLong(sz, 10);
          if(parsed <= 0) throw new NumberFormatException();
          fileSizes.put(dl, parsed);
        }
        catch(NumberFormatException e) {
          throw new RuntimeException("Unexpected response from sizes.cgi");
        }
      }
      conn.getInputStream().close(); // get the last newline!
    }
  }
  /**
   * Both maps are fetched again on every call, so each round of getFiles only asks about files
   * still queued. A path is dropped from filesToDownload when its local digest matches, or when
   * its length equals the size from the server. Missing files stay queued.
   */
  static void checkChecksums() throws IOException {
    getChecksums();
    ui.setCurTask("Checking files...");
    ui.setIndeterminate();
    MessageDigest sha256;
    try {
      sha256 = MessageDigest.getInstance("SHA-256");
    }
    catch(NoSuchAlgorithmException e) {
      throw new RuntimeException("No implementation of SHA-256?!", e);
    }
    // Only checked when assertions are enabled.
    assert(sha256.getDigestLength() == 32);
    for(int i = 0; i < filesToDownload.size();) {
      String path = filesToDownload.get(i);
      File file = new File(minecraftDir, path);
      if(fileChecksums.containsKey(path)) {
        if(file.isDirectory()) {
          throw new RuntimeException(file.getAbsolutePath()+" shouldn't be a directory!");
        }
        if(file.exists()) {
          FileInputStream inStream = new FileInputStream(file);
          int readBytes;
          do {
            readBytes = inStream.read(ioBuffer);
            if(readBytes > 0) sha256.update(ioBuffer, 0, readBytes);
          } while(readBytes >= 0);
          inStream.close();
          // digest() also resets the MessageDigest, so the same instance starts fresh for the next
          // file.
          byte[] result = sha256.digest();
          byte[] desired = fileChecksums.get(path);
          if(Arrays.equals(result, desired)) filesToDownload.remove(i--);
        }
      }
      else if(fileSizes.containsKey(path)) {
        if(file.isDirectory()) {
          throw new RuntimeException(file.getAbsolutePath()+" shouldn't be a directory!");
        }
        if(file.exists() && file.length() == fileSizes.get(path)) {
          filesToDownload.remove(i--);
        }
      }
      // remove the file, move backwards so that we don't lose our place
      ++i;
    }
  }
  /**
   * Downloads every queued path, in queue order, overwriting local copies.
   */
  static void downloadFiles() throws MalformedURLException, IOException {
    for(String path : filesToDownload) {
      downloadAndWrite(path);
    }
  }
  /**
   * One check, then up to MAX_DOWNLOAD_ATTEMPTS rounds of download and recheck. A file that still
   * mismatches after the fifth round aborts the run, which means up to six checksum requests in
   * all.
   */
  static void getFiles() throws MalformedURLException, IOException {
    checkChecksums();
    for(int i = 0; i < MAX_DOWNLOAD_ATTEMPTS; ++i) {
      if(filesToDownload.isEmpty()) break;
      downloadFiles();
      checkChecksums();
    }
    if(!filesToDownload.isEmpty()) {
      throw new RuntimeException("Too many corrupted downloads. Something fishy is happening.");
    }
  }
  /**
   * Runs only after getFiles succeeds, so an aborted update leaves obsolete files in place. The
   * first failed delete throws, and the files after it remain.
   */
  static void deleteFiles() {
    ui.setCurTask("Deleting files...");
    ui.setIndeterminate();
    for(String path : filesToDelete) {
      File file = new File(minecraftDir, path);
      if(!file.delete())
        throw new RuntimeException(file.getAbsolutePath()+" is obsolete but could not be deleted. Delete it yourself, please.");
    }
  }
  /**
   * A user cancel returns early and an exception is reported through ui.error. In both cases the
   * finally block disposes the UI and the success message is skipped.
   */
  public static void main(String[] args) {
    if(!parseCommandLine(args)) System.exit(1);
    initUI();
    findMinecraft();
    try {
      downloadAndParseInfo();
      if(handleConfigGates()) return;
      collectFileList();
      processUpgradeIfMatched();
      enableSomePackages();
      disableSomePackages();
      processDeleteAlways();
      determineFilesToDownload();
      processDeleteUnmatched();
      processIgnoreUnmatched();
      processWarnUnmatched();
      if(warningsScaredUser()) return;
      if(deletesScaredUser()) return;
      getFiles();
      deleteFiles();
    }
    catch(Exception e) {
      e.printStackTrace();
      ui.error("Unexpected Error", e.toString());
      return;
    }
    finally {
      ui.dispose();
    }
    ui.message("Your Minecraft Darkness installation is now up-to-date.");
  }
  /**
   * Built from a package directive. The second token is enable or required (installed) or disable
   * or optional (not installed), followed by file=, enable-if= and disable-if= options. For
   * example, "package optional file=/mods/a.jar enable-if=/mods/a*" gives shouldInstall false,
   * fileList [mods/a.jar] and enable_if [mods/a*]. Unknown tokens only print a warning.
   */
  static class Package {
    Package(String[] split) {
      if(split.length < 2) {
        System.err.println("Warning: empty package");
        shouldInstall = false;
        return;
      }
      if(split[1].equals("enable") || split[1].equals("required")) {
        shouldInstall = true;
      }
      else if(split[1].equals("disable") || split[1].equals("optional")) {
        shouldInstall = false;
      }
      else {
        System.err.println("Warning: package did not begin with enable/disable, parsing wrong");
        shouldInstall = false;
      }
      for(int i = 2; i < split.length; ++i) {
        String option = split[i];
        if(option.startsWith("file=")) {
          fileList.add(validatePath(option.substring(5)));
        }
        else if(option.startsWith("enable-if=")) {
          enable_if.add(validatePath(option.substring(10)));
        }
        else if(option.startsWith("disable-if=")) {
          disable_if.add(validatePath(option.substring(11)));
        }
        else System.err.println("Warning: package contained garbage, parsing wrong");
      }
      // fileList must be sorted for the merge in determineFilesToDownload.
      Collections.sort(fileList);
    }
    /**
     * Used for oneoff entries with required false. The file is its own enable-if trigger, so it is
     * installed only when enableSomePackages finds that same path already on disk, which keeps an
     * existing copy current.
     */
    Package(String only_file, boolean required) {
      if(required) required = true;
      else {
        required = false;
        enable_if.add(only_file);
      }
      fileList.add(only_file);
    }
    /**
     * Starts false, and only a package directive's enable or required keyword sets it true;
     * enableSomePackages and disableSomePackages may then change it.
     */
    boolean shouldInstall;
    /**
     * Patterns for fileMatches, stored without their leading slash.
     */
    ArrayList<String> enable_if = new ArrayList<String>();
    ArrayList<String> disable_if = new ArrayList<String>();
    ArrayList<String> fileList = new ArrayList<String>();
  }
}
