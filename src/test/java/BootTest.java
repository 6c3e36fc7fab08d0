/*
 * Starts the MIDlet in GameHost and walks it from boot to the main menu with the keys a player
 * would press; toMainMenu is also the entry point the other host tests use.
 */
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issues 3 and 6: the MIDlet boots to the main menu on a player's keys; "more games" opens and closes. */
public class BootTest {
	@After
	public void tearDown() {
		// Stops the host after every test, so the next start begins from a fresh boot.
		GameHost.stop();
	}

	static void toMainMenu() {
		GameHost.start();
		// boot loader (1) ends in the sound question (23)
		assertTrue("sound question (23), at " + GameHost.read("screenState"), GameHost.waitScreen(23, 20000));
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue("title (18), at " + GameHost.read("screenState"), GameHost.waitScreen(18, 5000));
		GameHost.sleep(300);
		GameHost.press(GameHost.FIRE);
		assertTrue("main menu (2), at " + GameHost.read("screenState"), GameHost.waitScreen(2, 5000));
	}

	@Test
	public void bootReachesMainMenu() {
		toMainMenu();
	}

	@Test
	public void moreGamesOpensPageAndBackReturns() {
		toMainMenu();
		GameHost.sleep(300);
		// At most 10 RIGHT presses, stopping as soon as item 4 is highlighted.
		for (int i = 0; i < 10 && selectedItem() != 4; i++)
			GameHost.press(GameHost.RIGHT);
		assertTrue("menu item 4 (more games) selected", selectedItem() == 4);
		GameHost.press(GameHost.FIRE);
		assertTrue("promotion page (7), at " + GameHost.read("screenState"), GameHost.waitScreen(7, 3000));
		GameHost.press(GameHost.SOFT_RIGHT);
		assertTrue("back to the main menu (2), at " + GameHost.read("screenState"), GameHost.waitScreen(2, 3000));
	}

	static int selectedItem() {
		// menuItems holds one row per menu; the current menu's row, indexed by selectedIndex,
		// gives the id of the highlighted item.
		byte[][] items = (byte[][]) GameHost.read("menuItems");
		return items[GameHost.readInt("menuId")][GameHost.readInt("selectedIndex")];
	}
}
