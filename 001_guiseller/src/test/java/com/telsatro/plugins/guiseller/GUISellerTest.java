/*
 * Runs the GUISeller plug-in through its commands and events by building a Session in a temporary
 * folder, with or without an economy and with a chosen config, then typing lines and asserting on
 * the text that comes back. Lines that start with '/' run as the player, and the rest run as the
 * console, as the [Console] prefix in the expected replies shows. The shop window has 36 slots, so
 * view slot 36 + n is the player's inventory slot n. A "click 36" followed by "click 1" therefore
 * moves inventory slot 0 into shop slot 1. Rights changed by deop, op and perm last for the rest
 * of one test, and stop closes the session after each test.
 */
package com.telsatro.plugins.guiseller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static standin.Session.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.FilesApi;
import standin.Session;

/** The 001 plug-in's commands and events, with the plug-in loaded from target/classes into the stand-in server and driven by console lines. */
class GUISellerTest {

    /**
     * JUnit supplies a fresh empty directory for each test, and every Session is built on it, so
     * files that one test writes never reach the next.
     */
    @TempDir
    File folder;

    /**
     * Null until start runs, and replaced by each later start; stop and the helpers always use the
     * current one.
     */
    private Session session;

    /**
     * The session is stored before its output is read, so stop can still close it if an assertion
     * fails; a false economy exercises the disable path, and a null config lets the plug-in write
     * its own defaults.
     */
    private String start(boolean economy, String config) throws Exception {
        this.session = new Session(this.folder, economy, config);
        return this.session.output();
    }

    /**
     * The common case: an economy is present and config() is used with no replacement pairs.
     */
    private String start() throws Exception {
        return this.start(true, config());
    }

    /**
     * Each argument is one line, and the return is everything those lines produced, which the
     * tests search with contains or compare whole.
     */
    private String type(String... lines) {
        return this.session.type(lines);
    }

    /**
     * Read from disk, so the tests see what add and remove actually saved.
     */
    private String shops() throws Exception {
        return Files.readString(this.session.data.resolve("shops.yml"));
    }

    /**
     * The null check is needed because the update test reaches stop through check before any
     * session exists.
     */
    @AfterEach
    void stop() {
        if (this.session != null) {
            this.session.close();
        }
    }

    @Test
    void startWritesItsFilesAndRegistersListeners() throws Exception {
        String out = this.start(true, null);
        assertTrue(out.contains("[GUISeller] Registered Events!\n[GUISeller] Enabled!"), out);
        // All three data files must exist after a first start with no config given.
        for (String file : new String[] { "config.yml", "shops.yml", "items.csv" }) {
            assertTrue(Files.isRegularFile(this.session.data.resolve(file)), file);
        }
        // With only the plug-in's own files, coal moved from inventory slot 0 into shop slot 1 is
        // tagged with the alias coal, which shows items.csv was read.
        assertTrue(this.type("/guishop", "give coal", "click 36", "click 1", "inv").contains("Item: coal"));
    }

    @Test
    void startWithoutEconomyDisablesThePlugin() throws Exception {
        String out = this.start(false, config());
        assertTrue(out.contains("[GUISeller] SEVERE: Vault not found with loaded economy plugin, disabling!"), out);
        assertFalse(out.contains("Enabled!"), out);
        // The plug-in never enables, so even /guishop gets the disabled reply.
        assertTrue(this.type("/guishop").contains("plugin is disabled"));
    }

    @Test
    void guishopOpensTheDefaultShopWithTheInfoBlock() throws Exception {
        this.start();
        String out = this.type("/guishop", "inv");
        assertTrue(out.contains("view: \u00a72Seller - Ores, 36 slots"), out);
        // Slot 0 holds the info chest with amount 0 and two lore lines.
        assertTrue(out.contains("view 0: 0 CHEST 0 name=\u00a76Info lore=[\u00a77Put items in to sell them., \u00a77Close this window to get paid.]"), out);
    }

