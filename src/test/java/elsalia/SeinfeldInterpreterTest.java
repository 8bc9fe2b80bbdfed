/*
 * Checks SeinfeldInterpreter on RTTM text written to temporary files: which lines are kept, how
 * turns merge, where scenes split, how punchlines extend over laughter, and how top punchlines and
 * index lookups are chosen. The video file name is read back through a static getter, so it
 * reflects the most recent parse.
 */
package elsalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The timeline rules that every tab and the icon extractor rest on. */
public class SeinfeldInterpreterTest
{
    /**
     * Columns after the id and channel are start and duration: "4.00 3.00" for JERRY covers
     * 4.0–7.0; music and laughter lines mark non-speech.
     */
    static final String EPISODE = "SPEAKER ep 1 0.00 4.00 <NA> <NA> music <NA>\n"
        + "SPEAKER ep 1 4.00 3.00 <NA> <NA> JERRY <NA>\n"
        + "SPEAKER ep 1 7.00 1.50 <NA> <NA> laughter <NA>\n"
        + "SPEAKER ep 1 8.50 2.50 <NA> <NA> GEORGE <NA>\n"
        + "SPEAKER ep 1 11.00 2.00 <NA> <NA> laughter <NA>\n"
        + "SPEAKER ep 1 13.00 2.00 <NA> <NA> JERRY <NA>\n"
        + "SPEAKER ep 1 15.00 2.00 <NA> <NA> music <NA>\n"
        + "SPEAKER ep 1 17.00 3.00 <NA> <NA> ELAINE <NA>\n"
        + "SPEAKER ep 1 20.00 3.00 <NA> <NA> laughter <NA>\n"
        + "SPEAKER ep 1 23.00 4.00 <NA> <NA> KRAMER <NA>\n"
        + "SPEAKER ep 1 27.00 1.00 <NA> <NA> laughter <NA>\n"
        + "SPEAKER ep 1 28.00 2.00 <NA> <NA> music <NA>\n"
        + "SPEAKER ep 1 30.00 2.00 <NA> <NA> ELAINE <NA>\n";

    static SeinfeldInterpreter parse(String rttm, String videofile,
        double offset)
        throws Exception
    {
        // Each parse gets its own file, removed when the JVM exits, passed as a file URL.
        File f = File.createTempFile("episode", ".rttm");
        f.deleteOnExit();
        Files.writeString(f.toPath(), rttm);
        return new SeinfeldInterpreter(f.toURI().toURL(), videofile, offset);
    }

    static String describe(TimeStamp[] ts)
    {
        StringBuilder sb = new StringBuilder();
        for(TimeStamp t : ts) {
            String[] names = t.names;
            if(names != null) {
                // Sorted on a copy so name order cannot affect the comparison and the TimeStamp's
                // array is left as it was.
                names = names.clone();
                Arrays.sort(names);
            }
            sb.append(names == null ? t.name : Arrays.toString(names)).append(' ')
                .append(t.starttime).append('-').append(t.endtime).append("; ");
        }
        return sb.toString();
    }

