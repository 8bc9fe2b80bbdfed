/*
 * Turns a speaker-turn transcript into navigation data for a video. It reads SPEAKER lines into
 * timed segments, and process then runs a fixed chain of steps: it smooths the segments, numbers
 * the speakers, merges each speaker's runs, cuts scenes at music and finds punchlines that end in
 * laughter. Most steps read the timestamps array left by an earlier one, so the order in process
 * must be kept. saveIcons grabs frames at segment midpoints and writes JPEGs named by time, and
 * loadIcons later fetches those same names relative to the parent's document base. The video file
 * name is a static field shared by all instances.
 */
package elsalia;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.media.Manager;
import javax.media.MediaLocator;

public class SeinfeldInterpreter {

    /**
     * Parsed segments; smoothtimestamps replaces this with a sorted, merged copy, and
     * extractspeakernames then writes speaker ids into its entries.
     */
    private TimeStamp[] timestamps;
    private TimeStamp[] scenes;
    /**
     * One entry per unbroken run of the same speaker once laughter and music are dropped;
     * findmaxlen and the icon code read it.
     */
    private TimeStamp[] speakers;
    /**
     * Indexed by speaker id, so speakernames[id] is the name for that id.
     */
    private String[] speakernames;
    private TimeStamp[] punchlines;
    /**
     * Result of the latest getTopPunchLines call; null until that method is first called.
     */
    private TimeStamp[] lasttop;
    /**
     * Static, so the latest constructor or parse sets it for every instance and for getVideoFile.
     */
    private static String videourl;
    private Image[] speakerimages;
    final double MINPUNCHLENGTH = 2.0; // s
    /**
     * Same-speaker segments separated by at most this gap are joined by smoothtimestamps.
     */
    final double MINGAP = 0.5; // s
    /**
     * Scenes shorter than this are folded into the scene that follows them.
     */
    final double MINSCENELENGTH = 10.0; // s

    /**
     * A non-null videourl overrides the name in the transcript; passing null takes the name from
     * the transcript. offset is added to every start time.
     */
    public SeinfeldInterpreter (URL fileurl, String videourl, double offset) throws Exception {
	SeinfeldInterpreter.videourl = videourl;
	parserttm(fileurl, videourl, offset);
	process();
    }

    /**
     * Skips parsing, so the static video name is left as it was.
     */
    public SeinfeldInterpreter(TimeStamp[] timestamps) {
	this.timestamps = timestamps;
	process();
    }

    private void extractpunchlines() {

	// 'Laughter' marks the END of a punchline!


	ArrayList sl = new ArrayList();

	// Starts at 1 so that a segment always comes before the laugh; a laugh at index 0 is ignored.
	for (int i=1;i<timestamps.length;i++)
	    if (timestamps[i].name.equals("laughter")) {
		int k=1;
		// Walks back over laughter and music to the speech before them; the walk stops at index 0
		// even if that entry is itself laughter or music.
		while (i-k>0 && 
		    (timestamps[i-k].name.equals("laughter") || 
		     timestamps[i-k].name.equals("music")))
		    k++;

		// Example: speech from 10.0 to 11.5 s lasts 1.5 s, under MINPUNCHLENGTH, so it yields no
		// punchline.
		if (timestamps[i-k].endtime-timestamps[i-k].starttime < MINPUNCHLENGTH) continue;

		    // The punchline spans from the start of the speech to the end of the laugh, and its
		    // significance is the laugh's own length: speech 10–13 s and laughter 13–15 s give a
		    // punchline 10–15 s with significance 2.
		    sl.add(new TimeStamp(TimeStamp.TYPE_PUNCHLINE, timestamps[i-k].name, timestamps[i-k].id,  // take string of last speaker
						    timestamps[i].endtime-timestamps[i].starttime, // length
						    timestamps[i-k].starttime, timestamps[i].endtime));
		
	    }

	punchlines = (TimeStamp[]) sl.toArray(new TimeStamp[0]);
    }

