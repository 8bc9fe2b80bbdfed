/*
 * Starts the browser through its main, as a user would, then drives its Swing tree: the helpers
 * find components by type under the applet, read a Navigation tab's buttons on the event thread,
 * and toggle actor checkboxes there. The tests check which windows and buttons appear, that a
 * click plays only its segment, that the playing turn is highlighted, and that unchecking actors
 * hides and restores their segments. All tests share the one applet started once in start, so each
 * test leaves the actors as it found them.
 */
package elsalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.media.Controller;
import javax.media.bean.playerbean.MediaPlayer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The browser, started through its main on the sample (in target/sample). */
public class ElsaliaTest
{
    static Elsalia applet;

    @BeforeClass
    public static void start()
        throws Exception
    {
        Elsalia.main(new String[] { "episode.rttm" });
        for(Frame f : Frame.getFrames()) {
            if(f instanceof JFrame) {
                // If more than one JFrame is open, the last one found wins; its first content
                // child must be the Elsalia panel or the cast fails.
                applet = (Elsalia)((JFrame)f).getContentPane().getComponent(0);
            }
        }
        MediaPlayer player = find(applet, MediaPlayer.class).get(0);
        // Polls at most 100 times 100 ms, about 10 s; a player still below Prefetched then is left
        // for the assertions to catch.
        for(int i = 0; i < 100 && player.getState() < Controller.Prefetched; i++) {
            Thread.sleep(100);
        }
    }

    static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        // Depth-first, a parent before its children, so list indexes follow the tree order; actor
        // relies on this for the checkbox order.
        for(Component child : c.getComponents()) {
            if(type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if(child instanceof Container) {
                // A match's own children are searched too, since every Swing component is a
                // Container.
                found.addAll(find((Container)child, type));
            }
        }
        return found;
    }

    /** The buttons that a Navigation tab shows. */
    static List<JButton> tab(String title)
        throws Exception
    {
        JTabbedPane tabs = find(applet, JTabbedPane.class).get(0);
        // indexOfTab gives -1 for an unknown title, making getComponentAt throw; the tab must hold
        // a scroll pane whose view holds only buttons.
        Container panel = (Container)((JScrollPane)tabs.getComponentAt(tabs
            .indexOfTab(title))).getViewport().getView();
        List<JButton> buttons = new ArrayList<JButton>();
        // Read on the event thread so updates queued by earlier toggles are done first.
        SwingUtilities.invokeAndWait(() -> {
            for(Component b : panel.getComponents()) {
                buttons.add((JButton)b);
            }
        });
        return buttons;
    }

    static List<String> tips(String title)
        throws Exception
    {
        List<String> tips = new ArrayList<String>();
        for(JButton b : tab(title)) {
            // Drops everything from the first " (" on, so "X (Y)" compares as "X".
            tips.add(b.getToolTipText().replaceAll(" \\(.*", ""));
        }
        return tips;
    }

    static JButton button(String title, String tooltip)
        throws Exception
    {
        for(JButton b : tab(title)) {
            // A prefix match returns the first such button in tab order, so "ELAINE" gets ELAINE's
            // earliest turn; no match gives null.
            if(b.getToolTipText().startsWith(tooltip)) {
                return b;
            }
        }
        return null;
    }

    static void actor(int i, boolean on)
        throws Exception
    {
        JCheckBox box = find(applet, JCheckBox.class).get(i);
        SwingUtilities.invokeAndWait(() -> box.setSelected(on));
    }

    @Test
    public void opensTheVideoActorsAndNavigation()
        throws Exception
    {
        List<String> titles = new ArrayList<String>();
        for(JInternalFrame f : find(applet, JInternalFrame.class)) {
            titles.add(f.getTitle());
        }
        assertEquals(List.of("Video", "Actors", "Navigation"), titles);

        MediaPlayer player = find(applet, MediaPlayer.class).get(0);
        assertTrue(player.getState() >= Controller.Prefetched);
        assertNotNull(player.getVisualComponent());
        assertEquals(5, find(applet, JCheckBox.class).size());
        assertEquals(2, tab("Scenes").size());
        assertEquals(3, tab("Top-5 Punchlines").size());
        assertEquals(3, tab("Punchlines").size());
        assertEquals(8, tab("Dialog").size());
        // the player gets the video's bytes and no more
        assertEquals(new File("episode.mov").length(), applet.playerframe
            .load(null).remaining());
    }

