/*
 * An internal frame wrapping a JMF MediaPlayer bean. The constructor downloads the whole video
 * into memory through load, showing a progress dialog, then feeds the bytes to the player as a
 * ByteBufferDataSource. The content type for that source comes from a temporary JMF data source.
 * Controller events close the dialog after prefetch, force a relayout and clear the stop time on
 * every seek and at end of media. The stop time is shared with the control thread through
 * synchronized methods, and a negative value means none is set.
 */
package elsalia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaTimeSetEvent;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.media.bean.playerbean.MediaPlayer;
import javax.media.protocol.DataSource;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class PlayerFrame
    extends JInternalFrame
    implements ControllerListener
{

    /**
     * The download buffer grows by this amount each time it fills.
     */
    public static final int CACHEINCREASE = 1024 * 1024 * 5;

    public static final int CONTROLS = 32;

    // 30M initial cache for the downloaded video
    private byte[] cache = new byte[1024 * 1024 * 30];

    private JDialog dialog;

    public FrameGrabber framegrabber;

    Elsalia parent;

    private MediaPlayer playerBean;

    /**
     * Negative means no stop time.
     */
    private double stoptime = -1;

    private boolean videoloaded = false;

    public PlayerFrame(Elsalia parent)
    {
        // Titled "Video", resizable, not closable, maximizable and iconifiable.
        super("Video", true, false, true, true);

        ControlPanelPatch.apply();
        playerBean = new MediaPlayer();
        Manager.setHint(Manager.CACHING, new Boolean(false));
        Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, new Boolean(false));

        this.parent = parent;
        this.putClientProperty("JInternalFrame.isPalette", Boolean.TRUE);

        try {
            // The temporary source only supplies the content type and is disconnected afterwards;
            // any failure is printed and leaves the player without data.
            URL u = new URL(parent.getDocumentBase(), parent.videourl);
            DataSource dummy = Manager.createDataSource(u);
            ByteBufferDataSource bbds = new ByteBufferDataSource(load(u),
                dummy.getContentType());
            dummy.disconnect();
            bbds.connect();

            playerBean.setDataSource(bbds);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        playerBean.setPlaybackLoop(false);
        playerBean.setCachingControlVisible(true);
        playerBean.setPopupActive(false);
        playerBean.addControllerListener(this);
        getContentPane().add(playerBean);
        playerBean.setSize(640, 512);
        this.setBounds(playerBean.getBounds());
        this.setLocation(0, 0);
        this.setVisible(true);
        // Prefetch completion later arrives in controllerUpdate, which finishes setup.
        playerBean.realize();
        playerBean.prefetch();

    }

    public void controllerUpdate(ControllerEvent controllerEvent)
    {
        // Get this when the internal players are realized.

        if(controllerEvent instanceof RealizeCompleteEvent) {
            repaint();
        }
        else {
            if(controllerEvent instanceof PrefetchCompleteEvent) {
                repaint();
                // The dialog exists only if load ran.
                if(dialog != null) {
                    dialog.dispose();
                }
                // Resize back and forth to force a relayout of the player
                this.setSize(new Dimension(this.getSize().width + 1, this
                    .getSize().height));
                parent.repaint();
                try {
                    Thread.sleep(5);
                }
                catch(Throwable t) {
                    ;
                }
                this.setSize(new Dimension(this.getSize().width - 1, this
                    .getSize().height));
                parent.repaint();
                // JMF's JPEG renderer draws a frame only when the time changes
                settime(getTime() + 1);
                // Together these leave the media time unchanged, for example 0 to 1 and back to 0.
                settime(getTime() - 1);
            }
            else if(controllerEvent instanceof MediaTimeSetEvent) {
                // Any seek, including the two above, clears the stop time.
                resetstoptime();
            }
            else if(controllerEvent instanceof EndOfMediaEvent) {
                resetstoptime();
                parent.updateToggleButtons();
            }
        }
    }

    public void destroy()
    {
        if(playerBean != null) {
            playerBean.stop();
        }
        if(playerBean != null) {
            playerBean.deallocate();
        }
    }

    synchronized double getStopTime()
    {
        // Reporting Double.MAX_VALUE when none is set lets callers compare without checking.
        if(stoptime < 0) {
            return Double.MAX_VALUE;
        }
        else {
            return stoptime;
        }
    }

    public double getTime()
    {
        return playerBean.getMediaTime().getSeconds();
    }

    synchronized boolean hasStopTime()
    {
        return (stoptime >= 0);
    }

    /**
     * A second call returns the cached bytes without reading again. Otherwise it reads to end of
     * stream, growing the buffer when full. A 32 MB video fills the 30 MB buffer, grows it to 35
     * MB, and is then trimmed to 32 MB.
     */
    public ByteBuffer load(URL u)
        throws Exception
    {
        if(videoloaded) {
            return ByteBuffer.wrap(cache);
        }

        BufferedInputStream bi = new BufferedInputStream(u.openStream());

        int pos = 0;

        JProgressBar pb = new JProgressBar();
        dialog = new JDialog();
        dialog.setTitle(parent.getParameter("name", "Joke-o-mat Seinfeld Demo"));
        dialog.getContentPane().setLayout(new BorderLayout());
        // The user cannot close the dialog; it is disposed after prefetch completes.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        pb.setIndeterminate(true);
        JLabel label = new JLabel("Connecting...                                 ");
        dialog.getContentPane().add(label, BorderLayout.NORTH);
        dialog.getContentPane().add(pb, BorderLayout.CENTER);

        dialog.pack();
        dialog.setVisible(true);
        dialog.setLocationRelativeTo(parent);
        int res;
        do {
            // Integer division, so 3.5 MB shows as 3.
            label.setText("Retrieving video...(" + (pos / (1024 * 1024)) + " MB)");

            // The buffer grows only when no space is left, so read never gets a zero length, which
            // would return 0 and loop without progress.
            if((cache.length - pos) == 0) {
                byte[] cache2 = new byte[cache.length + CACHEINCREASE];
                System.arraycopy(cache, 0, cache2, 0, cache.length);
                cache = cache2;
            }
            res = bi.read(cache, pos, (cache.length - pos));
            if(res > 0) {
                pos += res;
            }
        } while(res != -1);

        bi.close();
        // Trimming makes the wrapped buffer's capacity equal the video size.
        cache = Arrays.copyOf(cache, pos);
        System.gc();

        label.setText("Loading icons...");
        // The interpreter's icons load while the dialog is still showing.
        parent.movieinterpreter.loadIcons(parent);
        label.setText("Initializing...");

        videoloaded = true;
        return ByteBuffer.wrap(cache);
    }

    public void play()
    {
        playerBean.start();
    }

    public void redraw()
    {
        playerBean.repaint();
    }

    public synchronized void resetstoptime()
    {
        stoptime = -1;
    }

    public synchronized void setStoptime(double secs)
    {
        // A negative value has the same effect as resetstoptime.
        stoptime = secs;
    }

    public void settime(double secs)
    {
        // Seeking makes JMF post a MediaTimeSetEvent, which controllerUpdate answers by clearing
        // the stop time.
        playerBean.setMediaTime(new Time(secs));
    }

    public void stop()
    {
        if(playerBean != null) {
            playerBean.stop();
        }
    }
}