    private void extractscenes() {
        ArrayList sl = new ArrayList();
        HashSet hs = new HashSet();
        int i, sn=0;
        double st;

        // The first scene starts where the first segment does; an empty timestamps array throws
        // here.
        st=timestamps[0].starttime;

        for (i=0;i<timestamps.length;i++)
            if (timestamps[i].name.equals("music")) {

                // Skips the whole music run, so only its last segment sets the boundary.
                while (i<timestamps.length && timestamps[i].name.equals("music"))
                    i++;

                // The scene ends halfway through the last music segment: music from 100 to 104 s
                // puts the boundary at 102 s, and the next scene starts there. Speech after the
                // last music run is never added as a scene.
                sl.add(new TimeStamp(TimeStamp.TYPE_SCENE, (String[]) hs.toArray(new String[0]), sn, st,
                    (timestamps[i-1].endtime+timestamps[i-1].starttime)/2)); // midpoint between music
                hs.clear();
                st=(timestamps[i-1].endtime+timestamps[i-1].starttime)/2; // midpoint between music
                sn++;
                i--; // the for loop's i++ goes on with the first segment after the music

            } else if (!timestamps[i].name.equals("laughter")) hs.add(timestamps[i].name);

	// Kill too small scenes
	i=0;
	// The last scene has no successor to merge into, so it is never removed. After a merge the
	// same index is checked again, since the merged scene may still be short.
	while (i<sl.size()-1) {
	    st=((TimeStamp)sl.get(i)).starttime;
	    double et = ((TimeStamp)sl.get(i)).endtime;
	    // Example: for scenes 0–8 s and 8–40 s, the first is under 10 s, so the second becomes
	    // 0–40 s and takes the union of both name lists.
	    if (et-st < MINSCENELENGTH) { // remove current item
		TimeStamp oldt = (TimeStamp) sl.remove(i);
		TimeStamp newt = (TimeStamp) sl.get(i);
		hs.clear();
		hs.addAll(Arrays.asList(oldt.names));
		hs.addAll(Arrays.asList(newt.names));
		newt.starttime = oldt.starttime;
		newt.names = (String[]) hs.toArray(new String[0]);
	    } else i++;
	}
	
        scenes = (TimeStamp[]) sl.toArray(new TimeStamp[0]);

	// Renumbers after merging so that ids match array positions.
	for (i=0;i<scenes.length;i++)
	    scenes[i].id = i;

	
    }

    /**
     * Each speaker's icon is grabbed at 64 by 64 from the middle of that speaker's longest merged
     * segment; the result is indexed like getSpeakerNames.
     */
    private Image[] extractspeakericons(FrameGrabber framegrabber) {
		System.out.println("Extracting speaker icons...");
	String[] speakernames = getSpeakerNames();
	Image[] speakericons = new Image[speakernames.length];
	double times[] = new double[speakericons.length];

	// Make list of all times we wish to extract images from
	for (int i=0;i<speakericons.length;i++)  {
	    TimeStamp ts = findmaxlen(speakernames[i]);
	    times[i] = (ts.endtime+ts.starttime)/2; // frame from middle of longest segment
	}
	speakericons = framegrabber.grabmany(times, 64, 64);
	System.out.println("done.");
	return(speakericons);

    }

    // Extracts a unique list of all speakers names in the timestamps

    private void extractspeakernames() {
        HashMap ht = new HashMap();

	int idval=0;
        // Ids are handed out in order of first appearance, skipping laughter and music: A, B, A
        // gives A=0 and B=1.
        for (int i=0;i<timestamps.length;i++)
            if (!timestamps[i].name.equals("laughter") && !timestamps[i].name.equals("music")) {
		if (ht.containsKey(timestamps[i].name)) continue;
		ht.put(timestamps[i].name, new Integer(idval));
	        idval++;
	    }

        speakernames = new String[ht.size()];

        // A second pass writes each segment's id back into timestamps and stores its name at that
        // index.
        for (int i=0;i<timestamps.length;i++) {
            if (!timestamps[i].name.equals("laughter") && !timestamps[i].name.equals("music")) {
                timestamps[i].id = ((Integer) ht.get(timestamps[i].name)).intValue();
		speakernames[timestamps[i].id] = timestamps[i].name;
	    }
	}
    }


    // Drop music & laughter from list of timestamps