    @Test
    void guishopRefusesUnknownShopsMissingPermissionsAndTheConsole() throws Exception {
        this.start();
        assertTrue(this.type("/guishop nosuch").contains("Invalid shop."));
        assertTrue(this.type("guishop").contains("[Console] \u00a76[GUISeller]\u00a7r \u00a79You must be in-game to use this command."));
        // After deop, guiseller.use alone still does not open farm, which also needs
        // guiseller.shops.farm; FARM in capitals then opens it, so shop names match regardless of
        // case.
        assertTrue(this.type("deop", "/guishop").contains("You don't have permission to use this command!"));
        assertTrue(this.type("perm guiseller.use", "/guishop farm").contains("You don't have permission for that shop."));
        assertTrue(this.type("perm guiseller.shops.farm", "/guishop FARM", "inv").contains("view: \u00a72Seller - Farm"));
    }

    @Test
    void guisellerAloneOrWithAnUnknownWordSendsTheHelpMessage() throws Exception {
        this.start();
        String help = "[Steve] \u00a76[GUISeller]\u00a7r \u00a7cUnknown command. Type \u00a7e/guiseller help\n";
        // The comparison is on the whole reply, so the prefixed help line with its newline must be
        // the only output.
        assertTrue(this.type("/guiseller").equals(help));
        assertTrue(this.type("/guiseller foo").equals(help));
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        this.start();
        String out = this.type("/guiseller help");
        // As op the player also sees the admin lines reload, add and remove.
        assertTrue(out.contains("GUISeller commands:") && out.contains("/guishop [shop]") && out.contains("/guiseller reload") && out.contains("/guiseller add <item> <price> [shop]") && out.contains("/guiseller remove <item> [shop]"), out);
        out = this.type("deop", "perm guiseller.help", "/guiseller help");
        // With only guiseller.help the player gets pricelist and help but no admin lines, and the
        // next deop is expected to remove guiseller.help as well.
        assertTrue(out.contains("/guiseller pricelist <shop>") && out.contains("/guiseller help"), out);
        assertFalse(out.contains("reload") || out.contains("add") || out.contains("remove"), out);
        assertTrue(this.type("deop", "/guiseller help").contains("You don't have permission"));
    }

    @Test
    void listNamesTheShops() throws Exception {
        this.start();
        // Shops are listed in lower case, one per prefixed line, with ores before farm.
        assertTrue(this.type("/guiseller list").contains("Current Shops:\n[Steve] \u00a76[GUISeller]\u00a7r \u00a76 - ores\n[Steve] \u00a76[GUISeller]\u00a7r \u00a76 - farm\n"));
    }

    @Test
    void pricelistShowsOneShopsPrices() throws Exception {
        this.start();
        String out = this.type("/guiseller pricelist farm");
        // Only the named shop's prices appear, with a capitalised first letter: farm shows Wheat
        // at 1.5 and Redwool, and ores' Coal is absent.
        assertTrue(out.contains("Prices:") && out.contains("\u00a7eWheat \u00a77- \u00a7a$1.5") && out.contains("Redwool"), out);
        assertFalse(out.contains("Coal"), out);
        // Without a shop name, pricelist gets the help reply.
        assertTrue(this.type("/guiseller pricelist").contains("Unknown command. Type"));
    }

    @Test
    void addWritesThePriceIntoShopsYml() throws Exception {
        this.start();
        // The item is saved under its lower-case alias and the price as a double, so "Stone 3"
        // becomes stone: 3.0.
        assertTrue(this.type("/guiseller add Stone 3").contains("Added item to config successfully! (stone"));
        assertTrue(this.type("/guiseller add wool 2.5 farm").contains("Added item"));
        assertTrue(this.shops().contains("stone: 3.0") && this.shops().contains("wool: 2.5"), this.shops());
        // Naming a shop that does not exist yet, mine, makes a shop that pricelist can then show.
        assertTrue(this.type("/guiseller add stone 4 mine", "/guiseller pricelist mine").contains("Stone \u00a77- \u00a7a$4.0"));
        // Worked sale: 2 stone at the 3.0 just added to the default shop pays 2 times 3.0 = 6.0 on
        // close.
        assertTrue(this.type("/guishop", "give stone 2", "click 36", "click 1", "close", "balance").contains("Balance: 6.0"));
    }

