/*
 * Restarts a sound player when the device becomes available again. This happens only if the first
 * saved flag is set, the canvas is not hidden and the owning manager is playing; a failed restart
 * is just printed.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundListener implements Screen, PlayerListener
{
	private SoundManager owner;

	SoundListener(SoundManager manager)
	{
		owner = manager;
	}

    public final void playerUpdate(Player player, String event, Object eventData)
	{
        if(event == PlayerListener.DEVICE_AVAILABLE)
        {
        	if(MainCanvas.saveData.flags[0]&&!MainCanvas.hidden&&owner.playing)
        	{
	        	try
	        	{
	            	player.start();
	            }
	            catch(Exception e)
	            {
	            	System.out.println("Error restarting sound: "+e.toString());
	            }
            }
        }
    }
}