    private void extractspeakers() {
	ArrayList spl = new ArrayList();
	int i,j;

	for (i=0;i<timestamps.length;i++)
	    if (!timestamps[i].name.equals("laughter") && !timestamps[i].name.equals("music"))
		spl.add(new TimeStamp(timestamps[i].name, timestamps[i].id,  timestamps[i].starttime,  timestamps[i].endtime));


	// This local array shadows the field and holds only speech segments.
	TimeStamp[] timestamps = (TimeStamp[]) spl.toArray(new TimeStamp[0]);

	System.out.println(""+timestamps.length);
	System.out.println(""+this.timestamps.length);

	spl.clear();

	// Joins each run of consecutive entries with the same name, whatever the gap, because the
	// laughter or music between them was removed: A 0–2, A 3–5, B 5–6 gives A 0–5 and B 5–6.
	for (i=0;i<timestamps.length;) {
	    for (j=1;(i+j)<timestamps.length && timestamps[i].name.equals(timestamps[i+j].name);j++);
	    spl.add(new TimeStamp(timestamps[i].name, timestamps[i].id,  timestamps[i].starttime,  timestamps[i+j-1].endtime));
	    i+=j;
	}


	speakers = (TimeStamp[]) spl.toArray(new TimeStamp[0]);
    }

    /**
     * Ties keep the earlier segment. If the speaker has no segment longer than zero, maxi stays -1
     * and the array access throws.
     */
    TimeStamp findmaxlen(String speaker) {
	double maxtime = 0;
	int maxi = -1;
	for (int i=0;i<speakers.length;i++)
	    if (speakers[i].name.equals(speaker)) {
		if ((speakers[i].endtime-speakers[i].starttime) > maxtime) {
		    maxi = i;
		    maxtime = (speakers[i].endtime-speakers[i].starttime);
		}

	    }

	return(speakers[maxi]);
    }

    /**
     * Linear scan for the first entry in ts whose closed interval holds time; a time on a boundary
     * shared by two entries matches whichever comes first in ts.
     */
    public int getIndex(double time, TimeStamp[] ts) {
	for (int i=0;i<ts.length;i++)
	    if (ts[i].starttime <= time && ts[i].endtime >= time) return i;

	return -1;
    }

    public TimeStamp[] getLastTopPunchLines() {
	return(lasttop);
    }

    public TimeStamp[] getPunchLines() {
	return(punchlines);
    }

    public TimeStamp[] getScenes() {
	return(scenes);
    }

    public Image[] getSpeakerIcons() {

	return(speakerimages);
    }

    public String[] getSpeakerNames() {

	return(speakernames);
    }

    public TimeStamp[] getSpeakerSegments() {

	return(speakers);
    }

    public TimeStamp getTimeStampAt(double time, TimeStamp[] ts) {
	for (int i=0;i<ts.length;i++)
	    if (ts[i].starttime <= time && ts[i].endtime >= time) return ts[i];
	return null;
    }

    // Return an array of up to <n> top punchlines of the given speakers, sorted by the length of the laughter


    public TimeStamp[] getTopPunchLines(int n, String[] names) {
	ArrayList tops = new ArrayList(Arrays.asList(punchlines));
	ArrayList namelist = new ArrayList(Arrays.asList(names));
	int i;
	TimeStamp t;
        Collections.sort(tops);
	ArrayList filtertops = new ArrayList();

	for (i=0;i<tops.size();i++) {
	    t = (TimeStamp) tops.get(i);
	    if (namelist.contains(t.name)) filtertops.add(t);
	    if (filtertops.size() == n) break;
	}
	lasttop = (TimeStamp[]) filtertops.toArray(new TimeStamp[0]);
	return(lasttop);
    }

    public static String getVideoFile() {
	return(videourl);
    }

