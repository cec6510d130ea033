/*
 * Runs a vote-reward server plugin that gives each player a five-letter code on /minevote; when
 * the player sends that code back, the plugin asks a remote vote server over UDP whether the vote
 * counts and then grants rewards or shows the reply. Settings live in static fields. They are
 * seeded from defaults, written to a generated YAML file on first start, read back by
 * LoadConfigParameters, and rewritten from memory whenever the announce or delay commands change
 * them. Join and quit events push the player name and the online count to a second port over TCP,
 * off the main thread. One volatile flag, CanVoteOrNot, allows only one vote request in flight
 * across all players, and capatchacode holds each player's pending code until a reply arrives or
 * they leave.
 */
package Vote.System;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.item.Items;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class VoteSystem extends JavaPlugin implements Listener{  
	
	static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * Relative to the server's working directory; configfile and votelog are built from it when
	 * the class loads, so reassigning maindir later would not move them.
	 */
	static String maindir = "plugins/MineTop/";
	static String ConfName = "config.yml";    
	static File configfile = new File(maindir+ConfName);
	static File votelog = new File(maindir+"vote.log");
	/**
	 * Pending code per player: a first /minevote fills it, any server reply or a quit clears it,
	 * and a wrong code or a failed request leaves it in place for a retry.
	 */
	static HashMap<Player,String> capatchacode = new HashMap<Player,String>();
	/**
	 * Sent as the fourth comma-separated field of every UDP vote request.
	 */
	static String VersionPlugin = "4";
	/**
	 * Holds the most recent announce runnable; stopping it is done through the scheduler's
	 * cancelTasks, not through this field.
	 */
	private Runnable timer;
	//Config auto-generation
	static String acceptVote = "Your vote has been refused. You can vote only every 2 hours.";
	static String captchaMSG = "Your code is:";
	//SETTINGS
	//WARNING : DON'T CHANGE IT IF YOU DON'T KNOW WHAT DO :)
	//ATTENTION : NE PAS MODIFIER !!!
	static String serverAddress = "vote-server.votesite.example";
	//END WARNING
	static String setK = "WARNING. Replace with your Key.";
	static String MSGVote = "Thanks for your vote";
	static String ChatColormsg ="WHITE";
	static String Color_MsgItem = "WHITE";
	static String Color_Item = "WHITE";
	static String MSGAnnounce = "Vote for us on MineTop ! (/minevote)";
	static String helpCMDs = "Show the commands.";
	static String reloadParameters = "Reload settings.";
	static String showConfig = "Show the settings.";
	static String activateAnn = "On/Off the announce.";
	static String AnnDelay = "Change the delay.";
	static String DelayModified = "The delay has just been changed";
	static String NewVersion = "A new version is available on www.votesite.example";
	static String LoadingParameters = "Loading the plugin settings.";
	static String WrongCode = "Wrong security code, please retry";
	static String Unknownerror = "Unknown Error. Please contact our staff on : contact@votesite.example";
	static String Maintenance = "Le serveur est actuellement en maintenance/maintenance in progress";
	static String ErrorAnnActive = "The announce is already enabled.";
	static String ErrorAnnUnactive = "The announce is already disabled.";
	static String Delay1min = "The delay cannot be less than 1 minute.";
	static String AnnounceOFF = "You cannot change the delay because the announce is disabled.";
	static String ServerError = "The server is currently offline.";
	static String NotPermissions = "You dont have the permissions for this.";
	static String Message_Item = "%name% have recieved %item%";
	//Variables
	//Random Password
	static String PASSrandom = null;
	//Items_ID
	static String ItemID = "0";
	//Item List	
	static String Item_List = "0";
	//Color
	static ChatColor ChatColormsgc = ChatColor.valueOf(ChatColormsg);
	//Economy
	static Economy economy = null;
	
	//!\ DON'T CHANGE /!\
	static double MontantIco = 0.0;
	static int Luck = 0;
	/**
	 * UDP port for vote checks; serverPortNode is the TCP port for join and quit reports.
	 */
	static int serverPort = 7788; 
	static int serverPortNode = 7789;
	/**
	 * Announce interval in minutes, turned into ticks by AnnounceAutoTimer.
	 */
	static int DelayTimer = 50;
	static int ItemQuanti = 0;
	/**
	 * Upper bound for the random-item quantity; 0 turns the random item off.
	 */
	static int MaxI_List = 0;
	static boolean Activate_MsgItem = false;
	static boolean GiveItemVote = false;
	static boolean Underline = false;
	static boolean Bold = false;
	static boolean Italic = false;
	static boolean AnnounceActivate = true;
	static boolean VoteLogActivate = false;
	/**
	 * Volatile because the main thread sets it and an async vote task clears it.
	 */
	static volatile boolean CanVoteOrNot = true;
	static boolean TimeOut = false;
	
	public void onDisable(){ 
		log.info("MineTop Disabled");
	}	
	/**
	 * Writes the config from the in-memory static fields rather than patching the file, so every
	 * save replaces the whole file, including any hand edits, with the current values and the
	 * fixed comment lines.
	 */
	private static void createNewConfigFile(){    
        try{    
        	if (configfile.exists()) configfile.delete();
        	FileWriter fstream = new FileWriter(maindir+ConfName);
        	BufferedWriter out = new BufferedWriter(fstream);
        	configfile.createNewFile();
        	out.write("configuration:\n");
        	out.write("        general:\n");
        	out.write("                votelog: "+VoteLogActivate+"\n");
        	out.write("                #Put your key here ! (Available on votesite.example)\n");
        	out.write("                key: '"+setK+"'\n");
        	out.write("                #Put your key here ! (Available on votesite.example)\n");
        	out.write("                msgvote: '"+MSGVote+"'\n");
        	out.write("        announce:\n");
        	out.write("                activate: "+AnnounceActivate+"\n");
        	out.write("                delay: "+DelayTimer+"\n");
        	out.write("                message: '"+MSGAnnounce+"'\n");
        	out.write("                #BLACK,DARK_BLUE,DARK_GREEN,DARK_AQUA,DARK_RED,DARK_PURPLE,GOLD,\n");
        	out.write("                #DARK_GRAY,BLUE,GREEN,AQUA,RED,LIGHT_PURPLE,YELLOW,WHITE.\n");
        	out.write("                Color: '"+ChatColormsg+"'\n");
        	out.write("        reward:\n"); 
        	out.write("                #true : enable reward system, false : disable reward system\n"); 		
        	out.write("                Activate_Reward: "+GiveItemVote+"\n");
    		out.write("                ##########################################\n");
        	out.write("                ##### Money Reward #####\n");
        	out.write("                #Plugin compatible : http://dev.bukkit.org/server-mods/vault/pages/using-vault/\n"); 
        	out.write("                # 0.0 = disable\n");
        	out.write("                Amount_Money: "+MontantIco+"\n");
    		out.write("                ##########################################\n");
        	out.write("                ##### Single Or Multiple Items #####\n");
        	out.write("                # 0 = disable\n");
        	out.write("                #Can use one or multiple ID (ex : 64,26,57,54)\n");
    		out.write("                Items_ID: "+ItemID+"\n");
    		out.write("                Quantity: "+ItemQuanti+"\n");
    		out.write("                ##########################################\n");
    		out.write("                ##### Random Items #####\n");
    		out.write("                # 0 = disable\n");
    		out.write("                #Random Item (ex : 64,26,57,54)\n");
    		out.write("                Item_List: "+Item_List+"\n");
    		out.write("                Max_Quantity: "+MaxI_List+"\n");
        	out.write("                ##########################################\n");
    		out.write("                ##### Message Reward #####\n");
    		out.write("                #Works only with random item\n"); 
    		out.write("                Activate_MsgItem: "+Activate_MsgItem+"\n"); 
    		out.write("                # variables : %name% = player name and %item% = item name \n"); 
        	out.write("                Message_Item: '"+Message_Item+"'\n");
        	out.write("                #BLACK,DARK_BLUE,DARK_GREEN,DARK_AQUA,DARK_RED,DARK_PURPLE,GOLD,\n");
        	out.write("                #DARK_GRAY,BLUE,GREEN,AQUA,RED,LIGHT_PURPLE,YELLOW,WHITE.\n");
        	out.write("                Color_MsgItem: '"+Color_MsgItem+"'\n");
        	out.write("                Color_Item: '"+Color_Item+"'\n");
        	out.write("        messages_translate:\n");
        	out.write("                acceptVote: '"+acceptVote+"'\n");
        	out.write("                captchaMSG: '"+captchaMSG+"'\n");
        	out.write("                LoadingParameters: '"+LoadingParameters+"'\n");
        	out.write("                helpCMDs: '"+helpCMDs+"'\n");
        	out.write("                reloadParameters: '"+reloadParameters+"'\n");
        	out.write("                showConfig: '"+showConfig+"'\n");
        	out.write("                activateAnnounce: '"+activateAnn+"'\n");
        	out.write("                AnnounceDelay: '"+AnnDelay+"'\n");
        	out.write("                ErrorAnnounceActive: '"+ErrorAnnActive+"'\n");
        	out.write("                ErrorAnnounceUnactive: '"+ErrorAnnUnactive+"'\n");
        	out.write("                Delay1min: '"+Delay1min+"'\n");
        	out.write("                AnnounceOFF: '"+AnnounceOFF+"'\n");
        	out.write("                NotPermissions: '"+NotPermissions+"'\n");
        	out.write("                ServerError: '"+ServerError+"'\n");
        	out.write("                WrongCode: '"+WrongCode+"'\n");
        	out.write("                Unknownerror: '"+Unknownerror+"'\n");
        	out.write("                Maintenance: '"+Maintenance+"'\n");
        	out.close();
        	}catch (IOException ex) {
        		// The failure is only printed; callers go on and load whatever file exists.
        		ex.printStackTrace();
        	}
        }    	           
	/**
	 * Economy is looked up first so rewards can pay money, the config is generated only if missing
	 * and then loaded, and listeners are registered last.
	 */
	public void onEnable(){
		log.info("[MineTop] Loading plugin...");
		setupEconomy();
		if (!configfile.exists()){
			log.info("[MineTop] Config file not found. Auto-generation...");
			// mkdir makes only the final folder, so it depends on plugins/ already existing.
			new File(maindir).mkdir();
			createNewConfigFile();
		}
		LoadConfigParameters();
		getServer().getPluginManager().registerEvents(this, this);
	}	
	/**
	 * When no Economy service is registered, economy stays null; the reward code checks for null
	 * before depositing, and onEnable ignores the returned flag.
	 */
	private boolean setupEconomy(){
        RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
        if (economyProvider != null)
        {
            economy = economyProvider.getProvider();
        }

        return (economy != null);
	}
	private void LoadConfigParameters(){
	     try{     	
	        // Cancelling every task first stops a reload from stacking a second announce timer on
	        // the old one.
	        getServer().getScheduler().cancelTasks(this);		
	    	getConfig().load(configfile);
	    	// Keys read without a default come back null when absent; a missing key makes
	    	// setK.length() below throw, which the catch turns into the error log line.
	    	setK = getConfig().getString("configuration.general.key");
	    	VoteLogActivate = getConfig().getBoolean("configuration.general.votelog",VoteLogActivate);
	    	AnnounceActivate = getConfig().getBoolean("configuration.announce.activate",AnnounceActivate);
	    	DelayTimer = getConfig().getInt("configuration.announce.delay",DelayTimer);
	    	MSGAnnounce = getConfig().getString("configuration.announce.message");
	    	ChatColormsg = getConfig().getString("configuration.announce.Color");
	    	MSGVote = getConfig().getString("configuration.general.msgvote");
	    	GiveItemVote = getConfig().getBoolean("configuration.reward.Activate_Reward",GiveItemVote);
	    	ItemID = getConfig().getString("configuration.reward.Items_ID",ItemID);
	    	ItemQuanti = getConfig().getInt("configuration.reward.Quantity",ItemQuanti);
	    	MaxI_List = getConfig().getInt("configuration.reward.Max_Quantity",MaxI_List);
	    	MontantIco = getConfig().getDouble("configuration.reward.Amount_Money",MontantIco);
	    	Activate_MsgItem = getConfig().getBoolean("configuration.reward.Activate_MsgItem",Activate_MsgItem);
	    	Color_MsgItem = getConfig().getString("configuration.reward.Color_MsgItem");
	    	Color_Item = getConfig().getString("configuration.reward.Color_Item",Color_Item);
	    	Item_List = getConfig().getString("configuration.reward.Item_List",Item_List);
	    	Message_Item = getConfig().getString("configuration.reward.Message_Item");    	
	    	acceptVote = getConfig().getString("configuration.messages_translate.acceptVote");
	    	captchaMSG = getConfig().getString("configuration.messages_translate.captchaMSG");
	    	LoadingParameters = getConfig().getString("configuration.messages_translate.LoadingParameters"); 	
	    	helpCMDs = getConfig().getString("configuration.messages_translate.helpCMDs"); 
	    	reloadParameters = getConfig().getString("configuration.messages_translate.reloadParameters");
	    	showConfig = getConfig().getString("configuration.messages_translate.showConfig");
	    	activateAnn = getConfig().getString("configuration.messages_translate.activateAnnounce");
	    	AnnDelay = getConfig().getString("configuration.messages_translate.AnnounceDelay");
	    	ErrorAnnActive = getConfig().getString("configuration.messages_translate.ErrorAnnounceActive");
	    	ErrorAnnUnactive = getConfig().getString("configuration.messages_translate.ErrorAnnounceUnactive");
	    	Delay1min = getConfig().getString("configuration.messages_translate.Delay1min");
	    	AnnounceOFF = getConfig().getString("configuration.messages_translate.AnnounceOFF");
	    	ServerError = getConfig().getString("configuration.messages_translate.ServerError");
	    	NotPermissions = getConfig().getString("configuration.messages_translate.NotPermissions");
	    	WrongCode = getConfig().getString("configuration.messages_translate.WrongCode");
	    	Unknownerror = getConfig().getString("configuration.messages_translate.Unknownerror");
	    	Maintenance = getConfig().getString("configuration.messages_translate.Maintenance");
	    	// An unknown color name makes valueOf throw IllegalArgumentException; the catch then
	    	// skips the timer setup below, so no announce runs until a good reload.
	    	ChatColormsgc = ChatColor.valueOf(ChatColormsg);
	    	AutoAnnounce(MSGAnnounce);
			// The timer starts only for a positive delay with announces on; a negative delay is
			// clamped to 0 only afterwards and is saved as 0 on the next rewrite.
			if(DelayTimer>0 && AnnounceActivate) AnnounceAutoTimer(DelayTimer);
	    	if (DelayTimer < 0) DelayTimer=0;
	    	// Any key length other than 10 only logs a warning; the load still counts as finished.
	    	if (setK.length()!=10)
	    	{
	    		log.info("[MineTop] WARNING: Loading finished but the line 'key' in MineTop/config.yml is empty !");
	    		log.info("[MineTop] ATTENTION: Les param\ufffdtres sont charg\ufffds mais la ligne 'key' dans MineTop/config.yml n'est pas configur\ufffde !");
	    	}else log.info("[MineTop] Loading finished.");	    	
    	}catch (Exception e){	
			e.printStackTrace();										
			log.info("[MineTop] ERROR: Check MineTop/config.yml and reload it !");
		}
	}
	/**
	 * Converts minutes to ticks at 20 ticks per second times 60, so the default 50 gives 60000
	 * ticks; a delay of 0 falls back to 36000 ticks (30 minutes) and leaves DelayTimer unchanged.
	 * Callers must cancel earlier tasks first, because this method only adds one.
	 */
	private void AnnounceAutoTimer(int delay){ 
		int FinalDelayTimer = 36000;
		if (delay!=0) {
			DelayTimer = delay;
			FinalDelayTimer = delay*1200;
		}
		
		timer = new Timer(this);	
		getServer().getScheduler().scheduleSyncRepeatingTask(this, timer, FinalDelayTimer, FinalDelayTimer);
		}
	/**
	 * Ignores its argument and returns the current color prefix joined to MSGAnnounce.
	 */
	public static String AutoAnnounce(final String string){
		return ChatColormsgc + MSGAnnounce;
		}
	//Analytics
	@EventHandler
	public void whenPlayerJoins(PlayerJoinEvent event)
	{
		// The joining player is already counted here.
		int onlinePlayers = Bukkit.getOnlinePlayers().size();
		// Plain key=value pairs joined by &, e.g. name=Steve&st=on&pon=3.
		String soEnd = "name="+event.getPlayer().getName()+"&st=on&pon="+onlinePlayers;
		// Run asynchronously so the DNS lookup and TCP connect never stall the main thread; a
		// failure is only printed.
		getServer().getScheduler().runTaskAsynchronously(this, new Runnable(){ public void run(){
		try {
			InetAddress ipAddress = InetAddress.getByName(serverAddress);
			Socket socket = new Socket(ipAddress, serverPortNode);
			sendSocketMessage(socket,soEnd);
			socket.close();
			
		} catch (IOException e) { 
			e.printStackTrace();
		}
		}});
	}
	
	@EventHandler
	public void whenPlayerQuit(PlayerQuitEvent event)
	{
		// The quitting player is still counted during the quit event, hence the minus one.
		int onlinePlayers = Bukkit.getOnlinePlayers().size()-1;
		String soEnd = "name="+event.getPlayer().getName()+"&st=off&pon="+onlinePlayers;
		// Drops the pending code so the map does not keep the departed player.
		capatchacode.remove(event.getPlayer());
		getServer().getScheduler().runTaskAsynchronously(this, new Runnable(){ public void run(){
		try {
			InetAddress ipAddress = InetAddress.getByName(serverAddress);
			Socket socket = new Socket(ipAddress, serverPortNode);
			sendSocketMessage(socket,soEnd);
			socket.close();
			
		} catch (IOException e) { 
			e.printStackTrace();
		}
		}});
	}	
	
	//Commands
	private void ShowCommands(final CommandSender sender){
	// Any exception while sending is printed and swallowed.
	try  {	
		sender.sendMessage("[MineTop]" + ChatColor.GREEN  + " Plugin Commands");
		sender.sendMessage(ChatColor.GOLD + "/minetop config" + ChatColor.RED + " - "+ ChatColor.WHITE + showConfig);
		sender.sendMessage(ChatColor.GOLD  + "/minetop announce [on/off]"  + ChatColor.RED  + " - " + ChatColor.WHITE + activateAnn);
		sender.sendMessage(ChatColor.GOLD  + "/minetop delay [minute]"  + ChatColor.RED  + " - " + ChatColor.WHITE + AnnDelay);
		sender.sendMessage(ChatColor.GOLD  + "/minetop reload"  + ChatColor.RED  + " - " + ChatColor.WHITE + reloadParameters);
	}catch (Exception e){
		e.printStackTrace();
	}
	}	
	/**
	 * Every path returns true, so the server never prints a usage message for either command.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
        Player player = sender instanceof Player ? (Player) sender : null;
		if (commandLabel.equalsIgnoreCase("minetop")){
        	if(player != null){ 
		        if (player.isOp()) {
		        	try{
		        		//help server
		        		if (args[0].equalsIgnoreCase("help")) ShowCommands(player);
		        		// Gives the calling operator the same reward a valid vote would, without
		        		// contacting the vote server, and only while rewards are enabled.
		        		if (args[0].equalsIgnoreCase("test") && GiveItemVote) { 
		        			if (ItemID != null)
		        			{
		        				if(ItemQuanti<0) ItemQuanti=0;
		        				// Each comma-separated ID gets its own stack of ItemQuanti, so
		        				// "64,26" adds two stacks; a non-numeric entry throws and skips
		        				// the rest, including the money.
		        				String[] Items_ID = ItemID.trim().split("[,]");
		        				for(int i = 0; i < Items_ID.length; i++){
		        					player.getInventory().addItem(new ItemStack(Integer.parseInt(Items_ID[i]),ItemQuanti));
		        				}
		        			}
		        			if (MontantIco > 0 && economy != null) economy.depositPlayer(player.getName(), MontantIco);
		        			if (Item_List != null) 
		        			{
		        				if (MaxI_List < 0) MaxI_List = 0;
		        				Random luck = new Random();
		        				String[] ItemsListID = Item_List.trim().split("[,]");
		        				// Quantity is nextInt(MaxI_List)+1, so a MaxI_List of 3 yields 1,
		        				// 2 or 3, and every listed ID is equally likely.
		        				if (MaxI_List != 0)
		        				{
		        					int itemrandom = Integer.parseInt(ItemsListID[luck.nextInt(ItemsListID.length)]);
		        					player.getInventory().addItem(new ItemStack(itemrandom,luck.nextInt(MaxI_List) + 1));
		        					if (Activate_MsgItem)
		        					{
		        						// Underscores become spaces and the name is lowercased, so
		        						// A_B reads as "a b".
		        						String name = Items.itemById(itemrandom).getName().replace("_", " ").toLowerCase();
		        						ChatColor Color_MsgItemc = ChatColor.valueOf(Color_MsgItem);
		        						ChatColor Color_Itemc = ChatColor.valueOf(Color_Item);		        							
		        						// After the name and the item, the color switches back to
		        						// the message color so the text that follows keeps it.
		        						String messageitem = Message_Item.replace("%name%", ChatColor.WHITE+player.getName()+Color_MsgItemc);
		        						String messageitem2 = messageitem.replace("%item%", Color_Itemc+name+Color_MsgItemc);
		        						for(Player playeronline : Bukkit.getServer().getOnlinePlayers()) {
		        							playeronline.sendMessage(messageitem2);
		        						}
		        					}
		        						
		        				}
		        			}
		        		}
		        		if (args[0].equalsIgnoreCase("reload")){
		        			player.sendMessage("[MineTop] "+ LoadingParameters);
		        			LoadConfigParameters();
		        		}
		        		// sender and player are the same object here, since only players reach
		        		// this branch.
		        		if (args[0].equalsIgnoreCase("config")){
			        		player.sendMessage("[MineTop]" + ChatColor.BLUE  + " Plugin settings");
		        			sender.sendMessage("Path : "+ maindir + ConfName);
		        			sender.sendMessage("Port : " + serverPort);
		        			player.sendMessage("Announce : " + (AnnounceActivate ? ChatColor.GREEN + "On" : ChatColor.RED + "Off"));
		        			player.sendMessage("Delay : " + ChatColor.RED + DelayTimer + ChatColor.WHITE  + (DelayTimer == 1  ? " minute" : " minutes"));
		        			player.sendMessage("Message : " + ChatColor.GOLD + MSGAnnounce);
		        		}
		        		// Turning announces on reschedules at the current DelayTimer and saves;
		        		// this relies on the earlier "off" having cancelled the old timer.
		        		if (args[0].equalsIgnoreCase("announce")) {
		        			if (args[1].equalsIgnoreCase("on"))	{
		        				if(!AnnounceActivate){		
		        					player.sendMessage("[MineTop] Announce " + ChatColor.GREEN  + "on");
		        					AnnounceActivate = true;
		        					AnnounceAutoTimer(DelayTimer);
		        					createNewConfigFile();
		        				} else player.sendMessage("[MineTop] " + ChatColor.RED + ErrorAnnActive);
		        			}
		        			else if (args[1].equalsIgnoreCase("off")){
		        				if (AnnounceActivate){			
		        					player.sendMessage("[MineTop] Announce " + ChatColor.RED  + "off");	    		
		        					// cancelTasks removes every task this plugin has scheduled,
		        					// not only the announce timer.
		        					getServer().getScheduler().cancelTasks(this);
		        					AnnounceActivate = false;
		        					createNewConfigFile();	    					    	    			    		
		        				}else player.sendMessage("[MineTop] " + ChatColor.RED + ErrorAnnUnactive);
		        			}else ShowCommands(player);	
		        		}
		        		if (args[0].equalsIgnoreCase("delay"))
		        		{
		        			// A number under 1 is refused, and so is any change while announces
		        			// are off; otherwise the old timer is cancelled before the new one
		        			// starts, and AnnounceAutoTimer stores the new delay so the saved file
		        			// shows it.
		        			int delay = Integer.parseInt(args[1]);
		        			if (delay < 1) player.sendMessage("[MineTop] " + ChatColor.RED + Delay1min);
		        			else if (!AnnounceActivate) player.sendMessage("[MineTop] " + ChatColor.RED + AnnounceOFF);
		        			else
		        			{
		        				getServer().getScheduler().cancelTasks(this);
		        				AnnounceAutoTimer(delay);
		            			AnnounceActivate = true;
		        				player.sendMessage("[MineTop] " + DelayModified + " : " + ChatColor.RED + delay + ChatColor.WHITE  + (DelayTimer == 1  ? " minute" : " minutes"));
		        				createNewConfigFile();
		        			}			
		        		}
		        	}catch (Exception e){ 
		        		ShowCommands(player);
		        	
		        	}
		        	return true;
		        }else player.sendMessage("[MineTop] " + ChatColor.RED + NotPermissions);
        	}else log.info("[MineTop] Hey ! Only players can use this command :)");
        }
		// The first call, or any call without exactly one argument or without a pending code,
		// issues a code; a later one-argument call checks it.
		if(commandLabel.equalsIgnoreCase("minevote")){
				if (player == null) {
					log.info("[MineTop] Hey ! Only players can use this command :)");
					return true;
				}
				if (args.length == 1 && capatchacode.get(player) != null) {               	
    				// The match is case-sensitive. While another player's vote is in flight, even
    				// a correct code gets the WrongCode reply.
    				if (args[0].equals(capatchacode.get(player)) && CanVoteOrNot) {
    					// Cleared before scheduling so a second command in the same tick is
    					// refused.
    					CanVoteOrNot = false;
    					getServer().getScheduler().runTaskAsynchronously(this, new Runnable(){ public void run(){
    					try (DatagramSocket    clientSocket = new DatagramSocket()){
    		            	InetAddress       IPAddress = InetAddress.getByName(serverAddress);
    		            	String iAddress = player.getAddress().getAddress().getHostAddress();
    		            	// After 3 seconds without a reply, receive throws; the catch reports
    		            	// ServerError and keeps the pending code.
    		            	clientSocket.setSoTimeout(3000);
    		            	byte[]            sendData = new byte[64];
    		            	// The reply is read into 16 bytes, and the string is built from the
    		            	// whole buffer, not from the received length; trim strips the trailing
    		            	// zero bytes, so "VALID" plus 11 zeros becomes "VALID".
    		            	byte[]            receiveData = new byte[16];
    		            	// Five comma-separated fields: key, player name, player IP, plugin
    		            	// version and the literal no-mac.
    		            	String sentence = setK+","+player.getName()+","+iAddress+","+VersionPlugin+","+"no-mac";
    		            	sendData = sentence.getBytes();
    		            	DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, serverPort);
    		            	clientSocket.send(sendPacket);    		            
    		            	DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
    		            	clientSocket.receive(receivePacket);
    		            	String REPONSE = new String(receivePacket.getData());
    		            	String REPONSE2 = REPONSE.trim();	            	
	    		            	// The log line is appended on the async thread before the switch
	    		            	// to the main thread: one line per valid vote, with a short date
	    		            	// and a medium time in the default locale.
	    		            	if (VoteLogActivate && REPONSE2.equals("VALID"))
	    		            	{
	    		            		if (!votelog.exists()) votelog.createNewFile();
	    		            		FileWriter f  = new FileWriter(votelog,true);  
	    		            		BufferedWriter bf = new BufferedWriter(f);
	    		            		Calendar c = Calendar.getInstance();
	    		            		Date maintenant = c.getTime();
	    		            		String datelog = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault()).format(maintenant);
	    		            		bf.write("["+datelog+"]: "+ player.getName());
	    		            		bf.newLine();
	    		            		bf.close();
	    		            	}
    		            	// Inventory, economy and chat calls run on the main thread through
    		            	// callSyncMethod; get() blocks this async task until they finish, so
    		            	// CanVoteOrNot is cleared only after the rewards are handed out.
    		            	getServer().getScheduler().callSyncMethod(VoteSystem.this, new Callable<Object>(){ public Object call(){
    		            	if (REPONSE2.equals("VALID")){ 
    		            		player.sendMessage("[MineTop] "+MSGVote);
								//Récompense Joueur	
								if (GiveItemVote){
									if (ItemID != null)
									{
										if(ItemQuanti<0) ItemQuanti=0;
										String[] Items_ID = ItemID.trim().split("[,]");
										for(int i = 0; i < Items_ID.length; i++){
											player.getInventory().addItem(new ItemStack(Integer.parseInt(Items_ID[i]),ItemQuanti));
										}
									}
									if (MontantIco > 0 && economy != null) economy.depositPlayer(player.getName(), MontantIco);
									if (Item_List != null) 
									{
										if (MaxI_List < 0) MaxI_List = 0;
										Random luck = new Random();
										String[] ItemsListID = Item_List.trim().split("[,]");
										if (MaxI_List != 0)
										{
											int itemrandom = Integer.parseInt(ItemsListID[luck.nextInt(ItemsListID.length)]);
											player.getInventory().addItem(new ItemStack(itemrandom,luck.nextInt(MaxI_List) + 1));
											if (Activate_MsgItem)
											{
												String name = Items.itemById(itemrandom).getName().replace("_", " ").toLowerCase();
												ChatColor Color_MsgItemc = ChatColor.valueOf(Color_MsgItem);
												ChatColor Color_Itemc = ChatColor.valueOf(Color_Item);		        							
												String messageitem = Message_Item.replace("%name%", ChatColor.WHITE+player.getName()+Color_MsgItemc);
												String messageitem2 = messageitem.replace("%item%", Color_Itemc+name+Color_MsgItemc);
												for(Player playeronline : Bukkit.getServer().getOnlinePlayers()) {
													playeronline.sendMessage(messageitem2);
												}
											}
						        				
										}
									}	
								}        		
							}else if(REPONSE2.equals("REFUSE")) player.sendMessage("[MineTop]"+ acceptVote);
							else if(REPONSE2.equals("INVALID")) player.sendMessage("[MineTop] Error line 'key' in MineTop/config.yml.");	
							else if(REPONSE2.equals("ERROR")) player.sendMessage("[MineTop] "+ Unknownerror);
							else if(REPONSE2.equals("MAINTENANCE")) player.sendMessage("[MineTop] "+ Maintenance);
							else player.sendMessage("[MineTop] " + ServerError);
    	            	// The code is used up by any reply, so the next /minevote issues a new
    	            	// one.
    	            	capatchacode.remove(player);	            	
    	            	CanVoteOrNot = true;
    	            	return null; }}).get();
    				}catch (Exception e)
    				{	
    					// Covers the socket, the file and the main-thread call; the flag is
    					// released so later votes can go ahead.
    					System.out.println("[MineTop] " + e.getMessage());
    					player.sendMessage("[MineTop] " + ServerError);			    					
    					CanVoteOrNot = true;
    				}
    				}});
    				}
    				else {
    					// The pending code is kept, so the player can retry with the same one.
    					player.sendMessage("[MineTop] "+WrongCode);   	
    					CanVoteOrNot = true;
    				}
				} else {
					// randomPASS puts its result in the shared PASSrandom, which is read straight
					// after; five lowercase letters give 26^5 = 11,881,376 possible codes.
					randomPASS(5);
					if (capatchacode.containsKey(player)) capatchacode.remove(player);
					capatchacode.put(player, PASSrandom);
					player.sendMessage("[MineTop]"+captchaMSG+" /minevote "+ ChatColor.GREEN + PASSrandom);            	
				}                
                return true;
			}
			return true;
	}	
	/**
	 * Sends raw UTF-8 bytes with no terminator or length prefix, so the receiver can only find the
	 * end of the message when the caller closes the socket.
	 */
	public static void sendSocketMessage(Socket s, String message) throws IOException {
    	s.getOutputStream().write(message.getBytes("UTF-8"));
    	s.getOutputStream().flush();
        }
	public static void randomPASS(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz";
		      StringBuffer pass = new StringBuffer();
		      for(int x=0;x<length;x++) {
		         // Math.random() is below 1, so the floor gives an index from 0 to 25.
		         int i = (int)Math.floor(Math.random() * chars.length());
		         pass.append(chars.charAt(i));
		      }
		PASSrandom = pass.toString();
	    }	
}
