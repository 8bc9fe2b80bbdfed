/*
 * Serves an in-memory media buffer to JMF as a pull data source: connect() wraps a duplicate of
 * the buffer in one seekable stream, and getStreams() hands that stream out. The stream reads,
 * seeks and reports its position on its own ByteBuffer view, never blocks, and takes its
 * descriptor from the outer content type.
 */
package elsalia;

import java.nio.ByteBuffer;

import javax.media.Duration;
import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.Seekable;

/** A JMF pull data source over a video that is already in memory. */
public class ByteBufferDataSource
    extends PullDataSource
{
    private ByteBuffer buffer;

    private String contentType;

    private PullSourceStream[] streams;

    public ByteBufferDataSource(ByteBuffer buffer, String contentType)
    {
        this.buffer = buffer;
        this.contentType = contentType;
    }

    public void connect()
    {
        // Duplicate shares the bytes but has its own position and limit, so reads and seeks never
        // move the caller's buffer, and each connect starts a fresh stream at the buffer's current
        // position.
        streams = new PullSourceStream[] { new ByteBufferSourceStream(buffer
            .duplicate()) };
    }

    public void disconnect()
    {
        streams = null;
    }

    public String getContentType()
    {
        return contentType;
    }

    public Object getControl(String controlType)
    {
        return null;
    }

    public Object[] getControls()
    {
        return new Object[0];
    }

    public Time getDuration()
    {
        return Duration.DURATION_UNKNOWN;
    }

    public PullSourceStream[] getStreams()
    {
        // Null until connect() runs, and null again after disconnect().
        return streams;
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    class ByteBufferSourceStream
        implements PullSourceStream, Seekable
    {
        private ByteBuffer data;

        ByteBufferSourceStream(ByteBuffer data)
        {
            this.data = data;
        }

        public boolean endOfStream()
        {
            return !data.hasRemaining();
        }

        public ContentDescriptor getContentDescriptor()
        {
            return new ContentDescriptor(contentType);
        }

        public long getContentLength()
        {
            // Counts from index zero up to the limit, whatever the current position.
            return data.limit();
        }

        public Object getControl(String controlType)
        {
            return null;
        }

        public Object[] getControls()
        {
            return new Object[0];
        }

        public boolean isRandomAccess()
        {
            return true;
        }

        public synchronized int read(byte[] b, int off, int len)
        {
            if(!data.hasRemaining()) {
                return -1;
            }
            // Caps the copy at what is left: with 100 bytes remaining and len 4096, 100 bytes are
            // copied and returned, and the next call returns -1.
            len = Math.min(len, data.remaining());
            data.get(b, off, len);
            return len;
        }

        public synchronized long seek(long where)
        {
            // Clamps the target into 0..limit before the int cast: with limit 1000, seek(-5) lands
            // at 0 and seek(5000) at 1000, where endOfStream() turns true.
            data.position((int)Math.max(0, Math.min(where, data.limit())));
            return data.position();
        }

        public synchronized long tell()
        {
            return data.position();
        }

        public boolean willReadBlock()
        {
            return false;
        }
    }
}
