/*
 * Builds a palette-style internal frame whose tabs hold rows of buttons for the scenes, top
 * punchlines, punchlines and speaker segments that parent.movieinterpreter reports, plus a
 * placeholder search tab. Each button wraps one TimeStamp, and clicking it makes the parent seek
 * to that segment, stop just before its end and play. setfocus darkens, in each row, the button
 * whose index getIndex returns for a playback time, after resetting all of them. updateButtons
 * copies parent.togglestate and, only when it differs from the last copy, re-adds just the buttons
 * whose speakers are toggled on and redraws the top punchlines.
 */
package elsalia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class TimelineFrame
    extends JInternalFrame {
  public static final int BSIZE = 64;
  /**
   * How many entries getTopPunchLines is asked for, both on the first build and on every rebuild
   * in updateButtons.
   */
  public static final int TOPPUNCHLIMIT = 5;


  private Elsalia parent;

  private JPanel speakerPanel = new JPanel();
    private JScrollPane speakerScrollPane;
    private JButton[] speakerButtons;
  private JPanel scenePanel = new JPanel();
    private JScrollPane sceneScrollPane;
    private JButton[] sceneButtons;
  private JPanel punchPanel = new JPanel();
    private JScrollPane punchScrollPane;
    private JButton[] punchButtons;
  private JPanel toppunchPanel = new JPanel();
  private JScrollPane toppunchScrollPane;
  private JButton[] toppunchButtons;
  private JPanel searchPanel = new JPanel();

  /**
   * Loop counter shared by every panel builder; each listener copies its current value into its
   * own field when created, because the field keeps changing after the listener is made.
   */
  private int buttonindex;
  private Toolkit tk = Toolkit.getDefaultToolkit();
  private BorderLayout borderLayout = new BorderLayout();
  /**
   * Stays null until the first updateButtons call, which then fills it with a copy of
   * parent.togglestate to compare against on later calls.
   */
  boolean[] oldtogglestate = null;
  /**
   * color1 is the normal background, read from the last button any builder made; color2 is its
   * darker shade, which setfocus uses to mark the button for the current time.
   */
  private Color color1, color2;
  private JTabbedPane navigationTabPane = new JTabbedPane();

  public TimelineFrame(Elsalia parent) {
    // Title, then resizable, not closable, maximizable and iconifiable.
    super("Navigation", true, false, true, true);
    this.parent = parent;
    putClientProperty("JInternalFrame.isPalette", Boolean.TRUE);

    // These arrays must be sized before jbInit, since the panel builders fill them and size their
    // grids from their lengths; toppunchButtons is created later by drawtoppunchbuttons.
    speakerButtons = new JButton[parent.movieinterpreter.getSpeakerSegments().length];
    sceneButtons = new JButton[parent.movieinterpreter.getScenes().length];
    punchButtons = new JButton[parent.movieinterpreter.getPunchLines().length];
    jbInit();

    // Sits directly under the player frame and fills the parent's remaining height; for example a
    // 800-high parent, 400-high player, GAP of 5 and insets of 25 and 5 give 800-400-5-5-25 = 365.
    setLocation(0,
                parent.playerframe.getSize().height + Elsalia.GAP);
    setSize(
        parent.getSize().width,
        parent.getSize().height -
        parent.playerframe.getSize().height - Elsalia.GAP -
        getInsets().bottom - getInsets().top
        );
    setVisible(true);
  }

  /**
   * Creates a new array every call, so updateButtons can redraw the row with a different number of
   * top punchlines; FlowLayout lines the buttons up from the left.
   */
  private void drawtoppunchbuttons(final TimeStamp[] ts){
        toppunchButtons = new JButton[ts.length];
        toppunchPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonindex = 0;
        while (buttonindex < toppunchButtons.length) {
          toppunchButtons[buttonindex] = new JButton();
          toppunchButtons[buttonindex].setSize(BSIZE, BSIZE);
          // Any failure building the icon, Error included, is caught and the button shows a text
          // label with the segment id instead.
          try {
            toppunchButtons[buttonindex].setIcon(new ImageIcon(ts[buttonindex].icon));
          }
          catch (Throwable e) {
            System.out.println("No Icon for Top Punch Line Button #" + buttonindex);
            toppunchButtons[buttonindex].setText("Top Punchline #" + ts[buttonindex].id);
          }
          toppunchButtons[buttonindex].addActionListener(new ActionListener() {
            // Copied when the listener is built so each button keeps its own index and segment
            // after buttonindex moves on.
            final int bi = buttonindex;
            final TimeStamp timestamp = ts[buttonindex];

            public void actionPerformed(ActionEvent e) {
              timelineButton_actionPerformed(e, bi, timestamp);
            }
          });
          toppunchPanel.add(toppunchButtons[buttonindex], null);
          // With start 12.0 and end 15.5 the tooltip reads "name Start: 12.0s Stop: 15.5 (3.5s)".
          toppunchButtons[buttonindex].setToolTipText(
              ts[buttonindex].name + " Start: " + ts[buttonindex].starttime + "s Stop: " +
              ts[buttonindex].endtime + " (" +
              (ts[buttonindex].endtime - ts[buttonindex].starttime) + "s)");
          toppunchButtons[buttonindex].setVisible(true);
          // Overwritten on each pass, so after the loop it holds the last button's background.
          color1 = toppunchButtons[buttonindex].getBackground();

          buttonindex++;
        }
        color2 = color1.darker();
  }

  /**
   * Tabs are added in this order and each builder fills its panel and array before returning it,
   * so the arrays are complete once the constructor reaches setLocation.
   */
  void jbInit() {
    getContentPane().setLayout(borderLayout);
    getContentPane().add(navigationTabPane, BorderLayout.CENTER);

    navigationTabPane.setToolTipText("Select browsing method");
    navigationTabPane.add("Scenes", scenePanelInit());
    navigationTabPane.add("Top-5 Punchlines", toppunchPanelInit());
    navigationTabPane.add("Punchlines", punchPanelInit());
    navigationTabPane.add("Dialog", speakerPanelInit());
    navigationTabPane.add("Search", searchPanelInit());
  }

  JComponent punchPanelInit() {
    punchScrollPane = new JScrollPane(punchPanel);

    // One row with one column per punchline, so the buttons form a single horizontal strip that
    // the scroll pane scrolls.
    punchPanel.setLayout(new GridLayout(1,punchButtons.length));

    buttonindex = 0;
    while (buttonindex < punchButtons.length) {
      punchButtons[buttonindex] = new JButton();
      punchButtons[buttonindex].setSize(BSIZE, BSIZE);
      try {
        // The interpreter's array is fetched again for each access and indexed by the current
        // buttonindex.
        punchButtons[buttonindex].setIcon(new ImageIcon(parent.movieinterpreter.getPunchLines()[buttonindex].
                                                        icon));
      }
      catch (Throwable e) {
        System.out.println("No Icon for Punch Line Button #" + buttonindex);
        punchButtons[buttonindex].setText("Punchline #" +
                                          parent.movieinterpreter.getPunchLines()[buttonindex].id);
      }
      punchButtons[buttonindex].addActionListener(new ActionListener() {
        final int bi = buttonindex;
        // Taken from the array at build time; a click replays this segment.
        final TimeStamp timestamp = parent.movieinterpreter.getPunchLines()[buttonindex];

        public void actionPerformed(ActionEvent e) {
          timelineButton_actionPerformed(e, bi, timestamp);
        }
      });
      punchPanel.add(punchButtons[buttonindex], null);
      punchButtons[buttonindex].setToolTipText(
          parent.movieinterpreter.getPunchLines()[buttonindex].name + " Start: " +
          parent.movieinterpreter.getPunchLines()[buttonindex].starttime + "s Stop: " +
          parent.movieinterpreter.getPunchLines()[buttonindex].endtime + " (" +
          (parent.movieinterpreter.getPunchLines()[buttonindex].endtime -
           parent.movieinterpreter.getPunchLines()[buttonindex].starttime) + "s)");
      punchButtons[buttonindex].setVisible(true);
      color1 = punchButtons[buttonindex].getBackground();

      buttonindex++;
    }
    color2 = color1.darker();
    punchPanel.setVisible(true);
    punchScrollPane.setVisible(true);
    return punchScrollPane;
  }

  JComponent scenePanelInit() {
    sceneScrollPane = new JScrollPane(scenePanel);

    // One row with one column per scene, the same strip layout as the other rows.
    scenePanel.setLayout(new GridLayout(1,sceneButtons.length));

    buttonindex = 0;
    while (buttonindex < sceneButtons.length) {
      sceneButtons[buttonindex] = new JButton();
      sceneButtons[buttonindex].setSize(BSIZE, BSIZE);
      try {
        sceneButtons[buttonindex].setIcon(new ImageIcon(parent.movieinterpreter.getScenes()[buttonindex].
                                                        icon));
      }
      catch (Throwable e) {
        System.out.println("No Icon for Scene Button #" + buttonindex);
        sceneButtons[buttonindex].setText("Scene #" +
                                          parent.movieinterpreter.getScenes()[buttonindex].id);
      }
      sceneButtons[buttonindex].addActionListener(new ActionListener() {
        final int bi = buttonindex;
        final TimeStamp timestamp = parent.movieinterpreter.getScenes()[buttonindex];

        public void actionPerformed(ActionEvent e) {
          timelineButton_actionPerformed(e, bi, timestamp);
        }
      });
      scenePanel.add(sceneButtons[buttonindex], null);
      sceneButtons[buttonindex].setToolTipText(
          parent.movieinterpreter.getScenes()[buttonindex].id + " Start: " +
          parent.movieinterpreter.getScenes()[buttonindex].starttime + "s Stop: " +
          parent.movieinterpreter.getScenes()[buttonindex].endtime + " (" +
          (parent.movieinterpreter.getScenes()[buttonindex].endtime -
           parent.movieinterpreter.getScenes()[buttonindex].starttime) + "s)");
      sceneButtons[buttonindex].setVisible(true);
      color1 = sceneButtons[buttonindex].getBackground();

      buttonindex++;
    }
    color2 = color1.darker();
    scenePanel.setVisible(true);
    sceneScrollPane.setVisible(true);
    return sceneScrollPane;
  }

  JComponent searchPanelInit() {
    // Replaces the panel made at field initialisation with a new one holding only a centred
    // notice.
    searchPanel = new JPanel();

    searchPanel.setLayout(new BorderLayout());
    searchPanel.add(new JLabel(
        "Automatic speech recognizer output not available!",
        JLabel.CENTER), BorderLayout.CENTER);
    searchPanel.setVisible(true);
    return searchPanel;
  }

  /**
   * Synchronized with updateButtons on this frame, so a highlight pass and a panel rebuild do not
   * run at the same time. All rows are reset to color1 first, so a negative time only clears the
   * highlights.
   */
  public synchronized void setfocus(double time) {
        for (int i = 0; i < speakerButtons.length; i++) {
          speakerButtons[i].setBackground(color1);
        }
        for (int i = 0; i < punchButtons.length; i++) {
          punchButtons[i].setBackground(color1);
        }
        for (int i = 0; i < toppunchButtons.length; i++) {
          if (toppunchButtons[i] != null) toppunchButtons[i].setBackground(color1);
        }
        for (int i = 0; i < sceneButtons.length; i++) {
          sceneButtons[i].setBackground(color1);
        }

        if (time < 0.0) {
          return;
        }
    // Any index outside the array, such as a negative one, marks nothing in this row.
    int button =
        parent.movieinterpreter.getIndex(time,
                                         parent.movieinterpreter.getSpeakerSegments());
    if (button >= 0 && button < speakerButtons.length) {
      speakerButtons[button].setBackground(color2);
      speakerButtons[button].repaint();
    }
    button = parent.movieinterpreter.getIndex(time, parent.movieinterpreter.getPunchLines());
    if (button >= 0 && button < punchButtons.length) {
      punchButtons[button].setBackground(color2);
      punchButtons[button].repaint();
    }
    // Top punch buttons are matched against getLastTopPunchLines rather than getPunchLines, so the
    // index follows the order of the top punch row.
    button = parent.movieinterpreter.getIndex(time, parent.movieinterpreter.getLastTopPunchLines());
    if (button >= 0 && button < toppunchButtons.length) {
      toppunchButtons[button].setBackground(color2);
      toppunchButtons[button].repaint();
    }
    button = parent.movieinterpreter.getIndex(time, parent.movieinterpreter.getScenes());
    if (button >= 0 && button < sceneButtons.length) {
      sceneButtons[button].setBackground(color2);
      sceneButtons[button].repaint();
    }
  }

  JComponent speakerPanelInit() {
    speakerScrollPane = new JScrollPane(speakerPanel);

    // Single-row grid with one column per speaker segment, like the other strips.
    speakerPanel.setLayout(new GridLayout(1,speakerButtons.length));

    buttonindex = 0;
    while (buttonindex < speakerButtons.length) {
      speakerButtons[buttonindex] = new JButton();
      speakerButtons[buttonindex].setSize(BSIZE, BSIZE);
      try {
        speakerButtons[buttonindex].setIcon(new ImageIcon(parent.movieinterpreter.getSpeakerSegments()[buttonindex].
                                                          icon));
      }
      catch (Throwable e) {
        System.out.println("No Icon for Speaker Button #" + buttonindex);
        // Speaker buttons fall back to the segment name, not an id.
        speakerButtons[buttonindex].setText(parent.movieinterpreter.getSpeakerSegments()[buttonindex].
                                            name);
      }
      speakerButtons[buttonindex].addActionListener(new ActionListener() {
        final int bi = buttonindex;
        final TimeStamp timestamp = parent.movieinterpreter.getSpeakerSegments()[buttonindex];

        public void actionPerformed(ActionEvent e) {
          timelineButton_actionPerformed(e, bi, timestamp);
        }
      });
      speakerPanel.add(speakerButtons[buttonindex], null);
      speakerButtons[buttonindex].setToolTipText(
          parent.movieinterpreter.getSpeakerSegments()[buttonindex].name + " Start: " +
          parent.movieinterpreter.getSpeakerSegments()[buttonindex].starttime + "s Stop: " +
          parent.movieinterpreter.getSpeakerSegments()[buttonindex].endtime + " (" +
          (parent.movieinterpreter.getSpeakerSegments()[buttonindex].endtime -
           parent.movieinterpreter.getSpeakerSegments()[buttonindex].starttime) + "s)");
      speakerButtons[buttonindex].setVisible(true);
      color1 = speakerButtons[buttonindex].getBackground();

      buttonindex++;
    }
    color2 = color1.darker();
    speakerPanel.setVisible(true);
    speakerScrollPane.setVisible(true);
    return speakerScrollPane;
  }

  /**
   * Seeks to the segment start and sets the stop time 0.1 before its end, then plays; a segment
   * from 12.0 to 15.5 plays until 15.4.
   */
  void timelineButton_actionPerformed(ActionEvent e,
                                      int i,
                                      TimeStamp ts) {
    parent.settime(ts.starttime);
    parent.setStoptime(ts.endtime - 0.1);
    parent.play();
  }

  /**
   * The first build passes every speaker name, so the top punchlines start unfiltered;
   * updateButtons later passes only the enabled names.
   */
  JComponent toppunchPanelInit() {
        toppunchScrollPane = new JScrollPane(toppunchPanel);
        drawtoppunchbuttons(parent.movieinterpreter.getTopPunchLines(TOPPUNCHLIMIT, parent.movieinterpreter.getSpeakerNames()));
    toppunchPanel.setVisible(true);
    toppunchScrollPane.setVisible(true);
    return toppunchScrollPane;
  }

  synchronized void updateButtons(){
        // Rebuild the panels only when a toggle state has changed
        boolean needupdate=false;
        // On the first call the current state is copied and a rebuild is forced.
        if (oldtogglestate==null) {
           oldtogglestate=new boolean[parent.togglestate.length];
           for (int i=0;i<oldtogglestate.length;i++){ oldtogglestate[i]=parent.togglestate[i]; }
           needupdate=true;
        }
        // Compares before copying so a change is noticed; the copy then becomes the baseline for
        // the next call, assuming togglestate keeps its length.
        for (int i=0;i<oldtogglestate.length;i++) if (oldtogglestate[i]!=parent.togglestate[i]) needupdate=true;
        for (int i=0;i<oldtogglestate.length;i++) oldtogglestate[i]=parent.togglestate[i];
        if (!needupdate) return;

        TimeStamp[] ts;
        speakerPanel.removeAll();
        ts=parent.movieinterpreter.getSpeakerSegments();
        for (int n = 0; n < speakerButtons.length; n++) {
                // A segment's id is used as its index into togglestate; buttons whose entry is off
                // are left out of the panel.
                if (parent.togglestate[ts[n].id]) speakerPanel.add(speakerButtons[n]);
        }
        speakerScrollPane.validate();
        punchPanel.removeAll();
        ts=parent.movieinterpreter.getPunchLines();
        for (int n = 0; n < punchButtons.length; n++) {
                if (parent.togglestate[ts[n].id]) punchPanel.add(punchButtons[n]);
        }
        punchScrollPane.validate();
        scenePanel.removeAll();
        ts=parent.movieinterpreter.getScenes();
        String[] sns=parent.movieinterpreter.getSpeakerNames();
        String[] speakernames=new String[sns.length];
        // Speakers toggled off are replaced by an empty string so only enabled names can match
        // below; names {"A","B"} with toggles {true,false} become {"A",""}.
        for (int n = 0; n < speakernames.length; n++) if (parent.togglestate[n]) speakernames[n]=sns[n]; else speakernames[n]="";
        for (int n = 0; n < sceneButtons.length; n++){
            boolean ok=false;
            for (int j=0;j<speakernames.length;j++){
                // A scene is kept if any of its names equals an enabled speaker name; with the
                // example above a scene naming only "B" is dropped and one naming "A" and "B" is
                // kept.
                if (Arrays.asList(ts[n].names).contains(speakernames[j])) ok=true;
            }
            if (ok) scenePanel.add(sceneButtons[n]);
        }
        sceneScrollPane.revalidate();
        toppunchPanel.removeAll();
        // Builds new top punch buttons from the filtered names, replacing the old array.
        drawtoppunchbuttons(parent.movieinterpreter.getTopPunchLines(TOPPUNCHLIMIT, speakernames));
        toppunchScrollPane.revalidate();
  }
}