    @Test
    public void aClickPlaysItsSegmentAndStopsAtItsEnd()
        throws Exception
    {
        JButton jerry = button("Dialog", "JERRY Start: 2.0s Stop: 5.0");
        SwingUtilities.invokeAndWait(() -> jerry.doClick());

        // Read right after the click: playback must start at the segment's 2.0 s start.
        double t = applet.playerframe.getTime();
        assertTrue("starts at 2 s: " + t, t >= 2.0 && t < 2.5);
        Thread.sleep(4000);
        t = applet.playerframe.getTime();
        // Four seconds after starting at 2.0 s an unstopped player would be near 6 s, so the
        // 4.6–5.2 window shows it halted at 5.0.
        assertTrue("stops at 5 s: " + t, t > 4.6 && t < 5.2);
        Thread.sleep(500);
        // Still the same time half a second later, within 1 ms, so the player is not running.
        assertEquals(t, applet.playerframe.getTime(), 0.001);
    }

    @Test
    public void theDialogButtonOfTheTurnPlayingIsHighlighted()
        throws Exception
    {
        JButton kramer = button("Dialog", "KRAMER Start: 21.0s");
        SwingUtilities.invokeAndWait(() -> kramer.doClick());
        // One second after a start at 21.0 s the player is inside KRAMER's turn.
        Thread.sleep(1000);

        JButton elaine = button("Dialog", "ELAINE");
        JButton newman = button("Dialog", "NEWMAN");
        // setfocus, which the player's thread calls, holds this lock
        synchronized(find(applet, TimelineFrame.class).get(0)) {
            // ELAINE's button is not playing, so its colour serves as the unhighlighted baseline.
            Color normal = elaine.getBackground();
            assertEquals(normal.darker(), kramer.getBackground());
            assertEquals(normal, newman.getBackground());
        }
    }

    @Test
    public void uncheckingActorsHidesTheirSegments()
        throws Exception
    {
        // actors in order of appearance: JERRY, GEORGE, ELAINE, KRAMER, NEWMAN
        List<JButton> dialog = tab("Dialog");
        // Kept to compare after restoring; List equality uses JButton's identity equals, so the
        // same button objects must come back.
        List<JButton> punchlines = tab("Punchlines");
        // Index 3 is KRAMER in the appearance order.
        actor(3, false);

        assertEquals(7, tab("Dialog").size());
        assertEquals(2, tab("Punchlines").size());
        // ELAINE's laughter lasts 2 s, JERRY's 1.5 s
        assertEquals(List.of("ELAINE Start: 16.0s Stop: 21.0",
            "JERRY Start: 2.0s Stop: 6.5"), tips("Top-5 Punchlines"));

        actor(0, false);
        // ELAINE, the first to speak after the music, keeps the second scene
        assertEquals(2, tab("Scenes").size());
        assertEquals(List.of("ELAINE Start: 16.0s Stop: 21.0"),
            tips("Top-5 Punchlines"));
        // Called directly rather than through a checkbox; index 2 is ELAINE.
        applet.toggleSpeaker(2, false);
        assertEquals(List.of("0 Start: 0.0s Stop: 15.0"), tips("Scenes"));
        assertEquals(List.of(), tips("Top-5 Punchlines"));
        assertEquals(3, tab("Dialog").size());

        // Re-enabled in the reverse order of disabling.
        applet.toggleSpeaker(2, true);
        actor(0, true);
        actor(3, true);
        assertEquals(dialog, tab("Dialog"));
        assertEquals(punchlines, tab("Punchlines"));
        assertEquals(2, tab("Scenes").size());
        assertEquals(3, tab("Top-5 Punchlines").size());
    }
}