    @Test
    void addRefusesBadPricesUnknownItemsAndNonAdmins() throws Exception {
        this.start();
        assertTrue(this.type("/guiseller add stone abc").contains("Invalid price."));
        // Zero is refused as well as text.
        assertTrue(this.type("/guiseller add stone 0").contains("Invalid price."));
        assertTrue(this.type("/guiseller add nosuch 3").contains("Invalid item."));
        // A missing price falls through to the help reply.
        assertTrue(this.type("/guiseller add stone").contains("Unknown command. Type"));
        assertTrue(this.type("guiseller add stone 3").contains("You must be in-game"));
        assertTrue(this.type("deop", "/guiseller add stone 3").contains("You don't have permission"));
        // None of the refused adds may have written to shops.yml.
        assertFalse(this.shops().contains("stone"), this.shops());
    }

    @Test
    void removeDeletesThePriceFromShopsYml() throws Exception {
        this.start();
        // The reply names the alias that was removed, from the default shop here and from a named
        // shop on the next line.
        assertTrue(this.type("/guiseller remove coal").contains("Removed item from config successfully! (coal"));
        assertTrue(this.type("/guiseller remove wheat farm").contains("Removed item"));
        assertFalse(this.shops().contains("coal: 2") || this.shops().contains("wheat"), this.shops());
        // Removing an item that is no longer, or never was, in that shop is reported as an invalid
        // item.
        assertTrue(this.type("/guiseller remove coal").contains("Invalid item."));
        assertTrue(this.type("/guiseller remove coal farm").contains("Invalid item."));
        assertTrue(this.type("deop", "/guiseller remove diamond").contains("You don't have permission"));
    }

    @Test
    void reloadRereadsConfigShopsAndItems() throws Exception {
        this.start();
        Path data = this.session.data;
        // config(from, to) replaces text in the default config; here the prefix becomes [Shop],
        // and the console's reload reply must carry it.
        Files.writeString(data.resolve("config.yml"), config("&6[GUISeller]&r", "[Shop]"));
        // rock: 4 goes on its own line with four spaces of indent, and the checks below expect it
        // to be priced in ores beside coal, which is now 5.
        Files.writeString(data.resolve("shops.yml"), this.shops().replace("coal: 2", "coal: 5\n    rock: 4"));
        // Putting rock,1,0 first makes rock the first alias of STONE:0 (old id 1), so plain stone
        // is now named rock.
        Files.writeString(data.resolve("items.csv"), "rock,1,0\n" + Files.readString(data.resolve("items.csv")));
        assertTrue(this.type("deop", "/guiseller reload").contains("You don't have permission"));
        assertTrue(this.type("op", "guiseller reload").contains("[Console] [Shop] \u00a7aConfig Reloaded."));
        assertTrue(this.type("/guiseller pricelist ores").contains("Coal \u00a77- \u00a7a$5.0"));
        // A stone stack tagged "Item: rock" at 4.0 proves that shops.yml and items.csv were both
        // reread.
        assertTrue(this.type("/guishop", "give stone", "click 36", "click 1", "inv").contains("Item: rock, \u00a7a$4.0"));
    }

    @Test
    void clicksIntoTheShopTagStacksWithTheirPrice() throws Exception {
        this.start();
        // Four stacks go to inventory slots 0 to 3: coal, stone, a diamond sword at damage 5 and
        // coal with data 1.
        this.type("/guishop", "give coal 10", "give stone 5", "give diamond_sword 1 5", "give coal 3 1");
        // Each pair moves inventory slot n (view 36 + n) into shop slot n + 1.
        String out = this.type("click 36", "click 1", "click 37", "click 2", "click 38", "click 3", "click 39", "click 4", "inv");
        // Yellow lore marks a priced stack and red an unsellable one; coal with data 1 is named
        // charcoal and priced at 1.0, apart from coal's 2.0.
        assertTrue(out.contains("view 1: 10 COAL 0 lore=[\u00a7eItem: coal, \u00a7a$2.0]"), out);
        assertTrue(out.contains("view 2: 5 STONE 0 lore=[\u00a7cItem: stone, \u00a7cNo price found.]"), out);
        assertTrue(out.contains("view 3: 1 DIAMOND_SWORD 5 lore=[\u00a7cItem: diamondsword, \u00a7cItem is damaged.]"), out);
        assertTrue(out.contains("view 4: 3 COAL 1 lore=[\u00a7eItem: charcoal, \u00a7a$1.0]"), out);
    }

