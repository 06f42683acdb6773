/*
 * The stand-in Minecraft server: no registry here serves one, so this plain class does for a
 * plug-in what a server does, with one online player, Steve, and no world. Started as
 * "java -jar standin.jar [--no-economy] <plug-in jar>" in a working folder, it reads plugin.yml
 * from the jar, makes plugins/<name>/, creates the main class and enables it; unless told
 * --no-economy it first registers a plug-in named Vault and an in-memory Economy. Then it takes
 * console lines from standard input (see the README) until "stop" or the end of input.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Server server;
    private final Player steve;
    private Economy economy;
    private JavaPlugin plugin;
    private Block sign;

    public StandInServer(File folder, final PrintStream out, boolean withEconomy) {
        this.folder = folder;
        this.out = out;
        this.pluginManager = new PluginManager(out);
        this.server = new Server(this.pluginManager, this.scheduler, new CommandSender() {

            @Override
            public void sendMessage(String message) {
                out.println("[Console] " + message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        });
        Bukkit.setServer(this.server);
        this.steve = new Player("Steve", out, new World(out));
        if (withEconomy) {
            this.pluginManager.addPlugin("Vault", new Plugin() {
            });
            this.economy = new MemoryEconomy();
            this.server.getServicesManager().register(Economy.class, this.economy);
        }
    }

    /** Loads the plug-in jar (or class folder) through its plugin.yml and enables it. */
    public void load(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, this.getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException("No plugin.yml in " + file);
        }
        PluginDescriptionFile description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        File dataFolder = new File(this.folder, "plugins/" + description.getName());
        dataFolder.mkdirs();
        this.plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        this.plugin.init(this.server, description, dataFolder, loader, this.out);
        this.pluginManager.addPlugin(description.getName(), this.plugin);
        this.plugin.setEnabled(true);
        // Sync tasks run here at once, whatever delay they were given, where a Bukkit server would
        // wait that many 50 ms ticks.
        this.scheduler.runPending();
    }

    /** Runs one console line, then the sync tasks it queued. */
    public void line(String typed) {
        String line = typed.trim();
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        try {
            switch (words[0]) {
                case "":
                    break;
                case "give":
                    ItemStack stack = new ItemStack(Material.valueOf(words[1].toUpperCase()), words.length > 2 ? Integer.parseInt(words[2]) : 1, words.length > 3 ? Short.parseShort(words[3]) : 0);
                    if (this.steve.getInventory().firstEmpty() < 0) {
                        this.out.println("Steve's inventory is full.");
                    } else {
                        this.steve.getInventory().addItem(stack);
                    }
                    break;
                case "click":
                    this.click(Integer.parseInt(words[1]));
                    break;
                case "close":
                    this.close();
                    break;
                case "drop":
                    this.drop();
                    break;
                case "sign":
                    String[] lines = Arrays.copyOf(rest.split("\\|", -1), 4);
                    for (int i = 0; i < lines.length; i++) {
                        lines[i] = lines[i] == null ? "" : lines[i];
                    }
                    // The sign is placed whether or not a listener cancels the event; on Bukkit a
                    // cancelled SignChangeEvent keeps its lines from being written to the sign.
                    this.pluginManager.callEvent(new SignChangeEvent(this.steve, lines));
                    this.sign = new Block(Material.SIGN_POST, new Sign(lines));
                    this.out.println("Sign: " + String.join("|", lines));
                    break;
                case "rightclick":
                    if (this.sign == null) {
                        this.out.println("No sign placed.");
                    } else {
                        this.pluginManager.callEvent(new PlayerInteractEvent(this.steve, Action.RIGHT_CLICK_BLOCK, this.sign));
                    }
                    break;
                case "inv":
                    this.print("view", this.steve.getOpenInventory());
                    if (this.steve.getCursor() != null) {
                        this.out.println("cursor: " + this.steve.getCursor());
                    }
                    this.print("inventory", this.steve.getInventory());
                    break;
                case "balance":
                    this.out.println(this.economy == null ? "No economy." : "Balance: " + this.economy.getBalance(this.steve.getName()));
                    break;
                case "op":
                case "deop":
                    this.steve.setOp(words[0].equals("op"));
                    break;
                case "perm":
                    this.steve.addPermission(words[1]);
                    break;
                default:
                    if (line.startsWith("/")) {
                        this.command(this.steve, line.substring(1));
                    } else {
                        this.command(this.server.getConsoleSender(), line);
                    }
            }
        } catch (RuntimeException e) {
            this.out.println("Could not run '" + line + "': " + e);
        }
        this.scheduler.runPending();
    }

    private void command(CommandSender sender, String text) {
        String[] words = text.split("\\s+");
        // Only the loaded plug-in's commands are known, matched case-sensitively by name with no
        // aliases; Bukkit also has its own commands, matches names in any case and resolves
        // aliases.
        if (this.plugin == null || !this.plugin.getDescription().getCommands().contains(words[0])) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!this.plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin " + this.plugin.getDescription().getName() + " - plugin is disabled.");
        } else {
            try {
                // Bukkit would first check the permission set for the command and print its usage
                // when onCommand returns false; here neither happens and the result is ignored.
                this.plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                this.out.println("[Server] SEVERE: " + e);
            }
        }
    }

    /** Raw slots 0-35 are the open shop, 36-71 Steve's own 36 slots, below 0 outside the view. */
    private void click(int rawSlot) {
        Inventory top = this.steve.getOpenInventory();
        if (top == null) {
            this.out.println("No open view.");
            return;
        }
        if (rawSlot < 0) {
            // No slot, so no current item; a stack on the cursor is thrown out.
            ItemStack cursor = this.steve.getCursor();
            InventoryClickEvent event = new InventoryClickEvent(top, this.steve, rawSlot, null, orAir(cursor), cursor == null ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR);
            this.pluginManager.callEvent(event);
            if (event.getResult() != Event.Result.DENY && cursor != null) {
                this.drop();
            }
            return;
        }
        // The top view is taken to hold 36 raw slots whatever its size; on Bukkit the player's
        // slots start right after the top inventory's last slot.
        Inventory inventory = rawSlot < 36 ? top : this.steve.getInventory();
        int slot = rawSlot < 36 ? rawSlot : rawSlot - 36;
        ItemStack current = orAir(inventory.getItem(slot));
        ItemStack cursor = orAir(this.steve.getCursor());
        boolean noCurrent = current.getType() == Material.AIR;
        boolean noCursor = cursor.getType() == Material.AIR;
        InventoryAction action = noCurrent ? (noCursor ? InventoryAction.NOTHING : InventoryAction.PLACE_ALL) : (noCursor ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR);
        InventoryClickEvent event = new InventoryClickEvent(top, this.steve, rawSlot, current, cursor, action);
        this.pluginManager.callEvent(event);
        if (event.getResult() != Event.Result.DENY) {
            // The two stacks are swapped whole, even when they hold the same item, where Bukkit
            // merges them up to the maximum stack size.
            inventory.setItem(slot, noCursor ? null : cursor);
            this.steve.setCursor(noCurrent ? null : current);
        }
    }

    private static ItemStack orAir(ItemStack stack) {
        return stack == null ? new ItemStack(Material.AIR, 0) : stack;
    }

    /** Fires the close event, then a stack left on the cursor goes back to Steve. */
    private void close() {
        Inventory top = this.steve.getOpenInventory();
        if (top == null) {
            return;
        }
        this.pluginManager.callEvent(new InventoryCloseEvent(top, this.steve));
        this.steve.openInventory(null);
        ItemStack cursor = this.steve.getCursor();
        this.steve.setCursor(null);
        if (cursor == null) {
            return;
        }
        if (this.steve.getInventory().firstEmpty() < 0) {
            this.steve.getWorld().dropItem(this.steve.getLocation(), cursor);
        } else {
            this.steve.getInventory().addItem(cursor);
        }
    }

    private void drop() {
        ItemStack stack = this.steve.getCursor();
        if (stack == null) {
            this.out.println("Nothing on the cursor.");
            return;
        }
        this.steve.setCursor(null);
        // Cancellation of the drop event is not checked; on Bukkit a cancelled drop keeps the item
        // with the player.
        this.pluginManager.callEvent(new PlayerDropItemEvent(this.steve, new Item(stack)));
        this.steve.getWorld().dropItem(this.steve.getLocation(), stack);
    }

    private void print(String label, Inventory inventory) {
        if (inventory != null) {
            ItemStack[] contents = inventory.getContents();
            this.out.println(label + ": " + inventory.getName() + ", " + contents.length + " slots");
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null) {
                    this.out.println(label + " " + slot + ": " + contents[slot]);
                }
            }
        }
    }

    /** Disables the plug-in and stops its timers. */
    public void stop() {
        if (this.plugin != null) {
            this.plugin.setEnabled(false);
        }
        this.scheduler.cancelTasks();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar standin.jar [--no-economy] <plug-in jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out, !args[0].equals("--no-economy"));
        server.load(new File(args[args.length - 1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.line(line);
        }
        server.stop();
    }
}