    /**
     * Entries are listed as scenes, then speakers, then punchlines, as in saveIcons. Each file is
     * named by its midpoint in tenths of a second, so a midpoint of 12.34 s gives icons/123.jpg,
     * and entries with the same rounded midpoint share a file.
     */
    public void loadIcons (Elsalia parent) {
	Toolkit tk = Toolkit.getDefaultToolkit();
	long time;
	String filename;
	long now = System.currentTimeMillis();
	ArrayList al = new ArrayList();
	
	al.addAll(Arrays.asList(scenes));
	al.addAll(Arrays.asList(speakers));
	al.addAll(Arrays.asList(punchlines));  
	
	TimeStamp[] ts = (TimeStamp[]) al.toArray(new TimeStamp[0]);
	
	double[] times = new double[al.size()];
	
	for (int i=0;i<ts.length;i++)
	    times[i] = (ts[i].starttime+ts[i].endtime)/2;

 	// Speaker icons are loaded by name, so they line up with getSpeakerNames.
 	speakerimages = new Image[getSpeakerNames().length];

	System.out.println("Loading icons...");

	for (int i=0;i<times.length;i++) {
	    time = Math.round(times[i]*10);
	    filename = "icons/"+time+".jpg";

	    try {
		// Toolkit.getImage returns without waiting for the image to load; a bad URL is printed and
		// the loop goes on.
		ts[i].icon = tk.getImage(new URL(parent.getDocumentBase(), filename));
	    } catch (Exception e) { e.printStackTrace(); };
	}

	for (int i=0;i<speakerimages.length;i++) {
	    filename = "icons/"+getSpeakerNames()[i]+".jpg";
	    try {
		speakerimages[i] = tk.getImage(new URL(parent.getDocumentBase(), filename));
	    } catch (Exception e) { e.printStackTrace(); };
	}
      
	System.out.println("It took: "+(System.currentTimeMillis()-now)/1000.0+" s");
	
    }

    public static void main (String args[]) throws Exception {
	SeinfeldInterpreter mi;
	String url;
	MediaLocator ml;

	// Exactly one argument that contains a colon is required, because it is opened as a URL;
	// prUsage exits otherwise.
	if (args.length != 1) {
	    prUsage();
	}

	url = args[0];
	if (url.indexOf(":") < 0) {
	    prUsage();
	}

	// Null makes the video name come from the transcript.
	mi = new SeinfeldInterpreter(new URL(url), null, 0); 

	// The video path is taken relative to the current working directory.
	if ((ml = new MediaLocator(new URL("file:"+videourl))) == null) {
	System.err.println("Cannot build media locator from: " + videourl);
	}
	
	System.out.println("Grabbing from "+ml.getURL());
	FrameGrabber framegrabber = new FrameGrabber(Manager.createDataSource(ml));


	mi.saveIcons(framegrabber);
	framegrabber.close();

	System.exit(0);

    }


    /**
     * Reads SPEAKER lines by token position: the second token is the video name, the fourth is the
     * start, the fifth is the length and the eighth is the speaker name, and a ninth token is also
     * read. Other line types are skipped with a message, and lines that run out of tokens or hold
     * a bad number are reported on stderr.
     */
    void parserttm(URL fileurl, String videourl, double offset) throws Exception{

	ArrayList al = new ArrayList();
	BufferedReader br = new BufferedReader(new InputStreamReader(fileurl.openStream()));
	String timestampstring=null;
	StringTokenizer st;
	String tmp;
	double t0,len;
	int i=0;

	while (true) {
	    i++;
	    timestampstring = br.readLine();
	    if (timestampstring == null) break;
	    
	    st = new StringTokenizer(timestampstring);
	    
	    try
		{
		    tmp = st.nextToken();
		    if (!tmp.equals("SPEAKER")) System.out.println("Can only parse lines "+
							    "of type SPEAKER. Ignoring line "+(i)+"."); 
		    else { 
			tmp = st.nextToken(); 
			// The parameter stays null, so when no name is given each SPEAKER line overwrites the
			// static field and the last line wins.
			if (videourl == null) SeinfeldInterpreter.videourl = tmp;
			tmp = st.nextToken();tmp = st.nextToken();
			t0 = Double.parseDouble(tmp);
			t0+=offset;
			tmp = st.nextToken(); len = Double.parseDouble(tmp);
			tmp = st.nextToken();tmp = st.nextToken();tmp = st.nextToken();
			// Example: a start of 12.0, a length of 3.5 and an offset of 1.0 give a segment from
			// 13.0 to 16.5 s.
			al.add(new TimeStamp(tmp, t0,  t0+len));
			tmp = st.nextToken();
		    }
		}
	    catch (Exception e)
		{
		    System.err.println("Wrong Syntax for timestamp. Ignoring line "+i+".");
		}
	}

	// A name with no dot gets .mov appended, so show1 becomes show1.mov.
	if (SeinfeldInterpreter.videourl.indexOf(".")==-1) SeinfeldInterpreter.videourl = SeinfeldInterpreter.videourl+".mov";

	timestamps = (TimeStamp[]) al.toArray(new TimeStamp[0]);
    }

