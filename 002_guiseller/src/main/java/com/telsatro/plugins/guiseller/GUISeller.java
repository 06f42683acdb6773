/*
 * Runs a sell-to-server shop as a Bukkit plugin: players open a 36-slot chest, by command or by a
 * configured sign, put items into it, and on closing are paid through the Vault economy for each
 * stack priced in config.yml. The inventory title "shopName - Shop" is the shared key: onGUIClose
 * and clickEvent recognise shop windows by its prefix and recover the shop from the text after " -
 * " to look up prices under "shops.<shop>.<material>". While the window is open, clickEvent writes
 * an "Item:" lore tag showing a stack's price, and clickEvent, dropEvent and onGUIClose strip that
 * tag again when items leave. Prices for data values come from raw config.yml lines of the form
 * "name/data: price". onEnable must run first: it resolves the economy, caches the config strings
 * that the reload command refreshes, and starts an asynchronous update check and the Metrics
 * object.
 */
package com.telsatro.plugins.guiseller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts as both the plugin main class and its own event listener, so every handler below shares the
 * cached config strings and the economy handle held in these fields.
 */
public class GUISeller extends JavaPlugin implements Listener {
	/**
	 * Economy provider found by setupEconomy; the close handler deposits sale money through it,
	 * and onEnable disables the plugin when it stays null.
	 */
	private Economy vault = null;
	/**
	 * Makes setupEconomy look up the provider only on its first call; later calls just report
	 * whether vault was set.
	 */
	private boolean vaultLoaded = false;
	
	/**
	 * Coloured shop title prefix; inventory handlers treat any inventory whose name starts with it
	 * as a shop window, so changing it through reload leaves already open windows unrecognised.
	 */
	private String shopName = "";
	private String chatPrefix = "";
	private String infoTitle = "";
	private String signName = "";
	/**
	 * Sign header with colour codes removed, compared case-insensitively against the stripped
	 * first line of signs so colouring on the sign does not matter.
	 */
	private String signNameUnF = "";
	
	/**
	 * Version text of the newest file, set by updateCheck and printed in the update log messages.
	 */
	private String newVerTitle = "";
	/**
	 * Versions kept as numbers with the first dot removed, so "1.5.2" becomes 15.2 and two
	 * versions can be compared with > and <.
	 */
	private double newVer = 0;
	private double curVer = 0;
	private String curVerTitle = "";
	
	/**
	 * Set to this in onEnable and used as the owner of every scheduled task, including the
	 * one-tick inventory refreshes in the event handlers.
	 */
	private Plugin plugin;
	
	public void onDisable() {
		getLogger().info("Disabled!");
	}
	
	/**
	 * Order matters here: without an economy the plugin disables itself and returns before
	 * registering events or reading config, so no handler can run with a null vault.
	 */
	public void onEnable() {
		if (!setupEconomy()) {
			getLogger().severe("Vault not found with loaded economy plugin, disabling!");
			setEnabled(false);
			return;
		}
		getServer().getPluginManager().registerEvents(this, this);
		getLogger().info("Registered Events!");
		
		// Writes the bundled default config only when no config.yml exists, so edits a server
		// owner made are kept.
		if (!new File(getDataFolder(), "config.yml").exists()) {
			saveDefaultConfig();
		}
		
		// Registers a default for the full-inventory message used in onGUIClose when the file
		// lacks the key, so older config files still get this text.
		if (!getConfig().isString("returnFailMessage")) {
			getConfig().addDefault("returnFailMessage", "&cCould not &e<item> &cas your inventory was full. Item was dropped at your location.");
			getConfig().options().copyDefaults();
			saveConfig();
		}
		
		// Vars for Update Checker.
		curVerTitle = this.getDescription().getVersion().split("-")[0];
		// Drops the first dot so the version compares numerically: "1.5.2-SNAPSHOT" is cut to
		// "1.5.2" above and becomes 15.2 here; a version that is still not a number after this
		// throws out of onEnable.
		curVer = Double.valueOf(curVerTitle.replaceFirst("\\.", ""));
		
		// The shop name, prefix, sign name and title are translated once here and reused by every
		// handler; the reload command repeats these same steps.
		shopName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("name"));
		chatPrefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix")) + " ";
		