    @Test
    void theInfoBlockStaysAndClicksOutsideTheShopStripTheTag() throws Exception {
        this.start();
        // Clicking the info block must leave it in place with nothing on the cursor; the coal goes
        // into the shop, is picked up again and put at view slot 40, which is inventory slot 4.
        String out = this.type("/guishop", "click 0", "give coal 10", "click 36", "click 1", "click 1", "click 40", "inv");
        assertTrue(out.contains("view 0: 0 CHEST 0 name=\u00a76Info"), out);
        assertFalse(out.contains("cursor"), out);
        // The newline right after the stack means it has no lore: leaving the shop removed the
        // tag.
        assertTrue(out.contains("inventory 4: 10 COAL 0\n"), out);
        // With the shop emptied, closing it pays nothing.
        assertFalse(this.type("close", "balance").contains("sold"));
    }

    @Test
    void closingPaysForPricedStacksThroughTheEconomy() throws Exception {
        this.start();
        // Worked sale: 10 coal at 2.0 pays 20.0, and the sold coal leaves the inventory.
        String out = this.type("/guishop", "give coal 10", "click 36", "click 1", "close", "balance", "inv");
        assertTrue(out.contains("[Steve] \u00a76[GUISeller]\u00a7r \u00a7aYou sold items for \u00a7e$20.0\u00a7a."), out);
        assertTrue(out.contains("Balance: 20.0"), out);
        assertFalse(out.contains("COAL"), out);
        // Four wool sold in farm raise the balance from 20.0 to 24.0, so farm pays 1.0 each.
        assertTrue(this.type("/guishop farm", "give wool 4", "click 36", "click 1", "close", "balance").contains("Balance: 24.0"));
    }

    @Test
    void closingReturnsUnpricedStacksAndToolsUntagged() throws Exception {
        this.start();
        // Three unsellable stacks go in: stone with no price, a diamond sword at damage 5 and an
        // iron sword at damage 250, the iron sword's maximum in Material.
        String out = this.type("/guishop", "give stone 5", "give diamond_sword 1 5", "give iron_sword 1 250", "click 36", "click 1", "click 37", "click 2", "click 38", "click 3", "close", "balance", "inv");
        // The diamond sword gets the tools message, the iron sword at full damage gets the
        // not-sold message, and nothing is paid.
        assertTrue(out.contains("Sorry, \u00a7estone \u00a7cis not sold here."), out);
        assertTrue(out.contains("Tools and armour cannot be sold."), out);
        assertTrue(out.contains("Sorry, \u00a7eironsword"), out);
        assertTrue(out.contains("Balance: 0.0"), out);
        // Each stack comes back untagged to inventory slots 0 to 2, in the order it was put in.
        assertTrue(out.contains("inventory 0: 5 STONE 0\ninventory 1: 1 DIAMOND_SWORD 5\ninventory 2: 1 IRON_SWORD 250\n"), out);
    }

    @Test
    void closingDropsWhatAFullInventoryCannotTake() throws Exception {
        this.start();
        this.type("/guishop", "give stone", "click 36", "click 1");
        // The 36 dirt stacks fill every inventory slot, so the unsold stone has nowhere to go on
        // close.
        this.type(Collections.nCopies(36, "give dirt").toArray(new String[0]));
        String out = this.type("close");
        assertTrue(out.contains("Could not return \u00a7estone\u00a7c: your inventory is full"), out);
        // The stone is dropped rather than lost.
        assertTrue(out.contains("Dropped: 1 STONE 0"), out);
    }

    @Test
    void droppingATaggedStackStripsTheTag() throws Exception {
        this.start();
        // The tagged coal is taken from shop slot 1 onto the cursor and dropped, and it must land
        // with no lore.
        String out = this.type("/guishop", "give coal 10", "click 36", "click 1", "click 1", "drop");
        assertTrue(out.contains("Dropped: 10 COAL 0\n"), out);
    }

