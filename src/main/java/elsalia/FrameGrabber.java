package elsalia;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Manager;
import javax.media.Player;
import javax.media.Time;
import javax.media.control.FrameGrabbingControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.util.BufferToImage;
import javax.swing.ImageIcon;

/** Grabs frames from a video through a JMF player. */
public class FrameGrabber
{
    private FrameGrabbingControl grabber;

    private Player player;

    public FrameGrabber(DataSource source)
        throws Exception
    {
        player = Manager.createRealizedPlayer(source);
        grabber = (FrameGrabbingControl)player
            .getControl("javax.media.control.FrameGrabbingControl");
    }

    /** Releases the player and what it holds. */
    public void close()
    {
        player.close();
    }

    public static BufferedImage toBufferedImage(Image image)
    {
        if(image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        // ImageIcon waits until the image is loaded
        image = new ImageIcon(image).getImage();
        // TYPE_INT_RGB has no alpha, so transparent pixels come out black, the new image's fill.
        BufferedImage bimg = new BufferedImage(image.getWidth(null), image
            .getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics g = bimg.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bimg;
    }

    public static void writeJPG(File file, BufferedImage image)
        throws IOException
    {
        ImageIO.write(image, "jpg", file);
    }

    /** One image of w x h per time (in seconds), in the order of the times. */
    public Image[] grabmany(double[] times, int w, int h)
    {
        // An empty times array gives an empty result.
        Image[] images = new Image[times.length];
        for(int i = 0; i < times.length; i++) {
            // Setting the media time renders the frame at that time
            player.setMediaTime(new Time(times[i]));
            Buffer frame = grabber.grabFrame();
            Image image;
            // JPEG frames carry compressed bytes that the toolkit decodes from offset and length;
            // other formats are converted by BufferToImage.
            if(VideoFormat.JPEG.equalsIgnoreCase(frame.getFormat().getEncoding())) {
                image = Toolkit.getDefaultToolkit().createImage(
                    (byte[])frame.getData(), frame.getOffset(), frame.getLength());
            }
            else {
                image = new BufferToImage((VideoFormat)frame.getFormat())
                    .createImage(frame);
            }
            // getScaledInstance scales lazily and does not return a BufferedImage, so pass the
            // result through toBufferedImage before writeJPG. A negative w or h keeps the aspect
            // ratio, e.g. w 64 and h -1 on a 320x240 frame gives 64x48.
            images[i] = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        }
        return images;
    }
}
