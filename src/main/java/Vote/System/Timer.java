/*
 * Runnable that broadcasts the announce built from VoteSystem.MSGAnnounce each time it runs.
 */
package Vote.System;

public class Timer implements Runnable{
	private final VoteSystem plugin;

	public Timer(VoteSystem plugin){
		this.plugin = plugin;
	}
	public void run(){
		plugin.getServer().broadcastMessage(VoteSystem.AutoAnnounce(VoteSystem.MSGAnnounce));
	}
}
