import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Test;

public class MenuTest {
	@After
	public void tearDown() { GameHost.stop(); }

	static void st(String tag) {
		System.out.println("### " + tag + " screen=" + GameHost.read("screenState") + " prev=" + GameHost.read("previousScreen")
			+ " menuId=" + GameHost.read("menuId") + " sel=" + GameHost.read("selectedIndex") + " confirming=" + GameHost.read("confirming")
			+ " paused=" + GameHost.read("paused") + " snd=" + GameHost.read("soundEnabled") + " lvl=" + GameHost.read("currentLevelIndex"));
	}

	static void toPlay() {
		BootTest.toMainMenu();
		GameHost.sleep(300);
		GameHost.press(GameHost.FIRE);
		assertTrue(GameHost.waitScreen(20, 3000));
		GameHost.sleep(1500);
		GameHost.press(GameHost.SOFT_LEFT);
		assertTrue(GameHost.waitScreen(19, 3000));
		GameHost.sleep(1500);
		GameHost.press(GameHost.FIRE);
		assertTrue(GameHost.waitScreen(9, 3000));
		GameHost.waitUntil(() -> GameHost.readBoolean("loadDone") && GameHost.readInt("frameCount") > 80, 15000);
		GameHost.press(GameHost.FIRE);
		assertTrue(GameHost.waitScreen(8, 3000));
		GameHost.sleep(500);
	}

	@Test
	public void explore() throws Exception {
		toPlay();
		st("play");
		GameHost.press(GameHost.SOFT_LEFT);
		st("pause");
		// sound
		GameHost.press(GameHost.DOWN); GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		st("sound toggled");
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		st("help");
		GameHost.press(GameHost.SOFT_RIGHT);
		st("help back");
				GameHost.press(GameHost.FIRE);
		st("resume");
		// hide/show
		Object display = GameHost.read("AppContext.display");
		Object canvas = GameHost.read("AppContext.canvas");
		Class<?> dc = Class.forName("javax.microedition.lcdui.Display");
		Class<?> dd = Class.forName("javax.microedition.lcdui.Displayable");
		Object form = Class.forName("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("call");
		dc.getMethod("setCurrent", dd).invoke(display, form);
		GameHost.sleep(500);
		st("hidden");
		dc.getMethod("setCurrent", dd).invoke(display, canvas);
		GameHost.sleep(500);
		st("shown");
		// main menu item (index 4)
		GameHost.press(GameHost.DOWN); GameHost.press(GameHost.DOWN); GameHost.press(GameHost.DOWN); GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		st("main menu confirm?");
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.sleep(500);
		st("main menu");
	}
}
