import java.util.Vector;

import javax.microedition.media.Player;

public final class SoundManager implements Screen
{
    Vector soundQueue;        // Vector<int[]> -> { soundIndex, looping }
    MainCanvas game;
    Player player;
    SoundListener listener;
    int lastSound;
    int currentSound;
    boolean looping;
    boolean playing = false;

    public SoundManager(MainCanvas game)
    {
        this.game = game;
        this.currentSound = -1;

        listener = new SoundListener(this);

        this.soundQueue = new Vector();
    }

    // Queues the sound with this index for playing after any current sound
    final void queueSound(int soundIndex, boolean loop)
    {
        // Queues only while saveData.flags[0] is set. Each entry is {soundIndex, 1 if looping else
        // 0}.
        if (MainCanvas.saveData.flags[0])
        {
            int[] soundData = new int[2];
            soundData[0] = soundIndex;
            soundData[1] = loop ? 1 : 0;
            soundQueue.addElement(soundData);
        }
    }


    // Stop the current sound that is playing
    final void stopSound()
    {
        if (playing)
        {
            try
            {
                player.stop();
                player.close();
                player = null;
                System.gc();
            }
            catch (Exception e)
            {
                new StringBuffer().append("srop error|").append(e).toString();
            }
            // The 250 ms pause runs even when stop or close threw, and the state below is cleared
            // either way.
            MainCanvas.sleepMillis(250L);
        }
        playing = false;
        currentSound = -1;
    }

    // Hand the URI to the platform, then exit the MIDlet
    public final void openUrl(String uri)
    {
        // The run loop ends, and with it the MIDlet, whether or not platformRequest succeeds.
        try {
            MainCanvas.app.platformRequest(uri);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer()
                    .append("game.parent.platformRequest(uri); threw exception ")
                    .append(ex.toString()).toString());
        }

        game.running = false;
    }
}
