/*
 * Tests drive the PlayerTrace plug-in end to end. Each test feeds console lines to Server.run,
 * which loads the plug-in, fires join events and passes on commands; the test then compares
 * everything printed, with colour codes stripped, to the expected text. Data lives in a database
 * file under plugins/PlayerTrace in the working directory. emptyPluginFolder clears it before each
 * test, and tests that call run more than once depend on what the earlier run saved. The
 * delete-database test feeds its server through a pipe on its own thread, so it can check the disk
 * while that server is still running.
 */
package com.dralevik.playertrace;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test types console lines into the stand-in server, which loads the plug-in from plugin.yml. */
class playerTraceTest {
	/**
	 * Resolved against user.dir because Server.run runs the plug-in in the current directory,
	 * where it keeps its folder.
	 */
	static final Path DIR = Paths.get(System.getProperty("user.dir"), "plugins", "PlayerTrace");
	static final Path DB = DIR.resolve("PlayerIPDatabase.dat");
	static final String MOD = "join M 9.9.9.9 playertrace.mod";
	static final String ADMIN = "join M 9.9.9.9 playertrace.mod playertrace.admin";
	static final String PT_USAGE = "/pt <print [user] | findipmatch [ip] | findaltmatch [user] | help>";
	static final String PTADMIN_USAGE = "/ptadmin <insert [user] [ip] | deleteplayer [user] | printtofile | deletedatabase | help>";
	static final String REFUSED = "Bukkit sad. bukkit want you to access command, but bukkit cannot let you. bukkit will leak tears :'/( Consult your admin if you think you should have access.";

	@BeforeEach
	void emptyPluginFolder() throws Exception {
		// The files go before the folder, since Files.deleteIfExists throws
		// DirectoryNotEmptyException on a folder that still has entries.
		Files.deleteIfExists(DB);
		Files.deleteIfExists(DIR.resolve("IPList.csv"));
		Files.deleteIfExists(DIR);
	}

	/** Runs the server on the lines, then stop; returns what it printed, without colour codes. */
	static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input has no "stop" line, so the server ends at end of input, calling onDisable
		// before run returns.
		Server.run(new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
		return text(out);
	}

	static String text(ByteArrayOutputStream out){
		// The section sign plus one character is the colour code ChatColor prints; removing it
		// lets expected strings be plain text.
		return out.toString(UTF_8).replaceAll("\u00A7.", "");
	}

	@Test
	void joinRecordsEachAddressOnceInOrderAndPrintIgnoresCase() throws Exception {
		assertEquals("Steve> User: Steve\nSteve> IPs: 10.0.0.1\nSteve> 10.0.0.2\n",
				run("join Steve 10.0.0.2 playertrace.mod", "join Steve 10.0.0.1 playertrace.mod", "join Steve 10.0.0.2 playertrace.mod", "Steve /pt print STEVE"));
	}

	@Test
	void printOfUnknownNameShowsUsage() throws Exception {
		assertEquals("M> Username not valid\nM> " + PT_USAGE + "\n", run(MOD, "M /pt print nobody"));
	}

	@Test
	void findIpMatch() throws Exception {
		assertEquals("M> Matches: A; B\nM> No matches found.\nM> Invaild IP Address\nM> " + PT_USAGE + "\n",
				run("join A 1.2.3.4", "join B 1.2.3.4", MOD, "M /pt findipmatch 1.2.3.4", "M /pt findipmatch 5.6.7.8", "M /pt findipmatch 1.2.3.x"));
	}

	@Test
	void findAltMatchNamesEachOtherPlayerOnce() throws Exception {
		assertEquals("M> Matches: B; C\nM> No matches found.\nM> Username not valid\n",
				run("join A 1.1.1.1", "join A 2.2.2.2", "join B 1.1.1.1", "join B 2.2.2.2", "join C 2.2.2.2", "join D 3.3.3.3", MOD,
						"M /pt findaltmatch a", "M /pt findaltmatch D", "M /pt findaltmatch nobody"));
	}

	@Test
	void helpListsTheCommands() throws Exception {
		String help = "M> PlayerTrave Commands:\nM> /pt print [user] - Prints the information about specified user\n"
				+ "M> /pt findipmatch [ip] - Finds all users who have ever logged in with given IP\n"
				+ "M> /pt findaltmatch [user] - Finds all users who have ever logged in with the same IP as specified user\n";
		// "?" gives the same text as "help", so the expected output is the help block twice.
		assertEquals(help + help, run(MOD, "M /pt help", "M /pt ?"));
	}

	@Test
	void insertAddsValidAddressOnly() throws Exception {
		// The rejected 4.4.4.a is absent from the later print.
		assertEquals("M> Insertion successful\nM> Invaild IP Address\nM> User: Zed\nM> IPs: 4.4.4.4\n",
				run(ADMIN, "M /ptadmin insert Zed 4.4.4.4", "M /ptadmin insert Zed 4.4.4.a", "M /pt print zed"));
	}

