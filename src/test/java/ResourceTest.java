import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Issue 5: the packs written by tools/make_resources.py read back through the game's own reader. */
public class ResourceTest {
	@After
	public void tearDown() {
		GameHost.stop();
	}

	private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameHost.gameClass("GameCanvas").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	private static byte[] entry(String pack, int index) throws Exception {
		call("openResource", new Class<?>[] {String.class}, pack);
		return (byte[]) call("readResource", new Class<?>[] {int.class}, index);
	}

	private static List<String> source(String file) throws Exception {
		return Files.readAllLines(Paths.get("tools/res", file), StandardCharsets.UTF_8);
	}

	@Test
	public void packsReadBackThroughTheGameReader() throws Exception {
		GameHost.start();
		// the boot loader read /1, /2, /20, /22, /23 and /24; the reader is idle on the sound question
		assertTrue("sound question (23)", GameHost.waitScreen(23, 20000));

		// texts: row 12 is not loaded yet; parse it from /20 and compare with its source lines
		call("parseTexts", new Class<?>[] {int.class, byte[].class}, 12, entry("/20", 12));
		String[][] texts = (String[][]) GameHost.read("stringTable");
		List<String> lines = source("texts/12.txt");
		assertEquals(lines.size(), texts[12].length);
		for (int i = 0; i < lines.size(); i++)
			assertEquals(lines.get(i).toUpperCase().trim(), texts[12][i]);
		assertEquals(source("texts/0.txt").get(1).toUpperCase(), texts[0][1]);

		// level 0 (/3): map size, collision cells, the player record (type 0, id 1)
		List<String> map = new ArrayList<String>();
		for (String s : source("levels/3.txt")) {
			if (s.equals("script")) break;
			if (!s.startsWith(";") && !s.isEmpty()) map.add(s);
		}
		int w = map.get(0).length(), h = map.size();
		assertArrayEquals(new byte[] {(byte) w, 0, (byte) h, 0}, entry("/3", 9));
		byte[] cells = entry("/3", 2);
		assertEquals(w * h, cells.length);
		assertEquals(24, cells[w * (h - 1)]);
		byte[] records = entry("/3", 0);
		assertEquals(0, records[1] | records[2]);
		assertEquals(1, records[3]);
		assertTrue("script list", entry("/3", 1).length >= 1);

		// sine table: 256 little-endian ints, a quarter turn is 256
		byte[] sine = entry("/22", 0);
		assertEquals(1024, sine.length);
		assertEquals(256, sine[64 * 4] & 255 | (sine[64 * 4 + 1] & 255) << 8);
		call("closeStream", new Class<?>[0]);

		// every music entry became a Player
		Object[] players = (Object[]) GameHost.read("players");
		assertEquals(17, players.length);
		for (Object p : players)
			assertNotNull(p);
	}
}