    public static void prUsage() {
		System.out.println("sitecombrowser.MovieInterpreter <rttmfile as URL>");
		System.out.println();
		System.out.println("The movie is used as specified in the rttmfile");
		System.out.println("and must be located in the current working directory.");
		System.out.println("The output is written to icons/ relative to the cwd.");
		System.exit(1);

    }

    /**
     * Names need the smoothed list, speakers need the ids that extractspeakernames writes, and the
     * last two steps read the same smoothed timestamps.
     */
    private void process() {
	smoothtimestamps();
	extractspeakernames();
	extractspeakers();
	extractscenes();
	extractpunchlines();

    }

    /**
     * Writes the files that loadIcons reads: frames at the midpoint of each scene, speaker segment
     * and punchline become icons/<tenths>.jpg, and each speaker's icon becomes icons/<name>.jpg.
     * images lines up with times because grabmany is given that array; a failed write is printed
     * and the rest go on.
     */
    void saveIcons (FrameGrabber fg) {
	BufferedImage bimg;
	long time;
	String filename;
	long now = System.currentTimeMillis();
	ArrayList al = new ArrayList();
	
	al.addAll(Arrays.asList(scenes));
	al.addAll(Arrays.asList(speakers));
	al.addAll(Arrays.asList(punchlines));
	
	TimeStamp[] ts = (TimeStamp[]) al.toArray(new TimeStamp[0]);
	
	double[] times = new double[al.size()];
	
	for (int i=0;i<ts.length;i++)
	    times[i] = (ts[i].starttime+ts[i].endtime)/2;
	
	Image[] images = fg.grabmany(times,64,64);
	Image[] speakerimages = extractspeakericons(fg);

	System.out.println("Writing...");

	new File("icons/").mkdir();
	
	for (int i=0;i<images.length;i++) {
	    bimg = FrameGrabber.toBufferedImage(images[i]);
	    time = Math.round(times[i]*10);
	    filename = "icons/"+time+".jpg";
	    try {
		FrameGrabber.writeJPG(new File(filename), bimg);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	for (int i=0;i<speakerimages.length;i++) {
	    bimg = FrameGrabber.toBufferedImage(speakerimages[i]);
	    filename = "icons/"+getSpeakerNames()[i]+".jpg";
	    try {
		FrameGrabber.writeJPG(new File(filename), bimg);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	System.out.println("It took: "+(System.currentTimeMillis()-now)/1000.0+" s");
	
    }

    /**
     * Drops NONSPEECH and sorts by start, since parsed segments all have zero significance. A
     * segment is then joined to the one before it when both have the same name and a gap of at
     * most MINGAP: A 0–2 and A 2.3–4 become A 0–4.
     */
    private void smoothtimestamps() {
	// concatenate speech, remove NONSPEECH
	
	ArrayList newts = new ArrayList();
	
	for (int i=0;i<timestamps.length;i++)
	    if (!timestamps[i].name.equals("NONSPEECH"))
		newts.add(timestamps[i]);
	Collections.sort(newts);

	int i=1;
	while (true) {
	    // The loop stops before the last entry, so the final segment is never joined to its
	    // predecessor.
	    if (i >= newts.size()-1) break;
	    String name1 = ((TimeStamp)newts.get(i)).name;
	    String name2 = ((TimeStamp)newts.get(i-1)).name;
	    double st = ((TimeStamp)newts.get(i)).starttime;
	    double et = ((TimeStamp)newts.get(i-1)).endtime;
	    // After a removal i stays put, so the grown segment is compared with the next one.
	    if (name1.equals(name2) && st-et<=MINGAP) { // remove current item
		TimeStamp oldt = (TimeStamp) newts.remove(i);
		TimeStamp newt = (TimeStamp) newts.get(i-1);
		newt.endtime = oldt.endtime;
	    } else i++;
	}

        Collections.sort(newts);

	timestamps = (TimeStamp[]) newts.toArray(new TimeStamp[0]);
    }






}
