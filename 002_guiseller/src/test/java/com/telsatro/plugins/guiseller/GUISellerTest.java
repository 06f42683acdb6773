/*
 * Runs the GUISeller plug-in's commands and events by starting a Session in a temporary folder,
 * typing lines and asserting on the echoed text. Lines that start with '/' are player commands,
 * and the others run as the console. Prices live in config.yml under material names, with an
 * optional /data suffix, and item names come from the capitalised material name. In this build add
 * and remove get the help reply, and pricelist covers every shop at once. View slot 36 + n is the
 * player's inventory slot n, and rights changed by deop and perm last for the rest of a test.
 */
package com.telsatro.plugins.guiseller;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The 002 plug-in's commands and events, with the plug-in loaded from target/classes into the stand-in server and driven by console lines. */
class GUISellerTest {
	/**
	 * A fresh directory for each test, which every Session is built on.
	 */
	@TempDir
	File folder;
	
	/**
	 * Null until start runs; stop closes whichever session is current.
	 */
	private Session session;
	
	/**
	 * The session is stored before its output is read, so stop can close it even when an assertion
	 * fails.
	 */
	private String start(boolean economy, String config) throws Exception {
		session = new Session(folder, economy, config);
		return session.output();
	}
	
	/**
	 * An economy is present and config() is used with no replacement pairs.
	 */
	private String start() throws Exception {
		return start(true, config());
	}
	
	private String type(String... lines) {
		return session.type(lines);
	}
	
	/**
	 * The null check covers the update test, whose check calls stop before any session exists.
	 */
	@AfterEach
	void stop() {
		if (session != null) {
			session.close();
		}
	}
	
	@Test
	void startWritesConfigAndRegistersListeners() throws Exception {
		String out = start(true, null);
		assertTrue(out.contains("[GUISeller] Registered Events!\n[GUISeller] Enabled!"), out);
		// The default config written on the first start prices wool with data 14 under the key
		// wool/14.
		assertTrue(Files.readString(session.data.resolve("config.yml")).contains("wool/14: 3"));
		// The name comes from the material with a capital first letter: Coal.
		assertTrue(type("/guishop", "give coal", "click 36", "click 1", "inv").contains("Item: Coal"));
	}
	
	@Test
	void startWithoutEconomyDisablesThePlugin() throws Exception {
		String out = start(false, config());
		assertTrue(out.contains("[GUISeller] SEVERE: Vault not found with loaded economy plugin, disabling!"), out);
		assertFalse(out.contains("Enabled!"), out);
		// The plug-in stays disabled, so even /guiseller list gets the disabled reply.
		assertTrue(type("/guiseller list").contains("plugin is disabled"));
	}
	
	@Test
	void startGivesAConfigWithoutReturnFailMessageItsDefault() throws Exception {
		start();
		type("/guishop", "give stone", "click 36", "click 1");
		// 36 dirt stacks fill every inventory slot, so the unsold stone cannot be returned on
		// close.
		type(Collections.nCopies(36, "give dirt").toArray(new String[0]));
		String out = type("close");
		// config() carries no returnFailMessage, so this is the plug-in's built-in text, and the
		// stone is then dropped.
		assertTrue(out.contains("\u00a7cCould not \u00a7estone \u00a7cas your inventory was full. Item was dropped at your location."), out);
		assertTrue(out.contains("Dropped: 1 STONE 0"), out);
	}
	
	@Test
	void guishopOpensTheDefaultShopWithTheInfoBlock() throws Exception {
		start();
		String out = type("/guishop", "inv");
		assertTrue(out.contains("view: \u00a72Seller - Ores, 36 slots"), out);
		assertTrue(out.contains("view 0: 0 CHEST 0 name=\u00a76Info lore=[\u00a77Put items in to sell them., \u00a77Close this window to get paid.]"), out);
	}
	
	@Test
	void guishopRefusesUnknownShopsMissingPermissionsAndTheConsole() throws Exception {
		start();
		assertTrue(type("/guishop nosuch").contains("Invalid shop."));
		assertTrue(type("guishop").contains("[Console] \u00a76[GUISeller]\u00a7r \u00a79You must be in-game to use this command."));
		assertTrue(type("deop", "/guishop").contains("You don't have permission to use this command!"));
		// After deop, guiseller.use alone does not open farm, which also needs
		// guiseller.shops.farm; Farm in mixed case then opens it.
		assertTrue(type("perm guiseller.use", "/guishop farm").contains("You don't have permission for that shop."));
		assertTrue(type("perm guiseller.shops.farm", "/guishop Farm", "inv").contains("view: \u00a72Seller - Farm"));
	}
	