		signName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("signName"));
		signNameUnF = ChatColor.stripColor(signName);
		
		infoTitle = getConfig().getString("title");
		infoTitle = ChatColor.translateAlternateColorCodes('&', infoTitle);
		
		plugin = this;
		
		// The repeating check is only started from a task on the main thread, which runs after
		// enabling completes; the network call itself then runs on the asynchronous timer so it
		// never blocks the server tick.
		getServer().getScheduler().runTask(plugin, new Runnable() {
			@Override
			public void run() {
				// Check every 6 hours (432000 ticks), off the main thread:
				getServer().getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
					@Override
					public void run() {
						// The check runs only while the console holds guiseller.update and
						// updateCheck is not set to false; a missing updateCheck key counts as
						// true.
						if (getServer().getConsoleSender().hasPermission("guiseller.update") && 
								getConfig().getBoolean("updateCheck", true)) {
							try {
								getLogger().info("Checking for Updates ...");
								newVer = updateCheck(curVer);
								// updateCheck returns curVer on any failure, so a failed check
								// lands in the last branch and logs that no new version is
								// available.
								if (newVer > curVer) {
									getLogger().warning("Stable Version: " + newVerTitle + " is out!" + " You are still running version: " + curVerTitle);
									getLogger().warning("Update at: http://dev.bukkit.org/server-mods/gui-seller-shop");
								} else if (curVer > newVer) {
									getLogger().info("Stable Version: " + newVerTitle + " | Current Version: " + curVerTitle);
								} else {
									getLogger().info("No new version available");
								}
							} catch (Exception e) {}
						}
					}
				}, 0, 432000);
			}
		});
		
		// Start Metrics
		try {
			// An IOException from creating or starting Metrics is ignored so enabling still
			// finishes and logs "Enabled!".
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {}

		
		getLogger().info("Enabled!");
	}
	
    /**
     * Handles /guishop, which opens a shop, and /guiseller, which has reload, list, pricelist and
     * help subcommands; every path returns true, so Bukkit never prints the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("guishop")) {
        	if (sender instanceof Player) {
        		Player p = (Player) sender;
        		
	        	if (p.hasPermission("guiseller.use") == true) {
	        		// With an argument the shop name is lowercased before both the permission and
	        		// config checks, so "/guishop Ores" and "/guishop ores" open the same
	        		// "shops.ores" section.
	        		if (args.length > 0) {
	        			if (p.hasPermission("guiseller.shops." + args[0].toLowerCase())) {
	    	            	if (getConfig().isConfigurationSection("shops." + args[0].toLowerCase())) {
	    	            		createSellerInv(p, args[0].toLowerCase());
	    	            	} else {
	    	            		p.sendMessage(chatPrefix + ChatColor.AQUA + "Invalid shop.");
	    	            	}
	        			} else {
	        				p.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission for that shop.");
	        			}
	            	} else {
	            		// Without an argument the configured defaultShop opens with no per-shop
	            		// permission check and no check that its config section exists.
	            		createSellerInv(p, getConfig().getString("defaultShop").toLowerCase());
	            	}
	            } else {
	            	p.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
	            }
        	} else {
        		sender.sendMessage(chatPrefix + ChatColor.BLUE + "You must be in-game to use this command.");
        	}
            return true;
        }
        // Any first argument other than the four known words, or no argument at all, prints the
        // configured helpMessage.
        if (cmd.getName().equalsIgnoreCase("guiseller")) {
        	if (args.length > 0) {
            	if (args[0].equalsIgnoreCase("reload")) {
            		if (sender.hasPermission("guiseller.admin")) {
            			// reloadConfig re-reads the file, and the cached strings below must be
            			// rebuilt from it because the handlers read only the cached copies; the
            			// shopName change also affects which open windows are recognised as shops.
            			reloadConfig();
	    				shopName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("name"));
	    				chatPrefix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("prefix")) + " ";
	    				
	    				infoTitle = getConfig().getString("title");
	    				infoTitle = ChatColor.translateAlternateColorCodes('&', infoTitle);
	    				
	    				signName = ChatColor.translateAlternateColorCodes('&', getConfig().getString("signName"));
	    				signNameUnF = ChatColor.stripColor(signName);
	    				
	    				sender.sendMessage(chatPrefix + ChatColor.GREEN + "Config Reloaded.");
            		} else {
                		sender.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use this command.");
            		}
            	} else if (args[0].equalsIgnoreCase("list")) {
            		if (sender instanceof Player) {
            			Player p = (Player) sender;
            			if (p.hasPermission("guiseller.list")) {
                    		// Print out config keys foreach
                    		p.sendMessage(chatPrefix + ChatColor.GREEN + "Current Shops:");
                    		// getKeys(false) gives only the top-level shop names, not the item
                    		// keys beneath them.
                    		for (String shop : getConfig().getConfigurationSection("shops").getKeys(false)) {
                    			// Send message
                    			p.sendMessage(chatPrefix + ChatColor.GOLD + " - " + shop);
                    		}
                    	} else {
                    		p.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    	}
            		} else {
            			sender.sendMessage(chatPrefix + ChatColor.BLUE + "You must be in-game to use this command.");
            		}
                } else if (args[0].equalsIgnoreCase("pricelist")) {
                	if (sender instanceof Player) {
                		Player p = (Player) sender;
                		
                		if (p.hasPermission("guiseller.pricelist")) {
                        	String header = getConfig().getString("priceList");
                        	header = ChatColor.translateAlternateColorCodes('&', header);
                        	
                        	p.sendMessage(chatPrefix + header);
                        	// getKeys(true) also yields the shop sections themselves, such as
                        	// "ores" next to "ores.diamond"; getDouble on a section returns 0, so
                        	// the zero check below skips them together with unpriced items.
                        	for (String path : getConfig().getConfigurationSection("shops").getKeys(true)) {
                        		double itemPrice = getConfig().getDouble("shops." + path);
                        		if (itemPrice == 0) { continue; } // no price = skip price list
                        		
                        		String itemMsg = getConfig().getString("priceListItem");
                        		// A path like "ores.diamond" splits into shop "ores" and item
                        		// "diamond", which are shown capitalised as "Ores" and "Diamond"
                        		// with the price, for example 2.5.
                        		String itemName = path.split("\\.")[1];
                        		String shop = path.split("\\.")[0];
                        		itemName = itemName.substring(0,1).toUpperCase() + itemName.substring(1);
                        		shop = shop.substring(0,1).toUpperCase() + shop.substring(1);
                        		
                        		itemMsg = ChatColor.translateAlternateColorCodes('&', itemMsg);
                    			itemMsg = itemMsg.replace("<shop>", shop);
                    			itemMsg = itemMsg.replace("<item>", itemName);
                    			itemMsg = itemMsg.replace("<price>", Double.toString(itemPrice));
                    			
                    			p.sendMessage(chatPrefix + itemMsg);
                        	}
                		} else {
                			p.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                		}
                	} else {
                		sender.sendMessage(chatPrefix + ChatColor.RED + "You must be in-game to use this command.");
                	}
                	
                	
                } else if (args[0].equalsIgnoreCase("help")) {
                	if (sender.hasPermission("guiseller.help")) {
                		String menu = getConfig().getString("help");
            			menu = ChatColor.translateAlternateColorCodes('&', menu);
            			sender.sendMessage(chatPrefix + menu);
            			// The four help entries share one helpItem template, filled in with a
            			// different command and description for each value of i.
            			for (int i = 0; i < 4; i++) {
            				String itemMsg = getConfig().getString("helpItem");
            				itemMsg = ChatColor.translateAlternateColorCodes('&', itemMsg);
            				
							switch (i) {
							case 0:
								// Command - List
								itemMsg = itemMsg.replace("<command>", "/guiseller list");
								itemMsg = itemMsg.replace("<desc>", "List all shops");
								sender.sendMessage(chatPrefix + itemMsg);
								break;
							case 1:
								// Command - Price List
								itemMsg = itemMsg.replace("<command>", "/guiseller pricelist");
								itemMsg = itemMsg.replace("<desc>", "List all shop prices");
								sender.sendMessage(chatPrefix + itemMsg);
								break;
							case 2:
								// Command - Reload
								itemMsg = itemMsg.replace("<command>", "/guiseller reload");
								itemMsg = itemMsg.replace("<desc>", "Reload the configs");
								sender.sendMessage(chatPrefix + itemMsg);
								break;
							case 3:
								// Command - Help
								itemMsg = itemMsg.replace("<command>", "/guiseller help");
								itemMsg = itemMsg.replace("<desc>", "Display this list");
								sender.sendMessage(chatPrefix + itemMsg);
								break;
							}
						}
                	} else {
                		sender.sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                	}
            	} else {
            		String help = getConfig().getString("helpMessage");
                	help = ChatColor.translateAlternateColorCodes('&', help);
            		sender.sendMessage(chatPrefix + help);
            	}
            } else {
            	String help = getConfig().getString("helpMessage");
            	help = ChatColor.translateAlternateColorCodes('&', help);
        		sender.sendMessage(chatPrefix + help);
            }
            return true;
        }
        return true;
    }
    
    /**
     * Builds the shop window whose title carries the shop name; the close and click handlers parse
     * that title back, so the " - " separator and the capitalised shop must stay in this form.
     */
    private void createSellerInv(Player p, String shop) {
    	shop = shop.toLowerCase();
		// Capitalises only the first letter: "ores" becomes "Ores", which the handlers lowercase
		// again when they read the title; an empty shop name throws at substring.
		shop = shop.substring(0,1).toUpperCase() + shop.substring(1);
    	// 36 slots give raw slots 0 to 35, the range clickEvent treats as the shop inventory when
    	// adding price tags.
    	Inventory inv = Bukkit.createInventory(p, 36, shopName + " - " + shop);
    	
    	// With info enabled, a marker item named infoTitle is placed first; the close handler
    	// skips it and the click handler refuses clicks on it by that display name.
    	if (getConfig().getBoolean("info") == true) {
    		// The block setting must name a Material constant in any case, since it is uppercased
    		// and passed to Material.valueOf, which throws for an unknown name.
    		ItemStack infoStack = new ItemStack(Material.valueOf(getConfig().getString("block").toUpperCase()), 1);
    		ItemMeta meta = infoStack.getItemMeta();
    		meta.setDisplayName(infoTitle);
    		List<String> loreList = new ArrayList<String>();
    		String msg1 = getConfig().getString("message1");
    		String msg2 = getConfig().getString("message2");
    		String msg3 = getConfig().getString("message3");
    		// Only non-empty messages become lore lines, so the info item can carry one to three
    		// lines; clickEvent recognises it by the raw message1 text.
    		if (!msg1.isEmpty()) {
    			msg1 = ChatColor.translateAlternateColorCodes('&', msg1);
    			loreList.add(msg1);
    		}
    		if (!msg2.isEmpty()) {
    			msg2 = ChatColor.translateAlternateColorCodes('&', msg2);
    			loreList.add(msg2);
    		}
    		if (!msg3.isEmpty()) {
    			msg3 = ChatColor.translateAlternateColorCodes('&', msg3);
    			loreList.add(msg3);
    		}
    		meta.setLore(loreList);
    		infoStack.setItemMeta(meta);
    		infoStack.setAmount(0);
    		
    		inv.addItem(infoStack);
    	}
		p.openInventory(inv);
    }
    
    @EventHandler
    public void onGUIClose(InventoryCloseEvent event) {
    	// Everything below runs only for shop windows, identified by the cached shopName prefix of
    	// the inventory title.
    	if (event.getInventory().getName().startsWith(shopName)) {
    		Player p = (Player)event.getPlayer();
    		double sold = 0;
    		// Recovers the lowercased shop from the title built by createSellerInv, for example
    		// "Shop - Ores" gives "ores".
    		String shop = event.getInventory().getName().split(" - ")[1].toLowerCase();
    		
    		// Iterates every slot of the shop window; empty slots are null and skipped, and each
    		// stack is either paid for and not handed back, or returned to the player or dropped
    		// at their feet.
    		for (ItemStack is : event.getInventory()) {
    			if (is != null) {
    				String isName = is.getType().name().toLowerCase();
    				
    				// Base price lookup by material name, such as "shops.ores.diamond"; a missing
    				// key gives 0, which sends the stack back to the player below.
    				double price = getConfig().getDouble("shops." + shop + "." + isName);
    				
    				boolean hasMetadata = false;
    				
    				// For damaged or data-bearing stacks the raw config.yml text is scanned for
    				// lines like "wool/14: 5.0", because such keys are matched line by line here
    				// and not through the config API.
    				if ((is.getDurability() != 0) || (is.getData() != null)) {
    					try (BufferedReader br = new BufferedReader(new FileReader(new File(getDataFolder(), "config.yml")))) {

							String cur;
							while ((cur = br.readLine()) != null) {
							   // For "wool/14: 5.0" the text before "/" must equal the material
							   // name ignoring case and the number before ":" must equal the
							   // stack's durability, 14; the price then becomes 5.0 and
							   // hasMetadata marks the stack as priced by data value.
							   if (cur.contains("/")) {
								   if (cur.trim().split("/")[0].equalsIgnoreCase(isName) && 
										   (Double.parseDouble((cur.trim().split("/")[1]).split(":")[0]) == is.getDurability())) {
									   // A later matching line overwrites an earlier one, so the
									   // last matching line in the file wins; a line that fails to
									   // parse ends the scan through the RuntimeException catch
									   // and keeps the prices found so far.
									   price = Double.parseDouble((cur.trim().split("/")[1]).split(":")[1].trim());
									   hasMetadata = true;
								   }
							   }
							}
						} catch (IOException | RuntimeException e) {
							e.printStackTrace();
						}
    				}
    				 
    				// Unpriced stacks are handed back, except the info marker, which is identified
    				// by its display name and left behind.
    				if (price == 0) {
    					if (is.hasItemMeta() && getConfig().getBoolean("info") == true && is.getItemMeta().getDisplayName() != null) {
    						if (is.getItemMeta().getDisplayName().equalsIgnoreCase(infoTitle)) {
    							// Remove the info block, ignore it.
    							continue;
    						}
    					}
    					
    					// Check for empty slot in inventory
    					if (p.getInventory().firstEmpty() == -1) {
    						// With a full inventory the stack is dropped at the player's location
    						// and the message names the material in place of <item>.
    						String returnFail = getConfig().getString("returnFailMessage");
    						returnFail = returnFail.replace("<item>", isName);
    					
    						returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
    						p.sendMessage(chatPrefix + returnFail);
    					
    						p.getWorld().dropItem(p.getLocation(), is);
    					} else {
    						// Returned stacks go into the inventory and the refresh is scheduled
    						// one tick later, after the close event has been processed, so the
    						// client is sent the server's view of the inventory.
    						p.getInventory().addItem(is);
    					
    						String sorry = getConfig().getString("sorry");
    						// The sorry message shows the durability after the name, such as "wool
    						// (14)", so the player can see which data value had no price.
    						isName += " (" + is.getDurability() + ")";
    						sorry = sorry.replace("<item>", isName);
                        
    						sorry = ChatColor.translateAlternateColorCodes('&', sorry);
                        
    						p.sendMessage(chatPrefix + sorry);
                        
    						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
    							@Override
    							public void run() {
    								p.updateInventory();
    							}
    						}, 1);
    					}
    				} else {
    					// A stack counts as sellable when undamaged, meaning durability 0 or equal
    					// to the type's maximum, or when a "name/data" price matched; it then adds
    					// price times amount, for example 10 items at 2.5 add 25.0.
    					if (is.getAmount() != 0) {
    						if ((is.getDurability() == is.getType().getMaxDurability()) || 
    								(is.getDurability() == 0) || hasMetadata) {
    							// Item has no damage
    							sold += price * is.getAmount();
    						} else if (is.getType() == Material.DIAMOND_AXE || is.getType() == Material.DIAMOND_SPADE || is.getType() == Material.DIAMOND_HOE
    								|| is.getType() == Material.DIAMOND_SWORD || is.getType() == Material.DIAMOND_PICKAXE
    								|| is.getType() == Material.DIAMOND_BOOTS || is.getType() == Material.DIAMOND_CHESTPLATE
    								|| is.getType() == Material.DIAMOND_HELMET || is.getType() == Material.DIAMOND_LEGGINGS
    								|| is.getType() == Material.GOLD_AXE || is.getType() == Material.GOLD_SPADE
    								|| is.getType() == Material.GOLD_HOE || is.getType() == Material.GOLD_SWORD
    								|| is.getType() == Material.GOLD_PICKAXE || is.getType() == Material.GOLD_BOOTS
    								|| is.getType() == Material.GOLD_CHESTPLATE || is.getType() == Material.GOLD_HELMET
    								|| is.getType() == Material.GOLD_LEGGINGS || is.getType() == Material.IRON_AXE
    								|| is.getType() == Material.IRON_SPADE || is.getType() == Material.IRON_HOE
    								|| is.getType() == Material.IRON_SWORD || is.getType() == Material.IRON_PICKAXE
    								|| is.getType() == Material.IRON_BOOTS || is.getType() == Material.IRON_CHESTPLATE
    								|| is.getType() == Material.IRON_HELMET || is.getType() == Material.IRON_LEGGINGS
    								|| is.getType() == Material.STONE_AXE || is.getType() == Material.STONE_SPADE
    								|| is.getType() == Material.STONE_HOE || is.getType() == Material.STONE_SWORD
    								|| is.getType() == Material.STONE_PICKAXE || is.getType() == Material.CHAINMAIL_BOOTS
    								|| is.getType() == Material.CHAINMAIL_CHESTPLATE || is.getType() == Material.CHAINMAIL_HELMET
    								|| is.getType() == Material.CHAINMAIL_LEGGINGS || is.getType() == Material.WOOD_AXE
    								|| is.getType() == Material.WOOD_SPADE || is.getType() == Material.WOOD_HOE
    								|| is.getType() == Material.WOOD_SWORD || is.getType() == Material.WOOD_PICKAXE
    								|| is.getType() == Material.LEATHER_BOOTS || is.getType() == Material.LEATHER_CHESTPLATE
    								|| is.getType() == Material.LEATHER_HELMET || is.getType() == Material.LEATHER_LEGGINGS
    								|| is.getType() == Material.BOW || is.getType() == Material.FLINT_AND_STEEL
    								|| is.getType() == Material.FISHING_ROD || is.getType() == Material.SHEARS) {
    							// Item is a tool/weapon and damaged
    							if (p.getInventory().firstEmpty() == -1) {
    								// A damaged tool, weapon or armour piece from the list above
    								// is never sold; it is dropped when the inventory is full,
    								// otherwise returned with the damaged message.
    								String returnFail = getConfig().getString("returnFailMessage");
            						returnFail = returnFail.replace("<item>", isName);
            					
            						returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
            						p.sendMessage(chatPrefix + returnFail);
            					
            						p.getWorld().dropItem(p.getLocation(), is);
    							} else {
    								String damaged = getConfig().getString("damaged");
    								damaged = ChatColor.translateAlternateColorCodes('&', damaged);
    								p.sendMessage(chatPrefix + damaged);
    								p.getInventory().addItem(is);
    								Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
    									@Override
    									public void run() {
    										p.updateInventory();
    									}
    								}, 1);
    							}
    						} else {
    							// Item is damaged, return to player
    							if (p.getInventory().firstEmpty() == -1) {
    								// Remaining case: a priced material whose nonzero durability
    								// matched no "name/data" line, which is returned like an
    								// unpriced stack.
    								String returnFail = getConfig().getString("returnFailMessage");
    	    						returnFail = returnFail.replace("<item>", isName);
    	    					
    	    						returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
    	    						p.sendMessage(chatPrefix + returnFail);
    	    					
    	    						p.getWorld().dropItem(p.getLocation(), is);
    							} else {
    								p.getInventory().addItem(is);
    				
    								String sorry = getConfig().getString("sorry");
    								isName += " (" + is.getDurability() + ")";
    								sorry = sorry.replace("<item>", isName);
                           
    								sorry = ChatColor.translateAlternateColorCodes('&', sorry);
                           
    								p.sendMessage(chatPrefix + sorry);
                           
    								Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
    									@Override
    									public void run() {
    										p.updateInventory();
    									}
    								}, 1);
    							}
    						}
    					}
					}
				}
			}
    		// Payment happens once per close, for the total of all sold stacks; nothing is sent or
    		// deposited when the total is 0.
    		if (sold != 0) {
        		String msg = getConfig().getString("sold");
        		msg = msg.replace("<sold>", Double.toString(sold));
        		msg = ChatColor.translateAlternateColorCodes('&', msg);
    			p.sendMessage(chatPrefix + msg);
    			// Accounts are addressed by player name; a missing account is created first and
    			// then receives the same deposit as an existing one.
    			if (vault.hasAccount(p.getName())) {
    				vault.depositPlayer(p.getName(), sold);
    			} else {
    				vault.createPlayerAccount(p.getName());
    				vault.depositPlayer(p.getName(), sold);
    			}
    		}
        
    		// Loop through inventory and remove the Item descriptions
    		for (ItemStack is : p.getInventory().getContents()) {
    			// Removes the "Item:" price tags clickEvent added to stacks that ended up in the
    			// player's inventory; empty slots are null and the resulting exception falls into
    			// the empty catch, so those slots are skipped.
    			try {
    				if (is.hasItemMeta() && is.getItemMeta().hasLore()) {
    					if (ChatColor.stripColor(is.getItemMeta().getLore().get(0)).startsWith("Item:")) {
    						// Stored Item, remove lore
    						ItemMeta meta = is.getItemMeta();
    						meta.setLore(null);
    						is.setItemMeta(meta);
    						Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
    							@Override
    							public void run() {
    								p.updateInventory();
    							}
    						}, 1);
    					}
    				}
    			} catch (Exception e) {}
    		}
    	}
    }
    
    /**
     * Opens a shop when a player right-clicks a sign whose first line, without colours, matches
     * the configured sign name.
     */
    @EventHandler
    public void onSignRightClick(PlayerInteractEvent event) {
        // Only right clicks on a block qualify; the three material checks cover the sign item
        // type, standing signs and wall signs before the block state is cast to Sign.
        if (event.hasBlock() && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
        	if (event.getClickedBlock().getType().equals(Material.SIGN) || 
            		event.getClickedBlock().getType().equals(Material.SIGN_POST) || 
            		event.getClickedBlock().getType().equals(Material.WALL_SIGN)) {
        	    Sign sign = (Sign)event.getClickedBlock().getState();
        	
        	
	        	// Colours and case are ignored on the header, so a plain typed header and the
	        	// coloured one written by onSignPlace both match.
	        	if (ChatColor.stripColor(sign.getLine(0)).equalsIgnoreCase(signNameUnF)) {
	        		if (event.getPlayer().hasPermission("guiseller.signs.use") == true) {
	        			// A blank second line opens the default shop, mirroring /guishop with no
	        			// argument.
	        			if (ChatColor.stripColor(sign.getLine(1)).isEmpty()) {
	        				createSellerInv(event.getPlayer(), getConfig().getString("defaultShop").toLowerCase());
	        			} else {
	        				// Without the shop's permission nothing opens and no message is sent,
	        				// yet the interaction is still cancelled below.
	        				if (event.getPlayer().hasPermission("guiseller.shops." + ChatColor.stripColor(sign.getLine(1).toLowerCase()))) {
	        					if (getConfig().isConfigurationSection("shops." + ChatColor.stripColor(sign.getLine(1).toLowerCase()))) {
	        						createSellerInv(event.getPlayer(), ChatColor.stripColor(sign.getLine(1).toLowerCase()));
	        					} else {
	        						event.getPlayer().sendMessage(chatPrefix + ChatColor.AQUA + "Invalid shop.");
	    	            		}
	        				}
	        			}
	        			// Cancelling stops the normal block interaction for every sign click by a
	        			// player with guiseller.signs.use, whether or not a shop opened.
	        			event.setCancelled(true);
	        		} else {
	        			event.getPlayer().sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to use signs.");
	        		}
	        	}
        	}
        }
    }
        
    /**
     * Validates a newly written shop sign and recolours its header; signs that fail a check keep
     * the text as typed and only trigger a message.
     */
    @EventHandler
    public void onSignPlace(SignChangeEvent event) {
    	if (ChatColor.stripColor(event.getLines()[0]).equalsIgnoreCase(signNameUnF)) {
    		if (event.getPlayer().hasPermission("guiseller.signs.create") == true) {
    			// The second line is accepted when it equals the default shop name or names an
    			// existing "shops." section, both compared in lowercase.
    			if (ChatColor.stripColor(event.getLines()[1].toLowerCase()).equals(getConfig().getString("defaultShop").toLowerCase()) || 
    					getConfig().isConfigurationSection("shops." + ChatColor.stripColor(event.getLines()[1].toLowerCase()))) {
    				
    				event.getPlayer().sendMessage(chatPrefix + ChatColor.GREEN + "Shop created successfully!");
    				// Replacing the first line with the coloured signName makes placed signs look
    				// the same however the header was typed.
    				event.setLine(0, signName);
    			} else {
    				event.getPlayer().sendMessage(chatPrefix + ChatColor.AQUA + "Invalid shop.");
	            }
    		} else {
    			event.getPlayer().sendMessage(chatPrefix + ChatColor.RED + "You don't have permission to create signs.");
    		}
    	}
    }
       
    /**
     * Keeps price tags in step with clicks in a shop window: clicks on stacks without item meta
     * inside the shop slots get an "Item:" lore tag with their price or the reason they won't
     * sell, and stacks already carrying a tag lose it when clicked outside those slots.
     */
    @EventHandler
    public void clickEvent(InventoryClickEvent event) {
        if (event.getInventory().getName().startsWith(shopName)) {
            ItemStack item = event.getCurrentItem();
            ItemStack itemClicked = event.getCursor();
            // Either the slot stack or the cursor stack must exist; when the cursor is null, the
            // calls on it below throw into the empty catch blocks.
            if (item != null || itemClicked != null) {
	            // A click outside the window has no current item, so the cursor stack stands in.
	            if (item == null) {
	            	item = itemClicked;
	            }
	            // NOTHING clicks change no stacks, so they are ignored.
	            if (event.getAction() != InventoryAction.NOTHING) {
	            	// Stacks that already have item meta, which includes tagged ones and the info
	            	// marker, take this branch and are never tagged again, so a stack cannot
	            	// collect a second price tag.
	            	if (item.hasItemMeta()) {
	            		try {
		            		// A click on the info marker is denied, matched by display name
		            		// against infoTitle when info is enabled.
		            		if (item.getItemMeta().hasDisplayName() || (itemClicked.hasItemMeta() && itemClicked.getItemMeta().hasDisplayName())) {
		            			if (getConfig().getBoolean("info") == true) {
		            				if (item.getItemMeta().getDisplayName().equalsIgnoreCase(infoTitle)) {
		            					// Cancel clicking on the info item
		            					event.setResult(Event.Result.DENY);
		            				}
		            			}
		            		}
		            		if (item.getItemMeta().hasLore() || itemClicked.getItemMeta().hasLore()) {
		            			// The info marker is recognised by its lore containing the raw
		            			// message1 text and is left untouched.
		            			if (item.getItemMeta().getLore().contains(getConfig().getString("message1"))) {
		            				// Info item, leave its lore alone
		            				return;
		            			} else if (itemClicked.hasItemMeta() && itemClicked.getItemMeta().hasLore() && ChatColor.stripColor(itemClicked.getItemMeta().getLore().get(0)).startsWith("Item:")) {
		            				// Remove lore from item on the cursor
		            				ItemMeta meta = itemClicked.getItemMeta();
		            				meta.setLore(null);
		            				itemClicked.setItemMeta(meta);
		            				final Player p = (Player) event.getWhoClicked();
		            				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		            					@Override
		            					public void run() {
		            						p.updateInventory();
		            					}
		            				}, 1);
		            			}
		            			// The tag is recognised by the first lore line starting with
		            			// "Item:" after colours are removed, the form written in the
		            			// pricing branch below.
		            			if (ChatColor.stripColor(item.getItemMeta().getLore().get(0)).startsWith("Item:")) {
		            				// Remove lore from picked up item
		            				ItemMeta meta = item.getItemMeta();
		            				meta.setLore(null);
		            				item.setItemMeta(meta);
		            				final Player p = (Player) event.getWhoClicked();
		            				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		            					@Override
		            					public void run() {
		            						p.updateInventory();
		            					}
		            				}, 1);
		            			}
		            		}
	            		} catch (Exception e) {}
	            	} else if (event.getRawSlot() >= 0 && event.getRawSlot() <= 35) {
	            		// Raw slots 0 to 35 are the 36 shop slots from createSellerInv; higher raw
	            		// slots belong to the player's own inventory and get no tag.
	            		try {
		                    String itemName = item.getType().name().toLowerCase();
		                    // Clicking an empty slot while holding a stack prices the cursor stack
		                    // instead; with both empty there is nothing to tag.
		                    if (itemName.equalsIgnoreCase("air")) {
		                    	if (itemClicked.getType().name().equalsIgnoreCase("air")) {
		                    		return;
		                    	} else {
		                    		itemName = itemClicked.getType().name().toLowerCase();
		                    		item = itemClicked;
		                    	}
		                    }
		                    
		                    ItemMeta meta = item.getItemMeta();
		                    List<String> lore = new ArrayList<String>();
		                    String[] shop = event.getInventory().getName().split(" - ");
		                    
		                    // Price lookup uses the lowercased shop taken from the window title
		                    // and the material name, as in onGUIClose.
		                    double itemPrice = getConfig().getDouble("shops." + shop[1].toLowerCase().trim() + "." + itemName);
		                    
		                    boolean hasMetadata = false;
		                    
		                    // The name is capitalised for the lore before the file scan, which
		                    // still matches because that comparison ignores case.
		                    itemName = itemName.substring(0,1).toUpperCase() + itemName.substring(1);
		                    
	                    	// Same "name/data: price" scan of config.yml as in onGUIClose, so the
	                    	// tag shows the price the close handler will pay.
	                    	if ((item.getDurability() != 0) || (item.getData() != null)) {
	                    		try (BufferedReader br = new BufferedReader(new FileReader(new File(getDataFolder(), "config.yml")))) {

	            					String cur;
	            					while ((cur = br.readLine()) != null) {
	            					   if (cur.contains("/")) {
	            						   if (cur.trim().split("/")[0].equalsIgnoreCase(itemName) && 
	            								   ((Double.parseDouble((cur.trim().split("/")[1]).split(":")[0])) == item.getDurability())) {
	            							   itemPrice = Double.parseDouble((cur.trim().split("/")[1]).split(":")[1].trim());
	            							   hasMetadata = true;
	            						   }
	            					   }
	            					}
	            				} catch (IOException | RuntimeException e) {
	            					e.printStackTrace();
	            				}
	                    	}
		                    
		                    // The tag is red with "No price found." for unpriced stacks, yellow
		                    // and green with the price for sellable ones, and red with a reason
		                    // for damaged tools or unmatched data values, following the same cases
		                    // onGUIClose uses to pay or return.
		                    if (itemPrice == 0) {
		                    	lore.add(ChatColor.RED + "Item: " + itemName);
		                    	lore.add(ChatColor.RED + "No price found.");
		                    } else {
		                    	if ((item.getDurability() == item.getType().getMaxDurability()) || 
		                    			(item.getDurability() == 0) || hasMetadata) {
		                    		lore.add(ChatColor.YELLOW + "Item: " + itemName);
		                    		lore.add(ChatColor.GREEN + "$" + itemPrice);
		                    	} else if (item.getType() == Material.DIAMOND_AXE || item.getType() == Material.DIAMOND_SPADE || item.getType() == Material.DIAMOND_HOE
		                    			|| item.getType() == Material.DIAMOND_SWORD || item.getType() == Material.DIAMOND_PICKAXE
		                    			|| item.getType() == Material.DIAMOND_BOOTS || item.getType() == Material.DIAMOND_CHESTPLATE
		                    			|| item.getType() == Material.DIAMOND_HELMET || item.getType() == Material.DIAMOND_LEGGINGS
		                    			|| item.getType() == Material.GOLD_AXE || item.getType() == Material.GOLD_SPADE
		                    			|| item.getType() == Material.GOLD_HOE || item.getType() == Material.GOLD_SWORD
		                    			|| item.getType() == Material.GOLD_PICKAXE || item.getType() == Material.GOLD_BOOTS
		                    			|| item.getType() == Material.GOLD_CHESTPLATE || item.getType() == Material.GOLD_HELMET
		                    			|| item.getType() == Material.GOLD_LEGGINGS || item.getType() == Material.IRON_AXE
		                    			|| item.getType() == Material.IRON_SPADE || item.getType() == Material.IRON_HOE
		                    			|| item.getType() == Material.IRON_SWORD || item.getType() == Material.IRON_PICKAXE
		                    			|| item.getType() == Material.IRON_BOOTS || item.getType() == Material.IRON_CHESTPLATE
		                    			|| item.getType() == Material.IRON_HELMET || item.getType() == Material.IRON_LEGGINGS
		                    			|| item.getType() == Material.STONE_AXE || item.getType() == Material.STONE_SPADE
		                    			|| item.getType() == Material.STONE_HOE || item.getType() == Material.STONE_SWORD
		                    			|| item.getType() == Material.STONE_PICKAXE || item.getType() == Material.CHAINMAIL_BOOTS
		                    			|| item.getType() == Material.CHAINMAIL_CHESTPLATE || item.getType() == Material.CHAINMAIL_HELMET
		                    			|| item.getType() == Material.CHAINMAIL_LEGGINGS || item.getType() == Material.WOOD_AXE
		                    			|| item.getType() == Material.WOOD_SPADE || item.getType() == Material.WOOD_HOE
		                    			|| item.getType() == Material.WOOD_SWORD || item.getType() == Material.WOOD_PICKAXE
		                    			|| item.getType() == Material.LEATHER_BOOTS || item.getType() == Material.LEATHER_CHESTPLATE
		                    			|| item.getType() == Material.LEATHER_HELMET || item.getType() == Material.LEATHER_LEGGINGS
		                    			|| item.getType() == Material.BOW || item.getType() == Material.FLINT_AND_STEEL
		                    			|| item.getType() == Material.FISHING_ROD || item.getType() == Material.SHEARS) {
		                    		// Item is damaged
		                    		lore.add(ChatColor.RED + "Item: " + itemName);
		                        	lore.add(ChatColor.RED + "Item is damaged.");
		                    	} else {
		                    		// Data value without a configured price
		                    		lore.add(ChatColor.RED + "Item: " + itemName);
		                        	lore.add(ChatColor.RED + "No price found.");
		                    	}
		                    }
		                    
		                    // The tag is written into the stack's own meta, so it stays on the
		                    // item until one of the stripping paths removes it.
		                    meta.setLore(lore);
		                    item.setItemMeta(meta);
		                    
		                    final Player p = (Player) event.getWhoClicked();
		                    
		                    // The refresh runs one tick later so the client is sent the changed
		                    // lore after the click has been processed.
		                    Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
								@Override
								public void run() {
									p.updateInventory();
								}
							}, 1);
	            		} catch (Exception e) {}
	            	} else {
	            		// Item click is outside of the shop inventory
	            		try {
	            			// Clicks outside the shop slots strip the tag from both the cursor
	            			// stack and the clicked stack, so tagged items do not keep their price
	            			// lore once moved out.
	            			if (itemClicked.hasItemMeta() && itemClicked.getItemMeta().hasLore()) {
	            				if (ChatColor.stripColor(itemClicked.getItemMeta().getLore().get(0)).startsWith("Item:")) {
		            				ItemMeta meta = itemClicked.getItemMeta();
		            				meta.setLore(null);
		            				itemClicked.setItemMeta(meta);
		            				final Player p = (Player) event.getWhoClicked();
		            				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		            					@Override
		            					public void run() {
		            						p.updateInventory();
		            					}
		            				}, 1);
		            			}
	            			}
	            		} catch (Exception e) {}
	            		try {
	            			if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
	            				if (ChatColor.stripColor(item.getItemMeta().getLore().get(0)).startsWith("Item:")) {
		            				// Remove lore from picked up item
		            				ItemMeta meta = item.getItemMeta();
		            				meta.setLore(null);
		            				item.setItemMeta(meta);
		            				final Player p = (Player) event.getWhoClicked();
		            				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
		            					@Override
		            					public void run() {
		            						p.updateInventory();
		            					}
		            				}, 1);
		            			}
	            			}
	            		} catch (Exception e) {}
	            	}
	            }
            }
        }
    }
    
    /**
     * Dropping a tagged item removes its price lore, covering items thrown out of the inventory
     * rather than placed in a slot.
     */
    @EventHandler
    public void dropEvent(PlayerDropItemEvent event) {
    	ItemStack item = event.getItemDrop().getItemStack();
    	try {
			// Items without meta or lore are left as they are; an item whose lore reads as empty
			// throws into the catch and is left as it is too.
			if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
				if (ChatColor.stripColor(item.getItemMeta().getLore().get(0)).startsWith("Item:")) {
					ItemMeta meta = item.getItemMeta();
					meta.setLore(null);
					item.setItemMeta(meta);
					final Player p = event.getPlayer();
					Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
						@Override
						public void run() {
							p.updateInventory();
						}
					}, 1);
				}
			}
    	} catch (Exception e) {
    		// Not the lore we're looking for.
    	}
    }
    
    /**
     * Looks for Vault and its registered Economy provider; the result is remembered through vault,
     * so later calls do not repeat the lookup.
     */
    public boolean setupEconomy() {
        if (!vaultLoaded) {
        	vaultLoaded = true;
        	if (getServer().getPluginManager().getPlugin("Vault") != null) {
	            RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
	            if (rsp != null) {
	                vault = rsp.getProvider();
	            }
        	}
        }
        // True only when a provider was found, which onEnable requires before it registers any
        // handler.
        if (vault != null ) {
        	return true;
        }
        return false;

    }
    
    /**
     * Fetches the file list from the configured updateUrl and turns the newest file's name into a
     * comparable number; any failure returns the caller's curVer, which onEnable reports as no new
     * version.
     */
    public double updateCheck(double curVer) {
        try {
            URL url = new URL(getConfig().getString("updateUrl", "https://api.curseforge.com/servermods/files?projectids=81608"));
            URLConnection conn = url.openConnection();
            // Limits how long a read from the connection may block before it throws into the catch
            // below.
            conn.setReadTimeout(5000);

            conn.addRequestProperty("User-Agent", "GUISellerShop Updater");
            conn.setDoOutput(true);

            final String response;
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Only the first line of the response is read, so the whole JSON array is expected
                // on one line.
                response = reader.readLine();
            }

            final JSONArray array = (JSONArray) JSONValue.parse(response);
            // An empty list returns curVer, so onEnable logs that no new version is available
            // after this warning.
            if (array.size() == 0) {
            	this.getLogger().warning("Updater could not load files, or the connection URL is wrong.");
            	return curVer;
            }
            
            // The last array entry is taken as the newest file. Its name loses the "GuiSeller v"
            // prefix and its first dot, as curVer does, so "GuiSeller v1.5" gives 15.0. A name
            // that is not a number after that throws into the catch below.
            newVerTitle = ((String) ((JSONObject) array.get(array.size() - 1)).get("name"));
            newVerTitle = newVerTitle.replace("GuiSeller v", "").trim();
            return Double.valueOf(newVerTitle.trim().replaceFirst("\\.", ""));
        } catch (final Exception e) {
            // Network errors, JSON that is not an array and unparsable names all end here and are
            // logged before curVer is returned.
            this.getLogger().info("Could not check latest verison.");
            this.getLogger().info(e.toString());
        }
        return curVer;
    }

}
