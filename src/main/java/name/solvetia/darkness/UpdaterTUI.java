/*
 * Runs the updater's interaction on the console. Task names go to standard output as plain lines,
 * and the progress methods do nothing; usesProgress returns false to say so. Each question prints
 * its title and body between rows of asterisks. It then reads whole lines from one shared Scanner
 * on System.in until it recognises an answer.
 */
package name.solvetia.darkness;

import java.util.Scanner;

public class UpdaterTUI extends UpdaterUI {
  /**
   * Shared by every prompt; nextLine throws NoSuchElementException if standard input ends before
   * an answer arrives.
   */
  Scanner scanner = new Scanner(System.in);
  UpdaterTUI() {}
  public void setCurTask(String task) {
    System.out.println(task);
  }
  public boolean usesProgress() {return false;}
  public void setProgressString(String s) {}
  public void setIndeterminate() {}
  public void setDeterminateBounds(int min, int max) {}
  public void setDeterminateProgress(int progress) {}
  public ConfirmResult confirm(String title, String body) {
    System.out.println("************************************************************");
    System.out.println("CONFIRMATION NEEDED: " + title + "\n");
    System.out.println(body);
    ConfirmResult ret = null;
    // Only the first character of the reply counts, in either case. "Yes" gives YES and "quit" or
    // "c" gives CANCEL, while an empty line or "x" leaves ret null and prompts again.
    while(ret == null) {
      System.out.print("\n(ynq) ");
      // print leaves the prompt without a newline, so flush puts it on screen before the blocking
      // read.
      System.out.flush();
      String input = scanner.nextLine();
      if(input.startsWith("y") || input.startsWith("Y")) ret = ConfirmResult.YES;
      else if(input.startsWith("n") || input.startsWith("N")) ret = ConfirmResult.NO;
      else if(input.startsWith("c") || input.startsWith("C")
              ||
              input.startsWith("q") || input.startsWith("Q")) ret = ConfirmResult.CANCEL;
    }
    System.out.println("************************************************************");
    return ret;
  }
  public ConfirmResult warn(String title, String body) {
    System.out.println("************************************************************");
    System.out.println("WARNING: " + title + "\n");
    System.out.println(body);
    ConfirmResult ret = null;
    while(ret == null) {
      System.out.print("\nProceed? (yn) ");
      System.out.flush();
      String input = scanner.nextLine();
      // Here n, c and q all give CANCEL, so warn never returns NO.
      if(input.startsWith("y") || input.startsWith("Y")) ret = ConfirmResult.YES;
      else if(input.startsWith("n") || input.startsWith("N")) ret = ConfirmResult.CANCEL;
      else if(input.startsWith("c") || input.startsWith("C")
              ||
              input.startsWith("q") || input.startsWith("Q")) ret = ConfirmResult.CANCEL;
    }
    System.out.println("************************************************************");
    return ret;
  }
  public ConfirmResult inform(String title, String body) {
    System.out.println("************************************************************");
    System.out.println("INFORMATION: " + title + "\n");
    System.out.println(body);
    ConfirmResult ret = null;
    while(ret == null) {
      System.out.print("\nProceed? (yn) ");
      System.out.flush();
      String input = scanner.nextLine();
      // Same replies as warn, so only YES or CANCEL come back.
      if(input.startsWith("y") || input.startsWith("Y")) ret = ConfirmResult.YES;
      else if(input.startsWith("n") || input.startsWith("N")) ret = ConfirmResult.CANCEL;
      else if(input.startsWith("c") || input.startsWith("C")
              ||
              input.startsWith("q") || input.startsWith("Q")) ret = ConfirmResult.CANCEL;
    }
    System.out.println("************************************************************");
    return ret;
  }
  public void error(String title, String body) {
    // Goes to standard error, unlike the prompts, which print to standard output.
    System.err.println("************************************************************");
    System.err.println("ERROR");
    System.err.println(body);
    System.err.println("************************************************************");
  }
  public void message(String s) {
    System.out.println(s);
  }
  /**
   * There is no window to close, and the scanner over System.in is left open.
   */
  public void dispose() {}
}