    @Test
    void signCreationColoursValidShopSigns() throws Exception {
        this.start();
        // Sign lines are split on '|'; a [Sell] sign that names a valid shop, in any case, gets a
        // colour code on its first line.
        String out = this.type("sign [Sell]|Farm");
        assertTrue(out.contains("Shop created successfully!") && out.contains("Sign: \u00a71[Sell]|Farm||"), out);
        out = this.type("sign [Sell]|nosuch");
        // An invalid shop leaves the sign text unchanged, and so does a player without the create
        // permission.
        assertTrue(out.contains("Invalid shop.") && out.contains("Sign: [Sell]|nosuch||"), out);
        out = this.type("deop", "sign [Sell]|farm");
        assertTrue(out.contains("You don't have permission to create signs.") && out.contains("Sign: [Sell]|farm||"), out);
        // A sign that does not start with [Sell] is ignored, so the only output is the sign
        // itself.
        assertTrue(this.type("sign Hello|farm").equals("Sign: Hello|farm||\n"));
    }

    @Test
    void rightClickingASignOpensItsShop() throws Exception {
        this.start();
        // rightclick uses the last sign placed, and an empty shop line opens the default ores
        // shop.
        assertTrue(this.type("sign [Sell]|farm", "rightclick", "inv").contains("view: \u00a72Seller - Farm"));
        assertTrue(this.type("close", "sign [Sell]|", "rightclick", "inv").contains("view: \u00a72Seller - Ores"));
        // Without rights, no shop window opens, as the final inv confirms.
        assertTrue(this.type("close", "deop", "rightclick", "inv").contains("You don't have permission to use signs."));
        assertFalse(this.type("inv").contains("view:"));
    }

    @Test
    void updateCheckComparesTheFilesApisLastVersion() throws Exception {
        // Each projectids value n is answered from files/n.json; the name of the last entry gives
        // the stable version, and the running version is 1.4.
        Path files = Files.createDirectories(this.folder.toPath().resolve("files"));
        Files.writeString(files.resolve("1.json"), "[{\"name\":\"GuiSeller v1.0\"},{\"name\":\"GuiSeller v2.1\"}]");
        Files.writeString(files.resolve("2.json"), "[{\"name\":\"GuiSeller v1.1\"}]");
        Files.writeString(files.resolve("3.json"), "[{\"name\":\"GuiSeller v1.4\"}]");
        // The port the API really listens on is read back from its address.
        HttpServer api = FilesApi.start(0, files.toFile());
        String url = "http://localhost:" + api.getAddress().getPort() + "/servermods/files?projectids=";
        try {
            // 2.1 above 1.4 gives the warning, 1.1 below gives an info line with both versions, an
            // equal 1.4 gives no update, and a project with no file gives the load failure.
            assertTrue(this.check(url + "1").contains("WARNING: Stable Version: 2.1 is out! You are still running version: 1.4"));
            assertTrue(this.check(url + "2").contains("[GUISeller] Stable Version: 1.1 | Current Version: 1.4"));
            assertTrue(this.check(url + "3").contains("No new version available"));
            assertTrue(this.check(url + "4").contains("Updater could not load files"));
        } finally {
            api.stop(0);
        }
        // With the API stopped the request fails; the spelling of the expected message must match
        // the plug-in's text exactly.
        assertTrue(this.check(url + "1").contains("Could not check latest verison."));
    }

    /** Starts the plug-in with updateUrl set, and returns its log once the check has ended. */
    private String check(String updateUrl) throws Exception {
        // Each project id needs a fresh plug-in start, so any earlier session is closed first.
        this.stop();
        // Two replacement pairs switch the check on and put the given URL in place of the default
        // one.
        this.start(true, config("updateCheck: false", "updateCheck: true", "http://localhost:8765/servermods/files?projectids=81608", updateUrl));
        // Blocks until a log line matches any of the three spellings.
        return this.session.await(".*(Version|version|verison).*");
    }
}