	@Test
	void deletePlayer() throws Exception {
		assertEquals("M> User record successfully deleted\nM> Username not valid\nM> " + PT_USAGE + "\n",
				run("join A 1.2.3.4", ADMIN, "M /ptadmin deleteplayer a", "M /pt print A"));
	}

	@Test
	void printToFileOnFreshServer() throws Exception {
		assertEquals("M> List successfully printed to file\n",
				run("join A 1.2.3.4", "join B 5.6.7.8", "join B 1.2.3.4", ADMIN, "M /ptadmin printtofile"));
		assertEquals(List.of("A,1.2.3.4", "B,1.2.3.4,5.6.7.8", "M,9.9.9.9"), Files.readAllLines(DIR.resolve("IPList.csv")));
	}

	@Test
	void deleteDatabaseRemovesFileAndEntries() throws Exception {
		run("join A 1.2.3.4");
		PipedOutputStream typed = new PipedOutputStream();
		InputStream in = new PipedInputStream(typed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread server = new Thread(() -> {
			try{
				Server.run(in, new PrintStream(out, true, UTF_8));
			}
			catch(Exception e){
				throw new RuntimeException(e);
			}
		});
		server.start();
		typed.write((ADMIN + "\nM /ptadmin deletedatabase\n").getBytes(UTF_8));
		typed.flush();
		// Waits up to 500 times 10 ms for the confirmation, so the disk check does not run before
		// the command has.
		for(int i=0;i<500&&!text(out).contains("deleted");i++){
			Thread.sleep(10);
		}
		// Checked before the pipe closes, while the server is still running.
		assertFalse(Files.exists(DB));
		// No match after deletion shows the entries are gone from memory as well as from disk.
		typed.write("M /pt findipmatch 1.2.3.4\n".getBytes(UTF_8));
		typed.close();
		server.join();
		assertEquals("M> The complete player IP database has been deleted\nM> No matches found.\n", text(out));
		assertEquals("M> Username not valid\nM> " + PT_USAGE + "\n", run(MOD, "M /pt print A"));
	}

	@Test
	void adminHelpListsTheCommands() throws Exception {
		assertEquals("M> PlayerTrave Admin Tools:\nM> /ptadmin insert [user] [ip] - Inserts given IP address for specified user\n"
				+ "M> /ptadmin deleteplayer [user] - Deletes the information about specified user\n"
				+ "M> /ptadmin printtofile - Prints the database to a .csv file in the plugin's directory\n"
				+ "M> /ptadmin deletedatabase - Deletes the complete player database\n", run(ADMIN, "M /ptadmin help"));
	}

	@Test
	void entriesSurviveRestartAndUnknownClassStartsEmpty() throws Exception {
		run("join A 1.2.3.4");
		assertEquals("M> User: A\nM> IPs: 1.2.3.4\n", run(MOD, "M /pt print A"));
		// ISO_8859_1 maps each byte to one char and back, so only the renamed class name changes
		// and the file no longer names a loadable class.
		Files.write(DB, new String(Files.readAllBytes(DB), ISO_8859_1).replace("playerEntry", "playerEntrz").getBytes(ISO_8859_1));
		// A is lost with the unreadable file, while M comes from this run's own join.
		assertEquals("M> Username not valid\nM> " + PT_USAGE + "\nM> User: M\nM> IPs: 9.9.9.9\n", run(MOD, "M /pt print A", "M /pt print M"));
		// M is found in the next run, so the damaged file was replaced by one holding M.
		assertEquals("N> User: M\nN> IPs: 9.9.9.9\n", run("join N 8.8.8.8 playertrace.mod", "N /pt print M"));
	}

	@Test
	void guardsRefuseAndCountArguments() throws Exception {
		// P lacks both permissions and gets a refusal then usage for each label, and the console,
		// which has an empty prefix, is turned away.
		assertEquals("P> " + REFUSED + "\nP> " + PT_USAGE + "\nP> " + REFUSED + "\nP> " + PTADMIN_USAGE + "\n"
				+ "PlayerTrace is only able to be used in-game.\n"
				+ "M> Invaild number of arguments for playertrace\nM> " + PT_USAGE + "\n"
				+ "M> Invaild number of arguments\nM> " + PT_USAGE + "\n"
				+ "M> The command you entered is not a vaild PlayerTrace command\nM> " + PT_USAGE + "\n"
				+ "M> Invaild number of arguments for playertrace admin tools\nM> " + PTADMIN_USAGE + "\n"
				+ "M> Invaild number of arguments\nM> " + PTADMIN_USAGE + "\n"
				+ "M> The command you entered is not a vaild PlayerTrace admin tools command\nM> " + PTADMIN_USAGE + "\n",
				run("join P 1.1.1.1", "P /pt print P", "P /ptadmin help", "/pt help", ADMIN,
						"M /pt", "M /pt print", "M /pt bogus", "M /ptadmin", "M /ptadmin insert A", "M /ptadmin bogus"));
	}
}
