/*
 * Calls DarkUpdater's static helpers and its Package class directly, with no processes or files:
 * path validation, name pattern matching, parsing of package lines and reading of continued lines
 * from a reader.
 */
package name.solvetia.darkness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {
  @Test
  void validatePathRefusesBadPathsAndDropsTheLeadingSlash() {
    assertEquals("mods/a.jar", DarkUpdater.validatePath("/mods/a.jar"));
    // The refused forms: no leading slash, an empty segment, a trailing slash, a .. segment, and
    // even "/x/..y", where ..y is not a parent step.
    for(String bad : new String[]{"mods/a.jar", "//mods/a.jar", "/mods/", "/mods/../x", "/x/..y"}) {
      assertThrows(RuntimeException.class, () -> DarkUpdater.validatePath(bad), bad);
    }
  }

  @Test
  void fileMatchesExactPrefixAndSuffix() {
    assertTrue(DarkUpdater.fileMatches("mods/a.jar", "mods/a.jar"));
    assertFalse(DarkUpdater.fileMatches("mods/a.jar.old", "mods/a.jar"));
    assertTrue(DarkUpdater.fileMatches("mods/minimap-1.2.jar", "mods/minimap*"));
    assertFalse(DarkUpdater.fileMatches("mods/map.jar", "mods/minimap*"));
    assertTrue(DarkUpdater.fileMatches("mods/x.litemod", "*.litemod"));
    assertFalse(DarkUpdater.fileMatches("mods/x.jar", "*.litemod"));
    assertTrue(DarkUpdater.fileMatches("config/any.cfg", "*"));
  }

  static DarkUpdater.Package parse(String line) {
    // The line is split on the updater's own whitespace pattern, so "package" stays as the first
    // token, as when read from info.txt.
    return new DarkUpdater.Package(DarkUpdater.whitespacePattern.split(line));
  }

  @Test
  void packageLinesSetInstallationFilesAndTriggers() {
    DarkUpdater.Package pack =
      parse("package enable file=/mods/b.jar enable-if=/mods/minimap* file=/mods/a.jar disable-if=/*.litemod");
    assertTrue(pack.shouldInstall);
    // Leading slashes are dropped, and the test expects a.jar before b.jar although b.jar was
    // listed first.
    assertEquals(List.of("mods/a.jar", "mods/b.jar"), pack.fileList);
    assertEquals(List.of("mods/minimap*"), pack.enable_if);
    assertEquals(List.of("*.litemod"), pack.disable_if);
    assertTrue(parse("package required file=/mods/a.jar").shouldInstall);
    assertFalse(parse("package disable file=/mods/a.jar").shouldInstall);
    assertFalse(parse("package optional file=/mods/a.jar").shouldInstall);
    // An unknown mode such as maybe is accepted and means not installed.
    assertFalse(parse("package maybe file=/mods/a.jar").shouldInstall);
    DarkUpdater.Package empty = parse("package");
    assertFalse(empty.shouldInstall);
    assertTrue(empty.fileList.isEmpty());
  }

  @Test
  void continuationLinesSkipCommentsAndRefuseADanglingBackslash() throws Exception {
    BufferedReader in = new BufferedReader(new StringReader("# comment\nversion 2\npackage a \\\n# between\nb\n"));
    assertEquals("version 2", DarkUpdater.readContinuationLineIgnoringComments(in));
    // The comment between the two parts is skipped and the parts are joined with one space.
    assertEquals("package a b", DarkUpdater.readContinuationLineIgnoringComments(in));
    // Null marks the end of input.
    assertNull(DarkUpdater.readContinuationLineIgnoringComments(in));
    // A backslash followed only by a comment has nothing to continue with, so reading throws.
    BufferedReader dangling = new BufferedReader(new StringReader("package a \\\n# only a comment follows\n"));
    assertThrows(RuntimeException.class, () -> DarkUpdater.readContinuationLineIgnoringComments(dangling));
  }
}
