package elsalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * SeinfeldInterpreter's main, run as its users run it, in a copy of the sample
 * (the tests run in target/sample). The sample video's red is 6 times the
 * second.
 */
public class IconExtractorTest
{
    static Process run(File dir, String... args)
        throws Exception
    {
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Stderr joins stdout, and the file is truncated on each run, so each usage check reads
        // only the latest run.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(
            true).redirectOutput(new File(dir, "output.txt")).start();
        // JMF's threads keep a program that failed in main running
        if(!p.waitFor(60, TimeUnit.SECONDS)) {
            // Waiting again after the kill makes exitValue safe to call; a killed process gives a
            // nonzero exit.
            p.destroyForcibly().waitFor();
        }
        return p;
    }

    static int red(File icon)
        throws Exception
    {
        BufferedImage img = ImageIO.read(icon);
        assertEquals(64, img.getWidth());
        assertEquals(64, img.getHeight());
        // Red channel, bits 16 to 23, of the centre pixel.
        return (img.getRGB(32, 32) >> 16) & 0xff;
    }

    @Test
    public void writesAnIconOfTheRightFrameForEverySegmentAndActor()
        throws Exception
    {
        Path dir = Files.createTempDirectory("sample");
        for(String f : new String[] { "episode.rttm", "episode.mov" }) {
            Files.copy(Path.of(f), dir.resolve(f),
                StandardCopyOption.REPLACE_EXISTING);
        }

        // A relative URL, resolved against the working directory dir.
        assertEquals(0, run(dir.toFile(), "elsalia.SeinfeldInterpreter",
            "file:episode.rttm").exitValue());

        // 2 scenes, 8 turns and 3 punchlines with 13 distinct midpoints
        File[] icons = dir.resolve("icons").toFile().listFiles();
        // 13 time-named icons plus one per actor.
        assertEquals(13 + 5, icons.length);
        for(File icon : icons) {
            String name = icon.getName().replace(".jpg", "");
            if(name.matches("[0-9]+")) {
                // The name is tenths of a second: "35" is 3.5 s, red 21. The tolerance of 8
                // absorbs JPEG loss.
                double t = Integer.parseInt(name) / 10.0;
                assertEquals(name, 6 * t, red(icon), 8);
            }
        }
        // each actor's icon is from the middle of the actor's longest turn
        assertEquals(6 * 3.5, red(dir.resolve("icons/JERRY.jpg").toFile()), 8);
        // NEWMAN's expected red is 6 x 34 = 204.
        assertEquals(6 * 34, red(dir.resolve("icons/NEWMAN.jpg").toFile()), 8);
    }

    @Test
    public void bothProgramsPrintTheirUsageWithoutAnRttm()
        throws Exception
    {
        File dir = Files.createTempDirectory("usage").toFile();
        File output = new File(dir, "output.txt");
        assertEquals(1, run(dir, "elsalia.SeinfeldInterpreter").exitValue());
        assertTrue(Files.readString(output.toPath()).contains("<rttmfile as URL>"));
        // A plain path instead of a URL is rejected too.
        assertEquals(1, run(dir, "elsalia.SeinfeldInterpreter", "episode.rttm")
            .exitValue());
        assertTrue(Files.readString(output.toPath()).contains("<rttmfile as URL>"));
        assertEquals(1, run(dir, "elsalia.Elsalia").exitValue());
        assertTrue(Files.readString(output.toPath()).startsWith("Usage:"));
        // an RTTM that cannot be read stops the browser with the reason
        assertEquals(1, run(dir, "elsalia.Elsalia", "missing.rttm").exitValue());
        assertFalse(Files.readString(output.toPath()).contains(
            "NullPointerException"));
    }
}