	@Test
	void guisellerAloneOrWithAnUnknownWordSendsTheHelpMessage() throws Exception {
		start();
		String help = "[Steve] \u00a76[GUISeller]\u00a7r \u00a7cUnknown command. Type \u00a7e/guiseller help\n";
		// The whole reply is compared, so each of these lines must get exactly the one help line,
		// add and remove included.
		assertEquals(help, type("/guiseller"));
		assertEquals(help, type("/guiseller add coal 3"));
		assertEquals(help, type("/guiseller remove coal"));
	}
	
	@Test
	void helpListsTheFourCommands() throws Exception {
		start();
		String out = type("deop", "perm guiseller.help", "/guiseller help");
		// A non-op holding only guiseller.help sees all four commands, reload included.
		assertTrue(out.contains("GUISeller commands:") && out.contains("/guiseller list") && out.contains("/guiseller pricelist \u00a77") && out.contains("/guiseller reload") && out.contains("/guiseller help"), out);
		assertTrue(type("deop", "/guiseller help").contains("You don't have permission"));
	}
	
	@Test
	void listNamesTheShops() throws Exception {
		start();
		assertTrue(type("/guiseller list").contains("Current Shops:\n[Steve] \u00a76[GUISeller]\u00a7r \u00a76 - ores\n[Steve] \u00a76[GUISeller]\u00a7r \u00a76 - farm\n"));
		// list is refused from the console.
		assertTrue(type("guiseller list").contains("You must be in-game"));
	}
	
	@Test
	void pricelistShowsEveryShopsPrices() throws Exception {
		start();
		String out = type("/guiseller pricelist");
		// One pricelist covers every shop, each line led by the shop name, and the key wool/14
		// shows as Wool/14.
		assertTrue(out.contains("Prices:") && out.contains("\u00a7eOres: Coal \u00a77- \u00a7a$2.0") && out.contains("\u00a7eFarm: Wool/14 \u00a77- \u00a7a$3.0"), out);
		assertTrue(type("deop", "/guiseller pricelist").contains("You don't have permission"));
	}
	
	@Test
	void reloadRereadsConfigYml() throws Exception {
		start();
		// Two replacement pairs in one call: coal's ores price becomes 5 and the prefix becomes
		// [Shop].
		Files.writeString(session.data.resolve("config.yml"), config("coal: 2", "coal: 5", "&6[GUISeller]&r", "[Shop]"));
		assertTrue(type("deop", "/guiseller reload").contains("You don't have permission"));
		assertTrue(type("op", "guiseller reload").contains("[Console] [Shop] \u00a7aConfig Reloaded."));
		assertTrue(type("/guiseller pricelist").contains("Ores: Coal \u00a77- \u00a7a$5.0"));
	}
	
	@Test
	void clicksIntoTheShopTagStacksWithTheirPrice() throws Exception {
		start();
		// Inventory slots 0 to 3 get coal, wool with data 14, wool with data 5 and a diamond sword
		// at damage 5.
		type("/guishop", "give coal 10", "give wool 3 14", "give wool 2 5", "give diamond_sword 1 5");
		String out = type("click 36", "click 1", "click 37", "click 2", "click 38", "click 3", "click 39", "click 4", "inv");
		assertTrue(out.contains("view 1: 10 COAL 0 lore=[\u00a7eItem: Coal, \u00a7a$2.0]"), out);
		// Wool with data 14 matches wool/14 at 3.0, but wool with data 5 gets no price, so prices
		// go by material and data together.
		assertTrue(out.contains("view 2: 3 WOOL 14 lore=[\u00a7eItem: Wool, \u00a7a$3.0]"), out);
		assertTrue(out.contains("view 3: 2 WOOL 5 lore=[\u00a7cItem: Wool, \u00a7cNo price found.]"), out);
		// The name keeps the material's underscore: Diamond_sword.
		assertTrue(out.contains("view 4: 1 DIAMOND_SWORD 5 lore=[\u00a7cItem: Diamond_sword, \u00a7cItem is damaged.]"), out);
	}
	
	@Test
	void theInfoBlockStaysAndClicksOutsideTheShopStripTheTag() throws Exception {
		start();
		// Clicking the info block leaves it in place; the coal is taken back out of the shop and
		// put at view slot 40, which is inventory slot 4, without its tag.
		String out = type("/guishop", "click 0", "give coal 10", "click 36", "click 1", "click 1", "click 40", "inv");
		assertTrue(out.contains("view 0: 0 CHEST 0 name=\u00a76Info"), out);
		assertFalse(out.contains("cursor"), out);
		assertTrue(out.contains("inventory 4: 10 COAL 0\n"), out);
		// -999 is Bukkit's slot number for a click outside the window, so the coal picked up from
		// slot 4 is dropped, untagged, and nothing else is output.
		assertEquals("Dropped: 10 COAL 0\n", type("click 40", "click -999"));
	}
	
