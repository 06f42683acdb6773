/*
 * Runs sell-only chest shops on a Bukkit server. A player opens a 36-slot shop through /guishop or
 * a shop sign and puts items in it. When the inventory closes, each stack is priced from shops.yml
 * and the total is paid through the Vault economy. Stacks with no price, or of the listed tool and
 * armour types, are handed back or dropped at the player's feet. Shop inventories are recognised
 * by a title of the form "<shopName> - <Shop>", which createSellerInv builds and isShopInventory,
 * onGUIClose and clickEvent parse back. onEnable must finish first because every handler reads the
 * strings, configs and item database it loads and caches; /guiseller reload refreshes the same
 * state.
 */
package com.telsatro.plugins.guiseller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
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
 * The main plugin class also registers itself as the event listener, so commands and inventory,
 * sign and drop events all share the cached config strings and the one shopConfig instance.
 */
public class GUISeller extends JavaPlugin implements Listener {

    /**
     * Economy provider found by setupEconomy; onEnable stops early when it stays null, so the
     * close handler can deposit without a null check.
     */
    private Economy vault = null;
    /**
     * Set on the first setupEconomy call so the service lookup runs only once; later calls only
     * report whether a provider was found.
     */
    private boolean vaultLoaded = false;
    // To add Vault Money when a player sells an item

    private String shopName = "";
    /**
     * Colour-translated prefix for every chat message, stored with a trailing space so callers can
     * append text directly.
     */
    private String chatPrefix = "";
    /**
     * Display name given to the info item in the shop. onGUIClose and clickEvent compare display
     * names against it to tell that item apart from items the player put in.
     */
    private String infoTitle = "";
    /**
     * Colour-translated first line that onSignPlace writes onto a sign it accepts.
     */
    private String signName = "";
    private String signNameUnF = "";
    /**
     * Version text taken from the update feed after its name prefix is removed, for example
     * "GuiSeller v1.6" becomes "1.6".
     */
    private String newVerTitle = "";
    // Config Items

    private double newVer = 0;
    /**
     * Installed version as a number, parsed from the part of the plugin version before the first
     * "-", so "1.5-beta" gives 1.5; that part must parse as a double or Double.valueOf throws
     * during onEnable.
     */
    private double curVer = 0;
    // Update Checker

    private String curVerTitle = "";
    // Bukkit Updater things

    private Plugin plugin;
    // Delayed Tasks

    private EssentialsItemDB itemDB;
    // Essentials Item Database

    private File shopFile;
    /**
     * In-memory copy of shops.yml with prices at "shops.<shop>.<item>". The add and remove
     * subcommands change it and save it back to shopFile; every price lookup reads it.
     */
    private FileConfiguration shopConfig;
    // Need to define the file and config for the shops..

    @Override
    public void onDisable() {
        getLogger().info("Disabled!");
    }

