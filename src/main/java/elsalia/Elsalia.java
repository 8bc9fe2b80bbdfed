/*
 * An applet, also runnable as a desktop program through main, that reads an rttm timestamp file
 * and a video location from its parameters and builds an interpreter from them in init. On the
 * first start it places a video player frame, a speaker selection frame and a timeline frame on a
 * desktop pane. It also starts a thread that polls the player's position. The frames and the
 * thread call back into this class (play, settime, setStoptime, tlfocus, toggleSpeaker) to steer
 * the player and the timeline. init must run before start, because start uses the interpreter and
 * the desktop pane that init creates.
 */
package elsalia;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;

public class Elsalia
    extends JApplet
{
    public static int GAP = 5;

    private JDesktopPane desktop;

    /**
     * Base for relative parameter URLs, used only in standalone mode; the applet path asks the
     * browser instead.
     */
    URL documentbase = null;

    /**
     * Set by main before any parameter is read; it switches parameter and base lookups from the
     * applet context to system properties.
     */
    private boolean isStandalone = false;

    public SeinfeldInterpreter movieinterpreter;

    private double offset = 0.0;

    private PlayerControlThread pct;

    PlayerFrame playerframe;

    private SpeakerSelectFrame slframe;

    private boolean started = false;

    String timestampfile;

    private TimelineFrame tlframe;

    /**
     * One flag per speaker name, all true after init; toggleSpeaker changes single entries.
     */
    boolean[] togglestate;

    String videourl;

    /** Construct the applet. */
    public Elsalia()
    {
        // A relative file URL, so in standalone mode the rttm and video paths resolve against the
        // program's working location.
        try {
            documentbase = new URL("file:index.html");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Destroy the applet. */
    @Override
    public void destroy()
    {
        try {
            // The control thread's loop is stopped first so it no longer polls the player, and the
            // player is then stopped and freed before the frames are disposed. Any exception, such
            // as from fields still null because start never ran, is swallowed.
            pct.stopit();
            pct.stop();
            playerframe.stop();
            playerframe.destroy();
            tlframe.dispose();
            slframe.dispose();
            playerframe.dispose();

            started = false;

        }
        catch(Throwable t) {
            ;
        }
    }

    /** Get Applet information. */
    @Override
    public String getAppletInfo()
    {
        return "Applet Information";
    }

    /**
     * Returns the appropriate base URL.
     * 
     * @return URL returns the appropriate base URL.
     */
    @Override
    public URL getDocumentBase()
    {
        return isStandalone ? documentbase : super.getDocumentBase();
    }

    /** Return the value of an applet parameter. */
    @Override
    public String getParameter(String key)
    {
        return (isStandalone ? System.getProperty(key) : super.getParameter(key));
    }

    /** Return the value of an applet parameter or the default value. */
    public String getParameter(String key, String def)
    {
        // In applet mode a missing parameter, not an empty one, falls back to def.
        return isStandalone ?
            System.getProperty(key, def)
            : ((super.getParameter(key) != null) ?
            super.getParameter(key) : def);
    }

    /** Get parameter information. */
    @Override
    public String[][] getParameterInfo()
    {
        String[][] pinfo = {
            { "videofile", "String", "The URL of the video to show." },
            { "speakernameN", "String",
                "Then name of speaker N." },
            { "rttmfile", "String", "The URL of the rttm file." },
            { "offset", "double",
                "Offset (in sec) to add to each timestamp." } };
        return pinfo;
    }

    /**
     * Scans prefix0, prefix1, ... and stops at the first missing index, so "speakername0" and
     * "speakername1" present with "speakername2" absent yields two values, and a missing prefix0
     * yields an empty array.
     */
    String[] getParameters(String prefix)
    {
        int i = 0;
        ArrayList al = new ArrayList();
        String tmp = null;
        do {
            tmp = getParameter((prefix + i), null);
            if(tmp != null) {
                al.add(tmp);
            }
            i++;
        } while(tmp != null);
        return (String[])al.toArray(new String[0]);
    }

    /** Initialize the applet. */
    @Override
    public void init()
    {
        System.err
            .println("Joke-o-mat browser copyright (c) 2009 by Example Research Lab. "
                + "All rights reserved.");

        videourl = getParameter("videofile");
        timestampfile = getParameter("rttmfile");
        try {
            // An unparsable offset is printed and the offset stays 0.0.
            String off = getParameter("offset");
            if(off != null) {
                offset = Double.parseDouble(off);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // Any failure to resolve or read the rttm file aborts init with a RuntimeException
            // naming the file.
            URL rttm = new URL(getDocumentBase(), timestampfile);
            movieinterpreter = new SeinfeldInterpreter(rttm, videourl, offset);

            // The video name is replaced by the one the interpreter reports, so the videofile
            // parameter only seeds it.
            videourl = SeinfeldInterpreter.getVideoFile();
        }
        catch(Exception e) {
            throw new RuntimeException("Cannot read " + timestampfile, e);
        }

        // A name with no dot anywhere gets ".mov" appended, so "episode1" becomes "episode1.mov"
        // while "clip.mpg" is kept as is.
        if(videourl.indexOf(".") == -1) {
            videourl = videourl + ".mov";
        }

        togglestate = new boolean[movieinterpreter.getSpeakerNames().length];
        for(int i = 0; i < togglestate.length; i++) {
            togglestate[i] = true;
        }

        jbInit();
    }

    // Component initialization
    private void jbInit()
    {
        desktop = new JDesktopPane();
        Container content = getContentPane();
        content.add(desktop, BorderLayout.CENTER);
    }

    /** Main method. */
    public static void main(String[] args)
    {
        // The applet is given 10 by 32 pixels less than the 800x700 frame, leaving room for the
        // frame's border and title bar.
        Elsalia applet = new Elsalia();
        applet.isStandalone = true;
        JFrame frame = new JFrame();
        frame.setTitle("Application Frame");
        frame.setSize(800, 700);
        applet.setSize(frame.getWidth() - 10, frame.getHeight() - 32);
        frame.getContentPane().add(applet);
        applet.setVisible(true);
        applet.validate();

        if(args.length > 0) {
            // The first argument is stored as a system property so the standalone getParameter
            // finds it as rttmfile.
            System.setProperty("rttmfile", args[0]);
        }
        if(applet.getParameter("rttmfile") == null) {
            System.out.println("Usage:");
            System.out
                .println("java -Xmx1024M -cp jmf.jar:mediaplayer.jar:mmchallenge.jar"
                    + " elsalia.Elsalia <input.rttm>");
            System.exit(1);
        }

        applet.init();
        // Center the window
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering on a 1920x1080 screen puts the 800x700 frame at (560, 190).
        frame.setLocation((d.width - frame.getSize().width) / 2,
            (d.height - frame.getSize().height) / 2);
        frame.setVisible(true);
        frame.validate();
        applet.start(); // as a browser starts an applet that it shows
    }

    public void play()
    {
        playerframe.play();
    }

    public void setStoptime(double secs)
    {
        playerframe.setStoptime(secs);
    }

    public void settime(double secs)
    {
        playerframe.settime(secs);
    }

    /** Start the applet. */
    @Override
    public void start()
    {
        // Only the first start builds the frames and the thread; later calls do nothing.
        // PlayerFrame must exist before the thread is created, and its constructor downloads the
        // whole video first.
        if(!started) {
            desktop.add(playerframe = new PlayerFrame(this));
            desktop.add(slframe = new SpeakerSelectFrame(this));
            desktop.add(tlframe = new TimelineFrame(this));

            pct = new PlayerControlThread(this, playerframe, movieinterpreter
                .getSpeakerSegments());
            pct.start();

            started = true;
        }

    }

    /** Stop the applet. */
    @Override
    public void stop()
    {
    }

    /**
     * Called from the control thread, not the Swing event thread.
     */
    public void tlfocus(double time)
    {
        tlframe.setfocus(time);
    }

    public void toggleSpeaker(int speaker, boolean onoff)
    {
        // The speaker index must lie within the speaker name count; both the stored state and the
        // checkbox in the selection frame are updated.
        togglestate[speaker] = onoff;
        slframe.speakerToggles[speaker].setSelected(onoff);
    }

    public void updateTimeStampsButtons()
    {
        tlframe.updateButtons();
    }

    public void updateToggleButtons()
    {
    }

}