    @Test
    public void parsingSkipsBadLinesDropsNonspeechMergesCloseSegmentsAndAddsOffset()
        throws Exception
    {
        // The comment line, NONSPEECH line and NEWMAN line with an unreadable duration are all
        // dropped, so NEWMAN is not a speaker.
        SeinfeldInterpreter si = parse(";; a comment\n"
            + "SPEAKER ep 1 0.00 1.20 <NA> <NA> JERRY <NA>\n"
            + "SPEAKER ep 1 1.20 0.40 <NA> <NA> NONSPEECH <NA>\n"
            + "SPEAKER ep 1 2.50 oops <NA> <NA> NEWMAN <NA>\n"
            + "SPEAKER ep 1 2.50 0.90 <NA> <NA> laughter <NA>\n"
            + "SPEAKER ep 1 1.60 0.90 <NA> <NA> JERRY <NA>\n"
            + "SPEAKER ep 1 4.00 0.80 <NA> <NA> GEORGE <NA>\n"
            + "SPEAKER ep 1 5.40 1.40 <NA> <NA> GEORGE <NA>\n"
            + "SPEAKER ep 1 6.80 1.00 <NA> <NA> laughter <NA>\n", null, 10);

        // With no video file given, the name comes from the RTTM's id column, "ep", plus ".mov".
        assertEquals("ep.mov", SeinfeldInterpreter.getVideoFile());
        assertArrayEquals(new String[] { "JERRY", "GEORGE" }, si
            .getSpeakerNames());
        // Offset 10 is added: JERRY 0.0–1.2 and 1.6–2.5 merge into 10.0–12.5.
        assertEquals("JERRY 10.0-12.5; GEORGE 14.0-16.8; ", describe(si
            .getSpeakerSegments()));
        // in time order, JERRY's segments 0.4 s apart merge into a punchline
        // of 2.5 s; GEORGE's 0.6 s apart stay two, the last one too short
        assertEquals("JERRY 10.0-13.4; ", describe(si.getPunchLines()));

        // A later parse replaces the static video file name.
        parse(EPISODE, "other.mov", 0);
        assertEquals("other.mov", SeinfeldInterpreter.getVideoFile());
    }

    @Test
    public void turnsScenesAndPunchlines()
        throws Exception
    {
        SeinfeldInterpreter si = parse(EPISODE, null, 0);

        assertEquals("JERRY 4.0-7.0; GEORGE 8.5-11.0; JERRY 13.0-15.0; "
            + "ELAINE 17.0-20.0; KRAMER 23.0-27.0; ELAINE 30.0-32.0; ",
            describe(si.getSpeakerSegments()));
        // the first scene (0-2) is under 10 s and merges into the next
        assertEquals("[GEORGE, JERRY] 0.0-16.0; [ELAINE, KRAMER] 16.0-29.0; ",
            describe(si.getScenes()));
        // A turn followed by laughter becomes a punchline ending where the laughter ends: JERRY
        // 4.0–7.0 plus laughter to 8.5 gives 4.0–8.5; JERRY's 13–15 turn, followed by music, gives
        // none.
        assertEquals("JERRY 4.0-8.5; GEORGE 8.5-13.0; ELAINE 17.0-23.0; "
            + "KRAMER 23.0-28.0; ", describe(si.getPunchLines()));
    }

    /**
     * The timeout fails a call that never returns instead of hanging the build.
     */
    @Test(timeout = 10000)
    public void anEpisodeThatEndsWithMusicEndsItsLastScene()
    {
        SeinfeldInterpreter si = new SeinfeldInterpreter(new TimeStamp[] {
            new TimeStamp("JERRY", 0, 12), new TimeStamp("music", 12, 14) });

        // The scene ends at 13.0, the middle of the 12–14 music, as 16.0 and 29.0 above are the
        // middles of 15–17 and 28–30.
        assertEquals("[JERRY] 0.0-13.0; ", describe(si.getScenes()));
    }

    @Test
    public void topPunchlinesAndIndex()
        throws Exception
    {
        SeinfeldInterpreter si = parse(EPISODE, null, 0);
        String[] all = si.getSpeakerNames();

        // ELAINE's 6 s punchline is the longest, ahead of KRAMER's 5 s and JERRY's and GEORGE's
        // 4.5 s.
        assertEquals("ELAINE 17.0-23.0; ", describe(si.getTopPunchLines(1, all)));
        // Only the named speakers count, the empty name matches none, results come in time order,
        // and asking for 5 yields just the 2 that exist.
        assertEquals("JERRY 4.0-8.5; KRAMER 23.0-28.0; ", describe(si
            .getTopPunchLines(5, new String[] { "KRAMER", "", "JERRY" })));

        // 18 falls inside ELAINE's 17.0–20.0 turn, the fourth segment; 16 lies in the 15–17 gap
        // and 40 after the last scene.
        assertEquals(3, si.getIndex(18, si.getSpeakerSegments()));
        assertEquals(-1, si.getIndex(16, si.getSpeakerSegments()));
        assertEquals(-1, si.getIndex(40, si.getScenes()));
    }
}