	@Test
	void closingPaysForPricedStacksAndDataValuesThroughTheEconomy() throws Exception {
		start();
		String out = type("/guishop", "give coal 10", "give wool 3 14", "click 36", "click 1", "click 37", "click 2", "close", "balance", "inv");
		// Worked sale: 10 coal at 2.0 plus 3 wool/14 at 3.0 pays 20.0 + 9.0 = 29.0.
		assertTrue(out.contains("[Steve] \u00a76[GUISeller]\u00a7r \u00a7aYou sold items for \u00a7e$29.0\u00a7a."), out);
		assertTrue(out.contains("Balance: 29.0"), out);
		assertFalse(out.contains("COAL") || out.contains("WOOL"), out);
	}
	
	@Test
	void closingReturnsUnpricedAndDamagedStacksUntagged() throws Exception {
		start();
		String out = type("/guishop", "give stone 5", "give diamond_sword 1 5", "give wool 2 5", "click 36", "click 1", "click 37", "click 2", "click 38", "click 3", "close", "balance", "inv");
		// Each refusal names the material in lower case with its data value in brackets.
		assertTrue(out.contains("Sorry, \u00a7estone (0) \u00a7cis not sold here."), out);
		assertTrue(out.contains("Damaged tools and armour cannot be sold."), out);
		assertTrue(out.contains("Sorry, \u00a7ewool (5)"), out);
		assertTrue(out.contains("Balance: 0.0"), out);
		// All three stacks come back untagged to inventory slots 0 to 2, in the order they were
		// put in.
		assertTrue(out.contains("inventory 0: 5 STONE 0\ninventory 1: 1 DIAMOND_SWORD 5\ninventory 2: 2 WOOL 5\n"), out);
	}
	
	@Test
	void droppingATaggedStackStripsTheTag() throws Exception {
		start();
		assertTrue(type("/guishop", "give coal 10", "click 36", "click 1", "click 1", "drop").contains("Dropped: 10 COAL 0\n"));
	}
	
	@Test
	void signCreationColoursValidShopSigns() throws Exception {
		start();
		String out = type("sign [Sell]|Farm");
		// A valid shop, in any case, colours the first line; an invalid shop or a missing
		// permission leaves the text unchanged.
		assertTrue(out.contains("Shop created successfully!") && out.contains("Sign: \u00a71[Sell]|Farm||"), out);
		out = type("sign [Sell]|nosuch");
		assertTrue(out.contains("Invalid shop.") && out.contains("Sign: [Sell]|nosuch||"), out);
		out = type("deop", "sign [Sell]|farm");
		assertTrue(out.contains("You don't have permission to create signs.") && out.contains("Sign: [Sell]|farm||"), out);
	}
	
	@Test
	void rightClickingASignOpensItsShop() throws Exception {
		start();
		assertTrue(type("sign [Sell]|farm", "rightclick", "inv").contains("view: \u00a72Seller - Farm"));
		// An empty shop line opens the default ores shop.
		assertTrue(type("close", "sign [Sell]|", "rightclick", "inv").contains("view: \u00a72Seller - Ores"));
		assertTrue(type("close", "deop", "rightclick", "inv").contains("You don't have permission to use signs."));
		assertFalse(type("inv").contains("view:"));
	}
	
	@Test
	void updateCheckComparesTheFilesApisLastVersion() throws Exception {
		Path files = Files.createDirectories(folder.toPath().resolve("files"));
		// The running version here is 1.3: the last entry of project 1, 1.5, is newer, 1.1 is
		// older and 1.3 is equal.
		Files.writeString(files.resolve("1.json"), "[{\"name\":\"GuiSeller v1.0\"},{\"name\":\"GuiSeller v1.5\"}]");
		Files.writeString(files.resolve("2.json"), "[{\"name\":\"GuiSeller v1.1\"}]");
		Files.writeString(files.resolve("3.json"), "[{\"name\":\"GuiSeller v1.3\"}]");
		// The port the API really listens on is read back from its address.
		HttpServer api = FilesApi.start(0, files.toFile());
		String url = "http://localhost:" + api.getAddress().getPort() + "/servermods/files?projectids=";
		try {
			assertTrue(check(url + "1").contains("WARNING: Stable Version: 1.5 is out! You are still running version: 1.3"));
			assertTrue(check(url + "2").contains("[GUISeller] Stable Version: 1.1 | Current Version: 1.3"));
			assertTrue(check(url + "3").contains("No new version available"));
		} finally {
			api.stop(0);
		}
		// With the API stopped the request fails; the spelling of the expected message must match
		// the plug-in's text exactly.
		assertTrue(check(url + "1").contains("Could not check latest verison."));
	}
	
	/** Starts the plug-in with updateUrl set, and returns its log once the check has ended. */
	private String check(String updateUrl) throws Exception {
		// Each project id needs a fresh plug-in start, so any earlier session is closed first.
		stop();
		// Replacement pairs switch the check on and put the given URL in place of the default one.
		start(true, config("updateCheck: false", "updateCheck: true", "http://localhost:8765/servermods/files?projectids=81608", updateUrl));
		return session.await(".*(Version|version|verison).*");
	}
}
