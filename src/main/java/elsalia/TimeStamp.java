/*
 * Holds one timed interval: a speaker segment, a scene with a list of names, or a punchline with a
 * significance. It also defines the sort order that the interpreter uses.
 */
package elsalia;

import java.awt.Image;

class TimeStamp implements Comparable {
    double starttime;
    double endtime;
 
    static public final int TYPE_SCENE = 1;
    static public final int TYPE_PUNCHLINE = 2;
    static public final int TYPE_SPEAKER = 3;

    /**
     * -2 marks an entry with no assigned id, as from the three-argument constructor.
     */
    int id = -2;
    Image icon = null;
    String name;
    String[] names;
    /**
     * For punchlines, the length of the laugh that ended them.
     */
    double significance = 0.0; 
    int type = TYPE_SPEAKER;

    TimeStamp(String name, int id, double t0, double t1) {
	this.name = name;
	this.id = id;
	starttime = t0;
	endtime = t1;
    }

    TimeStamp(String name, double t0, double t1) {
	this.name = name;
	starttime = t0;
	endtime = t1;
    }

    TimeStamp(int type, String name, int id, double significance, double t0, double t1) {
	this.type = type;
	this.name = name;
	starttime = t0;
	endtime = t1;
	this.significance = significance;	
	this.id = id;
    }

    TimeStamp(int type, String[] names, int id, double t0, double t1) {
	this.type = type;
	this.names = names;
	starttime = t0;
	endtime = t1;
	this.id = id;
    }

    /**
     * Higher significance sorts first, then earlier start, then earlier end. With equal
     * significance this is plain time order, which smoothtimestamps relies on.
     */
    public int compareTo(Object t) {
	int sig = Double.compare(((TimeStamp) t).significance, significance);
	if (sig != 0) return sig;
	int starts = Double.compare(starttime, ((TimeStamp) t).starttime);
	if (starts != 0) return starts;
	else return(Double.compare(endtime, ((TimeStamp) t).endtime));
    }

    public boolean overlaps(TimeStamp t) {
	return(false);
    }

}
