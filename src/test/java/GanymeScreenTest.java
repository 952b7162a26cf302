/*
 * Checks GanymeScreen's colour table. palette sets a brightness, rebuilds the table with update
 * and prints the first four entries as unsigned RGB. The tests compare these with the hilight
 * colour scaled by brightness, and with the tween table, which is indexed by two 4-bit grades.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GanymeScreenTest {
	// 現在のフレームの各階調の色
	static String palette(GanymeScreen s, int lumino) {
		s.setLumino(lumino);
		s.update();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.append(s.outR[i] & 0xff).append(',').append(s.outG[i] & 0xff).append(',').append(s.outB[i] & 0xff).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void brightnessFadesToBlackOrToTheHilightColour() {
		GanymeScreen s = new GanymeScreen(255, 255, 0);	// #FFFF00: 青が0
		s.setSize(1, 1);
		s.setGrade(4);
		assertEquals("0,0,0 85,85,0 170,170,0 255,255,0 ", palette(s, 50));
		// At 25, every value from the brightness-50 row halves (85 to 42); at 75, grade 0 rises
		// halfway toward 255 (127).
		assertEquals("0,0,0 42,42,0 85,85,0 127,127,0 ", palette(s, 25));
		assertEquals("0,0,0 0,0,0 0,0,0 0,0,0 ", palette(s, 0));
		assertEquals("127,127,0 169,169,0 212,212,0 255,255,0 ", palette(s, 75));
		assertEquals("255,255,0 255,255,0 255,255,0 255,255,0 ", palette(s, 100));
	}

	@Test
	public void tweenWeightsPreviousAndCurrentPalette() {
		GanymeScreen s = new GanymeScreen(255, 255, 255);
		s.setSize(1, 1);
		s.setGrade(4);
		s.setLumino(0);
		s.setLumino(50);		// 前: 黒, 今: 標準
		s.setDrawFlag(true);		// 上位ニブルが今のフレーム
		s.update(1, 3);
		// update(1, 3) weights the previous frame against the current one as 1 to 3, so the
		// current white counts for 255 * 3 / 4 = 191.
		assertEquals(255 * 3 / 4, s.outR[3 * 16 + 0] & 0xff);
		assertEquals(0, s.outR[0 * 16 + 3] & 0xff);
		s.setDrawFlag(false);		// 下位ニブルが今のフレーム
		s.update(3, 1);
		// With the flag cleared, the nibbles swap roles and the weights are reversed: the current
		// white counts for only 255 / 4 = 63.
		assertEquals(255 / 4, s.outR[0 * 16 + 3] & 0xff);
		assertEquals(0, s.outR[3 * 16 + 0] & 0xff);
	}
}
