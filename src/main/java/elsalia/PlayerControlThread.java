/*
 * A background thread polls the player about every 5 ms until stopit is called. When the position
 * reaches the player's stop time it stops playback and clears that stop time. Whenever the
 * position lies inside a speech segment, it moves the timeline focus to that position.
 */
package elsalia;

public class PlayerControlThread
    extends Thread
{
    private Elsalia parent;

    private PlayerFrame player;

    private boolean stopped = false;

    private TimeStamp[] timestamps;

    public PlayerControlThread(Elsalia parent, PlayerFrame player,
        TimeStamp[] timestamps)
    {
        this.player = player;
        this.parent = parent;
        this.timestamps = timestamps;
        setName("Player Control Thread");
    }

    @Override
    public void run()
    {
        boolean wait = true;
        while(!stopped) {
            // With no stop time set this is Double.MAX_VALUE, so the check below never fires.
            double stoptime = player.getStopTime();
            double pos = player.getTime();
            if(pos >= stoptime) {
                player.stop();
                player.resetstoptime();
            }
            boolean inspeech = false;
            parent.updateToggleButtons();
            for(int i = 0; i < timestamps.length; i++) {
                // Segments count as starting 0.1 s early: for a segment from 12.0 to 15.0,
                // position 11.95 matches and 15.0 does not. Overlapping segments each call
                // tlfocus.
                if((timestamps[i].starttime - 0.1 <= pos)
                    && (timestamps[i].endtime > pos)) {
                    inspeech = true;
                    parent.tlfocus(pos);
                }
            }

            try {
                if(wait) {
                    Thread.sleep(5);
                }
                wait = true;
            }
            catch(Exception e) {
                ;
            }
        }
    }

    public void stopit()
    {
        // The loop ends after finishing its current pass.
        stopped = true;
    }
}
