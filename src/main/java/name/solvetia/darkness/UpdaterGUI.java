/*
 * Shows updater progress in a Swing window and asks questions through modal option dialogs. The
 * constructor builds and shows an ownerless dialog with a task label above a progress bar that
 * starts out spinning. Callers then change the label with setCurTask and switch the bar between
 * spinning and a min..max range. The question methods each open their own pane and turn the chosen
 * button into a ConfirmResult.
 */
package name.solvetia.darkness;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class UpdaterGUI extends UpdaterUI {
  private JDialog dialog;
  private JLabel dialogTaskLabel;
  private JProgressBar progressBar;
  public UpdaterGUI() {
    dialog = new JDialog((Dialog)null, "Minecraft Darkness Updater");
    // The close button does nothing, so the window stays open until dispose is called.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    JPanel panel = new JPanel();
    dialog.add(panel);
    panel.setBorder(new EmptyBorder(10, 10, 10, 10));
    BorderLayout layout = new BorderLayout(4, 4);
    panel.setLayout(layout);
    // pack runs only in this constructor, so the length of this starting text sets the window
    // width that later task strings must fit.
    dialogTaskLabel = new JLabel("Initializing... Blah blah blah, blah, blah blah blah blah blah blah blah blah!!!", SwingConstants.LEFT);
    panel.add(BorderLayout.NORTH, dialogTaskLabel);
    progressBar = new JProgressBar();
    panel.add(BorderLayout.SOUTH, progressBar);
    progressBar.setIndeterminate(true);
    progressBar.setMinimumSize(new Dimension(20, 20));
    progressBar.setPreferredSize(new Dimension(20, 20));
    dialog.pack();
    // Passing null centres the dialog on the screen.
    dialog.setLocationRelativeTo(null);
    // JDialog is modeless by default, so showing it here does not block and the constructor
    // returns at once.
    dialog.setVisible(true);
  }
  public void setCurTask(String task) {
    dialogTaskLabel.setText(task);
  }
  public boolean usesProgress() {return true;}
  public void setProgressString(String string) {
    // A null string hides the text but leaves the last string stored in the bar; any other string
    // is stored and painted.
    if(string != null) {
      progressBar.setString(string);
    }
    progressBar.setStringPainted(string != null);
  }
  public void setIndeterminate() {
    progressBar.setIndeterminate(true);
  }
  public void setDeterminateBounds(int min, int max) {
    // The value moves to min before the bounds change. Indeterminate mode is switched off only
    // once the new range is in place, so the bar starts filling from min.
    progressBar.setValue(min);
    progressBar.setMaximum(max);
    progressBar.setMinimum(min);
    progressBar.setIndeterminate(false);
  }
  public void setDeterminateProgress(int progress) {
    progressBar.setValue(progress);
  }
  public ConfirmResult confirm(String title, String body) {
    int res = JOptionPane.showConfirmDialog(null,
                                            body,
                                            "Confirm \"config\" handling",
                                            JOptionPane.YES_NO_CANCEL_OPTION,
                                            JOptionPane.WARNING_MESSAGE);
    // Any result other than yes or no gives CANCEL, including closing the pane, which returns
    // CLOSED_OPTION.
    switch(res) {
    case JOptionPane.YES_OPTION: return ConfirmResult.YES;
    case JOptionPane.NO_OPTION: return ConfirmResult.NO;
    default: return ConfirmResult.CANCEL;
    }
  }
  public ConfirmResult warn(String title, String body) {
    // Only the Cancel button gives CANCEL. OK and closing the pane both give YES, because closing
    // returns CLOSED_OPTION, not CANCEL_OPTION.
    return ((JOptionPane.showConfirmDialog(null,
                                           body,
                                           title,
                                           JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.WARNING_MESSAGE)==JOptionPane.CANCEL_OPTION)
            ? ConfirmResult.CANCEL : ConfirmResult.YES);
  }
  public ConfirmResult inform(String title, String body) {
    // Same mapping as warn, shown with an information icon.
    return ((JOptionPane.showConfirmDialog(null,
                                           body,
                                           title,
                                           JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.INFORMATION_MESSAGE)==JOptionPane.CANCEL_OPTION)
            ? ConfirmResult.CANCEL : ConfirmResult.YES);
  }
  public void error(String title, String string) {
    JOptionPane.showMessageDialog(null,
                                  string,
                                  title,
                                  JOptionPane.ERROR_MESSAGE);
  }
  public void message(String s) {
    JOptionPane.showMessageDialog(null,
                                  "Your Minecraft Darkness installation is up-to-date.");
  }
  public void dispose() {
    dialog.dispose();
  }
}