    /**
     * Order matters here: the economy is checked first, and if it is missing the plugin disables
     * itself and returns before listeners, files or cached strings are set up.
     */
    @Override
    public void onEnable() {
        if (!this.setupEconomy()) {
            getLogger().severe("Vault not found with loaded economy plugin, disabling!");
            setEnabled(false);
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Registered Events!");
        // The default config is copied only when none exists, so a server owner's edits are never
        // overwritten on start.
        File config = new File(getDataFolder(), "config.yml");
        if (!config.exists()) {
            this.saveDefaultConfig();
        }
        File shops = new File(getDataFolder(), "shops.yml");
        if (!shops.exists()) {
            // The replace flag is true, but this line only runs when shops.yml is absent, so an
            // existing shop file is kept.
            this.saveResource("shops.yml", true);
        }
        this.shopFile = new File(getDataFolder(), "shops.yml");
        this.shopConfig = new YamlConfiguration();
        // A load failure is only logged. shopConfig then stays empty and no shop section will be
        // found until a reload succeeds.
        try {
            this.shopConfig.load(this.shopFile);
        } catch (Exception e) {
            this.getLogger().warning("Error loading shops file! " + e);
        }
        // The item database reads items.csv in reloadConfig, so the bundled copy has to be saved
        // to the data folder before that call.
        this.itemDB = new EssentialsItemDB(this);
        final File itemFile = new File(this.getDataFolder(), "items.csv");
        if (!itemFile.exists()) {
            this.saveResource("items.csv", true);
        }
        this.itemDB.reloadConfig();
        this.curVerTitle = this.getDescription().getVersion().split("-")[0];
        this.curVer = Double.valueOf(this.curVerTitle);
        // Colour codes are written with '&' in config.yml and turned into real colour codes once
        // here, so handlers can use the cached strings as they are.
        this.shopName = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("name"));
        this.chatPrefix = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("prefix")) + " ";
        this.signName = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("signName"));
        this.signNameUnF = ChatColor.stripColor(this.signName);
        this.infoTitle = this.getConfig().getString("title");
        this.infoTitle = ChatColor.translateAlternateColorCodes('&', this.infoTitle);
        // Kept for the scheduled tasks below and in the handlers, which pass it as the owning
        // plugin.
        this.plugin = this;
        // runTask delays the start of the repeating check to the next server tick. The inner timer
        // then runs off the main thread with no initial delay and repeats every 432000 ticks,
        // which at 20 ticks a second is every 6 hours.
        this.getServer().getScheduler().runTask(this, new Runnable() {

            @Override
            public void run() {
                GUISeller.this.getServer().getScheduler().runTaskTimerAsynchronously(GUISeller.this.plugin, new Runnable() {

                    @Override
                    public void run() {
                        // Runs only when the console sender holds guiseller.update and
                        // "updateCheck" is not set to false, since the config lookup defaults to
                        // true.
                        if (GUISeller.this.getServer().getConsoleSender().hasPermission("guiseller.update") && GUISeller.this.getConfig().getBoolean("updateCheck", true)) {
                            try {
                                GUISeller.this.getLogger().info("Checking for Updates ...");
                                // updateCheck returns curVer on any failure, so a failed check
                                // ends in the "No new version available" branch rather than in a
                                // warning.
                                GUISeller.this.newVer = GUISeller.this.updateCheck(GUISeller.this.curVer);
                                // The versions compare as doubles, so 1.10 counts as older than
                                // 1.9; a feed version newer than the running one logs warnings,
                                // and an older one is only logged as info.
                                if (GUISeller.this.newVer > GUISeller.this.curVer) {
                                    GUISeller.this.getLogger().warning("Stable Version: " + GUISeller.this.newVer + " is out!" + " You are still running version: " + GUISeller.this.curVerTitle);
                                    GUISeller.this.getLogger().warning("Update at: http://dev.bukkit.org/server-mods/gui-seller-shop");
                                } else if (GUISeller.this.curVer > GUISeller.this.newVer) {
                                    GUISeller.this.getLogger().info("Stable Version: " + GUISeller.this.newVer + " | Current Version: " + GUISeller.this.curVerTitle);
                                } else {
                                    GUISeller.this.getLogger().info("No new version available");
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }, 0L, 432000L);
            }
        });
        // A failure to start Metrics is ignored so that it can't stop the plugin from enabling.
        try {
            final Metrics metrics = new Metrics(this);
            metrics.start();
        } catch (IOException ex) {}
        getLogger().info("Enabled!");
    }

    /**
     * Handles /guishop and every /guiseller subcommand. Every path returns true, so Bukkit never
     * prints the plugin.yml usage text; bad input gets the configured helpMessage or a chat error
     * instead.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        if (cmd.getName().equalsIgnoreCase("guishop")) {
            if (sender instanceof Player) {
                final Player p = (Player) sender;
                if (p.hasPermission("guiseller.use")) {
                    // The shop argument is lowercased before both checks, so "/guishop Farm" needs
                    // guiseller.shops.farm and a "shops.farm" section.
                    if (args.length > 0) {
                        // The per-shop permission is checked before the shop is known to exist, so
                        // a player without it is told about permission even when the shop name is
                        // wrong.
                        if (p.hasPermission("guiseller.shops." + args[0].toLowerCase())) {
                            if (this.shopConfig.isConfigurationSection("shops." + args[0].toLowerCase())) {
                                this.createSellerInv(p, args[0].toLowerCase());
                                return true;
                            }
                            p.sendMessage(this.chatPrefix + ChatColor.AQUA + "Invalid shop.");
                            return true;
                        } else {
                            p.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission for that shop.");
                            return true;
                        }
                    } else {
                        // With no argument the configured defaultShop opens directly, with no
                        // per-shop permission check and no check that its section exists.
                        this.createSellerInv(p, this.getConfig().getString("defaultShop").toLowerCase());
                        return true;
                    }
                } else {
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
            } else {
                sender.sendMessage(this.chatPrefix + ChatColor.BLUE + "You must be in-game to use this command.");
                return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("guiseller")) {
            // A bare /guiseller prints the configured helpMessage, as do unknown subcommands and
            // calls with too few arguments below.
            if (args.length <= 0) {
                String help = this.getConfig().getString("helpMessage");
                help = ChatColor.translateAlternateColorCodes('&', help);
                sender.sendMessage(this.chatPrefix + help);
                return true;
            }
            // Reload re-reads config.yml and shops.yml, then rebuilds every cached string in the
            // same way onEnable does, so changed names, prefixes and sign text apply without a
            // restart.
            if (args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("guiseller.admin")) {
                    this.reloadConfig();
                    // The same shopConfig object is loaded again from a fresh File; if loading
                    // fails the error is logged and the shops stay as they were held in memory.
                    this.shopFile = new File(this.getDataFolder(), "shops.yml");
                    try {
                        this.shopConfig.load(this.shopFile);
                    } catch (Exception e) {
                        this.getLogger().warning("Could not reload shops config! " + e);
                    }
                    this.shopName = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("name"));
                    this.chatPrefix = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("prefix")) + " ";
                    this.infoTitle = this.getConfig().getString("title");
                    this.infoTitle = ChatColor.translateAlternateColorCodes('&', this.infoTitle);
                    this.signName = ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("signName"));
                    this.signNameUnF = ChatColor.stripColor(this.signName);
                    this.itemDB.reloadConfig();
                    sender.sendMessage(this.chatPrefix + ChatColor.GREEN + "Config Reloaded.");
                    return true;
                }
                sender.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command.");
                return true;
            } else if (args[0].equalsIgnoreCase("list")) {
                if (sender instanceof Player) {
                    final Player p = (Player) sender;
                    if (p.hasPermission("guiseller.list")) {
                        p.sendMessage(this.chatPrefix + ChatColor.GREEN + "Current Shops:");
                        // getKeys(false) gives only the direct children of "shops", which are the
                        // shop names, not their items.
                        for (final String shop : this.shopConfig.getConfigurationSection("shops").getKeys(false)) {
                            p.sendMessage(this.chatPrefix + ChatColor.GOLD + " - " + shop);
                        }
                        return true;
                    }
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                } else {
                    sender.sendMessage(this.chatPrefix + ChatColor.BLUE + "You must be in-game to use this command.");
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("pricelist")) {
                if (sender instanceof Player) {
                    final Player p = (Player) sender;
                    // The pricelist needs a shop name as its second argument; without one the help
                    // message is shown.
                    if (p.hasPermission("guiseller.pricelist")) {
                        if (args.length <= 1) {
                            String help = this.getConfig().getString("helpMessage");
                            help = ChatColor.translateAlternateColorCodes('&', help);
                            sender.sendMessage(this.chatPrefix + help);
                            return true;
                        }
                        String header = this.getConfig().getString("priceList");
                        header = ChatColor.translateAlternateColorCodes('&', header);
                        p.sendMessage(this.chatPrefix + header);
                        // getKeys(true) walks every nested path, for example both "farm" and
                        // "farm.wheat". getDouble returns 0 for a section path, so only item
                        // entries are printed, and split at the dot they give shop "farm" and item
                        // "wheat".
                        for (final String path : this.shopConfig.getConfigurationSection("shops").getKeys(true)) {
                            final double itemPrice = this.shopConfig.getDouble("shops." + path);
                            if (itemPrice != 0.0) {
                                String itemMsg = this.getConfig().getString("priceListItem");
                                String itemName = path.split("\\.")[1].toLowerCase();
                                final String shop = path.split("\\.")[0].toLowerCase();
                                // Entries are filtered by shop after the lookup, so every shop's
                                // keys are read even though only the requested one is shown.
                                if (shop.equalsIgnoreCase(args[1].trim().toLowerCase())) {
                                    // Only the first letter is capitalised, so "wheat" shows as
                                    // "Wheat"; the price is printed with Double.toString, so 2.5
                                    // appears as "2.5".
                                    itemName = itemName.substring(0, 1).toUpperCase() + itemName.substring(1);
                                    itemMsg = ChatColor.translateAlternateColorCodes('&', itemMsg);
                                    itemMsg = itemMsg.replace("<item>", itemName);
                                    itemMsg = itemMsg.replace("<price>", Double.toString(itemPrice));
                                    p.sendMessage(this.chatPrefix + itemMsg);
                                }
                            }
                        }
                        return true;
                    }
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                } else {
                    sender.sendMessage(this.chatPrefix + ChatColor.RED + "You must be in-game to use this command.");
                    return true;
                }
            } else if (args[0].equalsIgnoreCase("help")) {
                if (sender.hasPermission("guiseller.help")) {
                    String menu = this.getConfig().getString("help");
                    menu = ChatColor.translateAlternateColorCodes('&', menu);
                    sender.sendMessage(this.chatPrefix + menu);
                    // The loop index picks the line, not the order of the case labels, so the
                    // output runs in this order: guishop, list, pricelist, reload, help, add,
                    // remove. Indices 3, 5 and 6 are printed only to holders of guiseller.admin.
                    for (int i = 0; i < 7; ++i) {
                        String itemMsg = this.getConfig().getString("helpItem");
                        itemMsg = ChatColor.translateAlternateColorCodes('&', itemMsg);
                        switch (i) {
                            case 0: {
                                itemMsg = itemMsg.replace("<command>", "/guishop [shop]");
                                itemMsg = itemMsg.replace("<desc>", "Open a shop GUI");
                                sender.sendMessage(this.chatPrefix + itemMsg);
                                break;
                            }
                            case 1: {
                                itemMsg = itemMsg.replace("<command>", "/guiseller list");
                                itemMsg = itemMsg.replace("<desc>", "List all shops");
                                sender.sendMessage(this.chatPrefix + itemMsg);
                                break;
                            }
                            case 2: {
                                itemMsg = itemMsg.replace("<command>", "/guiseller pricelist <shop>");
                                itemMsg = itemMsg.replace("<desc>", "List all shop prices");
                                sender.sendMessage(this.chatPrefix + itemMsg);
                                break;
                            }
                            case 6: {
                                if (sender.hasPermission("guiseller.admin")) {
                                    itemMsg = itemMsg.replace("<command>", "/guiseller remove <item> [shop]");
                                    itemMsg = itemMsg.replace("<desc>", "Remove an item from the shops config.");
                                    sender.sendMessage(this.chatPrefix + itemMsg);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (sender.hasPermission("guiseller.admin")) {
                                    itemMsg = itemMsg.replace("<command>", "/guiseller add <item> <price> [shop]");
                                    itemMsg = itemMsg.replace("<desc>", "Add an item to the shops config.");
                                    sender.sendMessage(this.chatPrefix + itemMsg);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (sender.hasPermission("guiseller.admin")) {
                                    itemMsg = itemMsg.replace("<command>", "/guiseller reload");
                                    itemMsg = itemMsg.replace("<desc>", "Reload the configs");
                                    sender.sendMessage(this.chatPrefix + itemMsg);
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                itemMsg = itemMsg.replace("<command>", "/guiseller help");
                                itemMsg = itemMsg.replace("<desc>", "Display this list");
                                sender.sendMessage(this.chatPrefix + itemMsg);
                                break;
                            }
                        }
                    }
                    return true;
                }
                sender.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                return true;
            } else if (args[0].equalsIgnoreCase("add")) {
                // At least an item name and a price are needed, that is three arguments counting
                // "add", before the sender type or permission is checked.
                if (args.length <= 2) {
                    String help = this.getConfig().getString("helpMessage");
                    help = ChatColor.translateAlternateColorCodes('&', help);
                    sender.sendMessage(this.chatPrefix + help);
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage(this.chatPrefix + ChatColor.RED + "You must be in-game to use this command.");
                    return true;
                }
                final Player p = (Player) sender;
                if (!p.hasPermission("guiseller.admin")) {
                    sender.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                if (args[1] == null) {
                    String help = this.getConfig().getString("helpMessage");
                    help = ChatColor.translateAlternateColorCodes('&', help);
                    sender.sendMessage(this.chatPrefix + help);
                    return true;
                }
                if (args[2] == null) {
                    String help = this.getConfig().getString("helpMessage");
                    help = ChatColor.translateAlternateColorCodes('&', help);
                    sender.sendMessage(this.chatPrefix + help);
                    return true;
                }
                final String itemName = args[1].toLowerCase().trim();
                final String priceStr = args[2].toLowerCase().trim();
                // NumberUtils.isNumber screens the text before Double.valueOf, so input such as
                // "abc" gets a chat error instead of a NumberFormatException.
                if (!NumberUtils.isNumber(priceStr)) {
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "Invalid price.");
                    return true;
                }
                final double price = Double.valueOf(priceStr);
                ItemStack item = null;
                try {
                    // The item database may throw for unknown names; the catch leaves item null,
                    // which the next check reports as an invalid item, and AIR is refused as well.
                    item = this.itemDB.get(itemName);
                } catch (Exception ex) {}
                if (item == null || item.getType() == Material.AIR) {
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "Invalid item.");
                    return true;
                }
                // A price of zero is refused because every lookup treats 0.0 as "no price": a zero
                // entry would never be sold and would be hidden from the price list.
                if (price == 0.0) {
                    p.sendMessage(this.chatPrefix + ChatColor.RED + "Invalid price.");
                    return true;
                }
                if (args.length > 3) {
                    // Stores the price at "shops.<shop>.<item>". The optional fourth argument
                    // picks the shop, and the default shop is used otherwise. A shop not yet in
                    // shops.yml gets its section here.
                    this.shopConfig.set("shops." + args[3].toLowerCase().trim() + "." + itemName, price);
                } else {
                    // Without a shop argument the item goes into the configured defaultShop,
                    // lowercased to match how shop names are looked up.
                    this.shopConfig.set("shops." + this.getConfig().getString("defaultShop").toLowerCase() + "." + itemName, price);
                }
                try {
                    // Save errors are ignored. The price is still set in memory and applies until
                    // the next reload reads the file again.
                    this.shopConfig.save(this.shopFile);
                } catch (Exception ex) {}
                p.sendMessage(this.chatPrefix + ChatColor.GREEN + "Added item to config successfully! (" + itemName + ChatColor.GREEN + ")");
            } else {
                // Any subcommand not handled above and not "remove" falls back to the help
                // message.
                if (!args[0].equalsIgnoreCase("remove")) {
                    String help = this.getConfig().getString("helpMessage");
                    help = ChatColor.translateAlternateColorCodes('&', help);
                    sender.sendMessage(this.chatPrefix + help);
                    return true;
                }
                if (args.length <= 1) {
                    String help = this.getConfig().getString("helpMessage");
                    help = ChatColor.translateAlternateColorCodes('&', help);
                    sender.sendMessage(this.chatPrefix + help);
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage(this.chatPrefix + ChatColor.RED + "You must be in-game to use this command.");
                    return true;
                }
                final Player p = (Player) sender;
                if (!p.hasPermission("guiseller.admin")) {
                    sender.sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                final String itemName = args[1].toLowerCase().trim();
                if (args.length > 2) {
                    // An explicit shop must already exist as a section. The item must be one of
                    // its direct keys, compared in lowercase, so removing an unlisted item changes
                    // nothing and reports an invalid item.
                    if (!this.shopConfig.isConfigurationSection("shops." + args[2].toLowerCase().trim())) {
                        p.sendMessage(this.chatPrefix + ChatColor.AQUA + "Invalid shop.");
                        return true;
                    }
                    final List<String> items = new ArrayList<String>(this.shopConfig.getConfigurationSection("shops." + args[2].toLowerCase().trim()).getKeys(false));
                    if (items.contains(itemName)) {
                        // Setting the key to null deletes the entry from the section, which save
                        // then writes out without it.
                        this.shopConfig.getConfigurationSection("shops." + args[2].toLowerCase().trim()).set(itemName, null);
                    } else {
                        p.sendMessage(this.chatPrefix + ChatColor.RED + "Invalid item.");
                        return true;
                    }
                } else {
                    // Without a shop argument the item is removed from the configured defaultShop
                    // section.
                    final List<String> items = new ArrayList<String>(this.shopConfig.getConfigurationSection("shops." + this.getConfig().getString("defaultShop").toLowerCase()).getKeys(false));
                    if (items.contains(itemName)) {
                        this.shopConfig.getConfigurationSection("shops." + this.getConfig().getString("defaultShop").toLowerCase()).set(itemName, null);
                    } else {
                        p.sendMessage(this.chatPrefix + ChatColor.RED + "Invalid item.");
                        return true;
                    }
                }
                try {
                    this.shopConfig.save(this.shopFile);
                } catch (Exception ex) {}
                p.sendMessage(this.chatPrefix + ChatColor.GREEN + "Removed item from config successfully! (" + itemName + ChatColor.GREEN + ")");
            }
        }
        return true;
    }

    /**
     * Opens an empty 36-slot inventory held by the player and titled "<shopName> - <Shop>". The
     * holder and title are what isShopInventory checks, and onGUIClose reads the shop name back
     * from the title. The shop must be a non-empty string, since its first character is
     * capitalised.
     */
    private void createSellerInv(final Player p, String shop) {
        shop = shop.toLowerCase();
        // Capitalises only the first letter for display, so "farm" becomes "Farm"; readers of the
        // title lowercase it again before building config paths.
        shop = shop.substring(0, 1).toUpperCase() + shop.substring(1);
        final Inventory inv = Bukkit.createInventory(p, 36, this.shopName + " - " + shop);
        if (this.getConfig().getBoolean("info")) {
            ItemStack infoStack = null;
            try {
                // The info item's type comes from the "block" config entry through the item
                // database. An unknown name throws or gives null, and then the shop does not open
                // at all.
                infoStack = this.itemDB.get(this.getConfig().getString("block").toLowerCase().trim(), 1);
            } catch (Exception ex) {}
            if (infoStack == null) {
                this.getLogger().warning("Could not create seller inventory, info block is wrong.");
                p.sendMessage(this.chatPrefix + ChatColor.RED + "Error opening shop.");
                return;
            }
            final ItemMeta blockMeta = infoStack.getItemMeta();
            blockMeta.setDisplayName(this.infoTitle);
            final List<String> loreList = new ArrayList<String>();
            String msg1 = this.getConfig().getString("message1");
            String msg2 = this.getConfig().getString("message2");
            String msg3 = this.getConfig().getString("message3");
            // Empty message lines are left out, so the info item's lore has between zero and three
            // lines.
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
            blockMeta.setLore(loreList);
            infoStack.setItemMeta(blockMeta);
            // With an amount of 0 the info item is kept out of a sale on close. onGUIClose only
            // sells stacks with a nonzero amount, and it skips unpriced stacks whose display name
            // equals infoTitle.
            infoStack.setAmount(0);
            inv.addItem(infoStack);
        }
        p.openInventory(inv);
    }

    /**
     * A shop inventory needs all three checks: a chest-type inventory, a player as holder
     * (createSellerInv sets this) and a title that starts with the cached shop name.
     */
    private boolean isShopInventory(final Inventory inv) {
        return inv.getType() == InventoryType.CHEST && inv.getHolder() instanceof Player && inv.getName().startsWith(this.shopName);
    }

    /**
     * Settles the sale when a shop inventory closes. Each stack is priced, sellable stacks add
     * price times amount to a running total, and the rest go back to the player's inventory or are
     * dropped at their feet when no slot is empty. The total is then deposited once, and any price
     * lore left in the player's inventory is removed.
     */
    @EventHandler
    public void onGUIClose(final InventoryCloseEvent event) {
        if (this.isShopInventory(event.getInventory())) {
            final Player p = (Player) event.getPlayer();
            double sold = 0.0;
            // The shop key is the text after " - " in the title, lowercased, so "Shop - Farm"
            // reads prices under "shops.farm".
            final String shop = event.getInventory().getName().split(" - ")[1].toLowerCase();
            for (ItemStack is : event.getInventory()) {
                if (is != null) {
                    // The item database's main name is tried first. When that has no price, each
                    // comma-separated alias from names() is tried in turn and the first nonzero
                    // price wins, so isName ends up as the matching alias, or as the last one
                    // tried.
                    String isName = this.itemDB.name(is);
                    double price = this.shopConfig.getDouble("shops." + shop.toLowerCase().trim() + "." + isName);
                    if (price == 0.0) {
                        try {
                            for (String name : this.itemDB.names(is).split(",")) {
                                name = name.trim();
                                price = this.shopConfig.getDouble("shops." + shop.toLowerCase().trim() + "." + name);
                                isName = name;
                                if (price != 0.0) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {}
                    }
                    if (price == 0.0) {
                        // When the database has no name for the stack, the lowercased material
                        // name is used only in the messages below.
                        if (isName == null) {
                            isName = is.getType().name().toLowerCase();
                        }
                        if (is.hasItemMeta() && this.getConfig().getBoolean("info")) {
                            // The unpriced info item is skipped, so it is neither returned nor
                            // dropped.
                            if (is.getItemMeta().getDisplayName() != null && is.getItemMeta().getDisplayName().equalsIgnoreCase(this.infoTitle)) {
                                continue;
                            }
                        }
                        // firstEmpty of -1 means there is no empty slot, so the stack is dropped
                        // at the player's location instead of being added, and the player gets the
                        // returnFailMessage.
                        if (p.getInventory().firstEmpty() == -1) {
                            String returnFail = this.getConfig().getString("returnFailMessage");
                            returnFail = returnFail.replace("<item>", isName);
                            returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
                            p.sendMessage(this.chatPrefix + returnFail);
                            p.getWorld().dropItem(p.getLocation(), is);
                        } else {
                            p.getInventory().addItem(is);
                            String sorry = this.getConfig().getString("sorry");
                            sorry = sorry.replace("<item>", isName);
                            sorry = ChatColor.translateAlternateColorCodes('&', sorry);
                            p.sendMessage(this.chatPrefix + sorry);
                            // The inventory refresh runs one tick later so the client is sent the
                            // returned stack after the server-side change has been made.
                            Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                                @Override
                                public void run() {
                                    p.updateInventory();
                                }
                            }, 1L);
                        }
                    } else if (is.getAmount() != 0) {
                        // Stacks of any type outside this list are sold: for example 16 items at
                        // 2.5 add 40.0 to sold. Stacks of the listed tool, armour, bow, shears,
                        // flint and steel and fishing rod types are never added to the total.
                        if (is.getType() != Material.DIAMOND_AXE && is.getType() != Material.DIAMOND_SPADE && is.getType() != Material.DIAMOND_HOE && is.getType() != Material.DIAMOND_SWORD && is.getType() != Material.DIAMOND_PICKAXE && is.getType() != Material.DIAMOND_BOOTS && is.getType() != Material.DIAMOND_CHESTPLATE && is.getType() != Material.DIAMOND_HELMET && is.getType() != Material.DIAMOND_LEGGINGS && is.getType() != Material.GOLD_AXE && is.getType() != Material.GOLD_SPADE && is.getType() != Material.GOLD_HOE && is.getType() != Material.GOLD_SWORD && is.getType() != Material.GOLD_PICKAXE && is.getType() != Material.GOLD_BOOTS && is.getType() != Material.GOLD_CHESTPLATE && is.getType() != Material.GOLD_HELMET && is.getType() != Material.GOLD_LEGGINGS && is.getType() != Material.IRON_AXE && is.getType() != Material.IRON_SPADE && is.getType() != Material.IRON_HOE && is.getType() != Material.IRON_SWORD && is.getType() != Material.IRON_PICKAXE && is.getType() != Material.IRON_BOOTS && is.getType() != Material.IRON_CHESTPLATE && is.getType() != Material.IRON_HELMET && is.getType() != Material.IRON_LEGGINGS && is.getType() != Material.STONE_AXE && is.getType() != Material.STONE_SPADE && is.getType() != Material.STONE_HOE && is.getType() != Material.STONE_SWORD && is.getType() != Material.STONE_PICKAXE && is.getType() != Material.CHAINMAIL_BOOTS && is.getType() != Material.CHAINMAIL_CHESTPLATE && is.getType() != Material.CHAINMAIL_HELMET && is.getType() != Material.CHAINMAIL_LEGGINGS && is.getType() != Material.WOOD_AXE && is.getType() != Material.WOOD_SPADE && is.getType() != Material.WOOD_HOE && is.getType() != Material.WOOD_SWORD && is.getType() != Material.WOOD_PICKAXE && is.getType() != Material.LEATHER_BOOTS && is.getType() != Material.LEATHER_CHESTPLATE && is.getType() != Material.LEATHER_HELMET && is.getType() != Material.LEATHER_LEGGINGS && is.getType() != Material.BOW && is.getType() != Material.FLINT_AND_STEEL && is.getType() != Material.FISHING_ROD && is.getType() != Material.SHEARS) {
                            sold += price * is.getAmount();
                        } else if (is.getDurability() == 0) {
                            if (p.getInventory().firstEmpty() == -1) {
                                String returnFail = this.getConfig().getString("returnFailMessage");
                                returnFail = returnFail.replace("<item>", isName);
                                returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
                                p.sendMessage(this.chatPrefix + returnFail);
                                p.getWorld().dropItem(p.getLocation(), is);
                            } else {
                                p.getInventory().addItem(is);
                                String sorry = this.getConfig().getString("sorry");
                                sorry = sorry.replace("<item>", isName);
                                sorry = ChatColor.translateAlternateColorCodes('&', sorry);
                                p.sendMessage(this.chatPrefix + sorry);
                                Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                                    @Override
                                    public void run() {
                                        p.updateInventory();
                                    }
                                }, 1L);
                            }
                        } else if (p.getInventory().firstEmpty() == -1) {
                            String returnFail = this.getConfig().getString("returnFailMessage");
                            returnFail = returnFail.replace("<item>", isName);
                            returnFail = ChatColor.translateAlternateColorCodes('&', returnFail);
                            p.sendMessage(this.chatPrefix + returnFail);
                            p.getWorld().dropItem(p.getLocation(), is);
                        } else {
                            String damaged = this.getConfig().getString("damaged");
                            damaged = ChatColor.translateAlternateColorCodes('&', damaged);
                            p.sendMessage(this.chatPrefix + damaged);
                            p.getInventory().addItem(is);
                            Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                                @Override
                                public void run() {
                                    p.updateInventory();
                                }
                            }, 1L);
                        }
                    }
                }
            }
            // Nothing is paid or announced when the total is zero.
            if (sold != 0.0) {
                String msg = this.getConfig().getString("sold");
                // The ".##" pattern prints at most two decimals and no forced integer digit, so
                // 40.0 shows as "40" and 0.25 as ".25". The deposit itself uses the unrounded
                // total.
                final DecimalFormat df = new DecimalFormat(".##");
                msg = msg.replace("<sold>", df.format(sold));
                msg = ChatColor.translateAlternateColorCodes('&', msg);
                p.sendMessage(this.chatPrefix + msg);
                // An account is created first when the player has none, so the deposit is made in
                // either case.
                if (this.vault.hasAccount(p)) {
                    this.vault.depositPlayer(p, sold);
                } else {
                    this.vault.createPlayerAccount(p);
                    this.vault.depositPlayer(p, sold);
                }
            }
            // Strip the price lore from items left in the player's inventory
            for (ItemStack invItem : p.getInventory().getContents()) {
                // The try skips any slot whose check throws, such as an empty slot returned as
                // null.
                try {
                    // Only lore whose first line starts with "Item:" once colours are stripped is
                    // removed, since that is the marker clickEvent writes; other lore is left
                    // untouched.
                    if (!invItem.hasItemMeta() || !invItem.getItemMeta().hasLore() || !ChatColor.stripColor(invItem.getItemMeta().getLore().get(0)).startsWith("Item:")) {
                        continue;
                    }
                    ItemMeta meta = invItem.getItemMeta();
                    meta.setLore(null);
                    invItem.setItemMeta(meta);
                    Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                        @Override
                        public void run() {
                            p.updateInventory();
                        }
                    }, 1L);
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Opens a shop when a player right-clicks a sign whose first line, with colours stripped,
     * equals the configured sign name. The second line names the shop, and a blank second line
     * opens the default shop.
     */
    @EventHandler
    public void onSignRightClick(final PlayerInteractEvent event) {
        if (event.hasBlock() && event.getAction() == Action.RIGHT_CLICK_BLOCK && (event.getClickedBlock().getType().equals(Material.SIGN) || event.getClickedBlock().getType().equals(Material.SIGN_POST) || event.getClickedBlock().getType().equals(Material.WALL_SIGN))) {
            final Sign sign = (Sign) event.getClickedBlock().getState();
            if (ChatColor.stripColor(sign.getLine(0)).equalsIgnoreCase(this.signNameUnF)) {
                // A player without guiseller.signs.use is told so and the event is not cancelled.
                if (!event.getPlayer().hasPermission("guiseller.signs.use")) {
                    event.getPlayer().sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to use signs.");
                    return;
                }
                if (!ChatColor.stripColor(sign.getLine(1)).isEmpty()) {
                    // A player without the shop's permission gets no message, but the event is
                    // still cancelled below.
                    if (event.getPlayer().hasPermission("guiseller.shops." + ChatColor.stripColor(sign.getLine(1).toLowerCase()))) {
                        if (this.shopConfig.isConfigurationSection("shops." + ChatColor.stripColor(sign.getLine(1).toLowerCase()))) {
                            this.createSellerInv(event.getPlayer(), ChatColor.stripColor(sign.getLine(1).toLowerCase()));
                        } else {
                            event.getPlayer().sendMessage(this.chatPrefix + ChatColor.AQUA + "Invalid shop.");
                        }
                    }
                } else {
                    // As with /guishop without an argument, the default shop opens with no
                    // per-shop permission or section check.
                    this.createSellerInv(event.getPlayer(), this.getConfig().getString("defaultShop").toLowerCase());
                }
                // Cancelling stops the normal block interaction once the sign has been recognised
                // as a shop sign.
                event.setCancelled(true);
            }
        }
    }

    /**
     * Checks a newly written sign whose first line matches the sign name. When the shop on line
     * two is the default shop or an existing section, the first line is rewritten with the
     * coloured signName; otherwise the sign text stays as typed.
     */
    @EventHandler
    public void onSignPlace(final SignChangeEvent event) {
        if (ChatColor.stripColor(event.getLines()[0]).equalsIgnoreCase(this.signNameUnF)) {
            if (!event.getPlayer().hasPermission("guiseller.signs.create")) {
                event.getPlayer().sendMessage(this.chatPrefix + ChatColor.RED + "You don't have permission to create signs.");
                return;
            }
            // The default shop name is accepted even if shops.yml has no section for it, because
            // onSignRightClick opens it without a section check.
            if (!ChatColor.stripColor(event.getLines()[1].toLowerCase()).equals(this.getConfig().getString("defaultShop").toLowerCase()) && !this.shopConfig.isConfigurationSection("shops." + ChatColor.stripColor(event.getLines()[1].toLowerCase()))) {
                event.getPlayer().sendMessage(this.chatPrefix + ChatColor.AQUA + "Invalid shop.");
            } else {
                event.getPlayer().sendMessage(this.chatPrefix + ChatColor.GREEN + "Shop created successfully!");
                event.setLine(0, this.signName);
            }
        }
    }

    /**
     * Runs on every click in a shop inventory. A stack without item meta gets price lore: it is
     * added inside the 36 shop slots and stripped outside them. A stack that already has meta,
     * which includes one that already carries price lore, gets no new lore, and clicks on the info
     * item are denied.
     */
    @EventHandler
    public void clickEvent(final InventoryClickEvent event) {
        if (this.isShopInventory(event.getInventory())) {
            ItemStack item = event.getCurrentItem();
            ItemStack itemClicked = event.getCursor();
            // With no current item the cursor stack is used, so the code below can work on
            // whichever stack the click involved.
            if (item == null) {
                item = itemClicked;
            }
            if (event.getAction() == InventoryAction.NOTHING) {
                return;
            }
            if (!item.hasItemMeta()) {
                // Outside the shop slots: strip price lore instead of adding it
                if (event.getRawSlot() < 0 || event.getRawSlot() > 35) {
                    if (!this.getConfig().getBoolean("addLores")) {
                        return;
                    }
                    try {
                        if (itemClicked.hasItemMeta() && itemClicked.getItemMeta().hasLore() && ChatColor.stripColor(itemClicked.getItemMeta().getLore().get(0)).startsWith("Item:")) {
                            final ItemMeta meta = itemClicked.getItemMeta();
                            meta.setLore(null);
                            itemClicked.setItemMeta(meta);
                            final Player p = (Player) event.getWhoClicked();
                            // The refresh for a changed cursor stack waits 3 ticks, while the one
                            // for the slot stack below waits 1.
                            Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                                @Override
                                public void run() {
                                    p.updateInventory();
                                }
                            }, 3L);
                        }
                    } catch (Exception ex) {}
                    try {
                        if (item.hasItemMeta() && item.getItemMeta().hasLore() && ChatColor.stripColor(item.getItemMeta().getLore().get(0)).startsWith("Item:")) {
                            final ItemMeta meta = item.getItemMeta();
                            meta.setLore(null);
                            item.setItemMeta(meta);
                            final Player p = (Player) event.getWhoClicked();
                            Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                                @Override
                                public void run() {
                                    p.updateInventory();
                                }
                            }, 1L);
                        }
                    } catch (Exception ex) {}
                    return;
                }
                if (!this.getConfig().getBoolean("addLores")) {
                    return;
                }
                // The name comes from the first source that gives one: the database name of the
                // slot stack, then that of the cursor, then the lowercased material name.
                String itemName = this.itemDB.name(item);
                if (itemName == null) {
                    itemName = this.itemDB.name(itemClicked);
                    if (itemName == null) {
                        itemName = item.getType().name().toLowerCase();
                        if (itemName == null) {
                            itemName = itemClicked.getType().name().toLowerCase();
                            if (itemName == null) {
                                itemName = "No Item!";
                            }
                        }
                    }
                }
                // An "air" name means an empty slot was clicked while holding a stack, so the
                // cursor stack becomes the one to label; with both empty there is nothing to do.
                if (itemName.equalsIgnoreCase("air")) {
                    if (itemClicked.getType().name().equalsIgnoreCase("air")) {
                        return;
                    }
                    itemName = this.itemDB.name(itemClicked);
                    item = itemClicked;
                }
                final List<String> lore = new ArrayList<String>();
                final String[] shop = event.getInventory().getName().split(" - ");
                double itemPrice = this.shopConfig.getDouble("shops." + shop[1].toLowerCase().trim() + "." + itemName);
                if (itemPrice == 0.0) {
                    try {
                        // Aliases are tried as on close, with the first nonzero price winning. If
                        // reading the slot stack's aliases throws, the cursor's aliases are tried
                        // instead.
                        for (String name : this.itemDB.names(item).split(",")) {
                            name = name.trim();
                            itemPrice = this.shopConfig.getDouble("shops." + shop[1].toLowerCase().trim() + "." + name);
                            itemName = name;
                            if (itemPrice != 0.0) {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        for (String name : this.itemDB.names(itemClicked).split(",")) {
                            name = name.trim();
                            itemPrice = this.shopConfig.getDouble("shops." + shop[1].toLowerCase().trim() + "." + name);
                            itemName = name;
                            if (itemPrice != 0.0) {
                                break;
                            }
                        }
                    }
                }
                // Lore line one is always "Item: <name>", the marker that the strip code looks
                // for. An unpriced item gets red lore, while a priced one shows its price as a
                // double, for example "$2.5".
                if (itemPrice == 0.0) {
                    lore.add(ChatColor.RED + "Item: " + itemName);
                    lore.add(ChatColor.RED + "No price found.");
                } else if (item.getType() != Material.DIAMOND_AXE && item.getType() != Material.DIAMOND_SPADE && item.getType() != Material.DIAMOND_HOE && item.getType() != Material.DIAMOND_SWORD && item.getType() != Material.DIAMOND_PICKAXE && item.getType() != Material.DIAMOND_BOOTS && item.getType() != Material.DIAMOND_CHESTPLATE && item.getType() != Material.DIAMOND_HELMET && item.getType() != Material.DIAMOND_LEGGINGS && item.getType() != Material.GOLD_AXE && item.getType() != Material.GOLD_SPADE && item.getType() != Material.GOLD_HOE && item.getType() != Material.GOLD_SWORD && item.getType() != Material.GOLD_PICKAXE && item.getType() != Material.GOLD_BOOTS && item.getType() != Material.GOLD_CHESTPLATE && item.getType() != Material.GOLD_HELMET && item.getType() != Material.GOLD_LEGGINGS && item.getType() != Material.IRON_AXE && item.getType() != Material.IRON_SPADE && item.getType() != Material.IRON_HOE && item.getType() != Material.IRON_SWORD && item.getType() != Material.IRON_PICKAXE && item.getType() != Material.IRON_BOOTS && item.getType() != Material.IRON_CHESTPLATE && item.getType() != Material.IRON_HELMET && item.getType() != Material.IRON_LEGGINGS && item.getType() != Material.STONE_AXE && item.getType() != Material.STONE_SPADE && item.getType() != Material.STONE_HOE && item.getType() != Material.STONE_SWORD && item.getType() != Material.STONE_PICKAXE && item.getType() != Material.CHAINMAIL_BOOTS && item.getType() != Material.CHAINMAIL_CHESTPLATE && item.getType() != Material.CHAINMAIL_HELMET && item.getType() != Material.CHAINMAIL_LEGGINGS && item.getType() != Material.WOOD_AXE && item.getType() != Material.WOOD_SPADE && item.getType() != Material.WOOD_HOE && item.getType() != Material.WOOD_SWORD && item.getType() != Material.WOOD_PICKAXE && item.getType() != Material.LEATHER_BOOTS && item.getType() != Material.LEATHER_CHESTPLATE && item.getType() != Material.LEATHER_HELMET && item.getType() != Material.LEATHER_LEGGINGS && item.getType() != Material.BOW && item.getType() != Material.FLINT_AND_STEEL && item.getType() != Material.FISHING_ROD && item.getType() != Material.SHEARS) {
                    lore.add(ChatColor.YELLOW + "Item: " + itemName);
                    lore.add(ChatColor.GREEN + "$" + itemPrice);
                } else if (item.getDurability() != 0) {
                    lore.add(ChatColor.RED + "Item: " + itemName);
                    lore.add(ChatColor.RED + "Item is damaged.");
                } else {
                    lore.add(ChatColor.YELLOW + "Item: " + itemName);
                    lore.add(ChatColor.GREEN + "$" + itemPrice);
                }
                ItemMeta meta = item.getItemMeta();
                // When the chosen stack gives no meta, the cursor's meta is used so the lore can
                // still be set.
                if (meta == null) {
                    meta = itemClicked.getItemMeta();
                }
                meta.setLore(lore);
                item.setItemMeta(meta);
                final Player p = (Player) event.getWhoClicked();
                Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                    @Override
                    public void run() {
                        p.updateInventory();
                    }
                }, 3L);
            } else {
                try {
                    if (item.getItemMeta().hasDisplayName() || itemClicked.getItemMeta().hasDisplayName()) {
                        if (this.getConfig().getBoolean("info")) {
                            // Denying the click keeps the info item in place when the info option
                            // is on.
                            if (item.getItemMeta().getDisplayName().equalsIgnoreCase(this.infoTitle)) {
                                event.setResult(Event.Result.DENY);
                            }
                        }
                    }
                    if (item.getItemMeta().hasLore() || itemClicked.getItemMeta().hasLore()) {
                        if (item.getItemMeta().getLore().contains(this.getConfig().getString("message1"))) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    return;
                }
            }
        }
    }

    /**
     * Removes price lore from a stack when it is dropped anywhere, so labels from the shop don't
     * stay on items in the world.
     */
    @EventHandler
    public void dropEvent(final PlayerDropItemEvent event) {
        final ItemStack item = event.getItemDrop().getItemStack();
        try {
            // The lore check matches the "Item:" marker that clickEvent writes; failures inside
            // the try are ignored.
            if (item.hasItemMeta() && item.getItemMeta().hasLore() && ChatColor.stripColor(item.getItemMeta().getLore().get(0)).startsWith("Item:")) {
                final ItemMeta meta = item.getItemMeta();
                meta.setLore(null);
                item.setItemMeta(meta);
                final Player p = event.getPlayer();
                Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

                    @Override
                    public void run() {
                        p.updateInventory();
                    }
                }, 1L);
            }
        } catch (Exception ex) {}
    }

    /**
     * Finds the Economy provider once; the result is kept in vault. It needs both the Vault plugin
     * and a registered Economy service, and returns whether a provider was found.
     */
    public boolean setupEconomy() {
        if (!this.vaultLoaded) {
            this.vaultLoaded = true;
            if (this.getServer().getPluginManager().getPlugin("Vault") != null) {
                final RegisteredServiceProvider<Economy> rsp = this.getServer().getServicesManager().getRegistration(Economy.class);
                if (rsp != null) {
                    this.vault = rsp.getProvider();
                }
            }
        }
        return this.vault != null;
    }

    /**
     * Asks the update feed for its file list and returns the newest version number, or curVer on
     * any failure so the caller sees no update.
     */
    public double updateCheck(final double curVer) {
        try {
            // The feed address can be overridden with the "updateUrl" config entry.
            final URL url = new URL(this.getConfig().getString("updateUrl", "https://api.curseforge.com/servermods/files?projectids=81608"));
            final URLConnection conn = url.openConnection();
            // The 5000 ms read timeout stops the async task from waiting forever on a stalled
            // connection.
            conn.setReadTimeout(5000);
            conn.addRequestProperty("User-Agent", "GUISellerShop Updater");
            conn.setDoOutput(true);
            final String response;
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // Only the first line of the response is read, so the whole JSON array must be on
                // that line.
                response = reader.readLine();
            }
            final JSONArray array = (JSONArray) JSONValue.parse(response);
            // An empty array is logged and gives curVer; a response that is not a JSON array
            // throws and is handled by the catch below.
            if (array.size() == 0) {
                this.getLogger().warning("Updater could not load files, or the connection URL is wrong.");
                return curVer;
            }
            // The last array element is taken as the newest file. Its "name" has the "GuiSeller v"
            // prefix removed and is parsed as a double, so "GuiSeller v1.6" gives 1.6.
            this.newVerTitle = ((String) ((JSONObject) array.get(array.size() - 1)).get("name")).replace("GuiSeller v", "").trim();
            return Double.valueOf(this.newVerTitle.trim());
        } catch (Exception e) {
            this.getLogger().info("Could not check latest verison.");
            this.getLogger().info(e.toString());
            return curVer;
        }
    }
}
