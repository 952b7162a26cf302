/*
 * Tests GanymeLoader against small GA and CA files built with AnimBytes. open writes the bytes to
 * a temporary file, starts a GanymeFile on it and hands it to a loader that draws into this test's
 * screen. dots reads that screen back as one hex digit per pixel, with rows joined by '/'. Each
 * update returns a frame's duration value and leaves that frame on the screen, so tests step with
 * update and compare the returned values with dots, timing, size and location.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GanymeLoaderTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	GanymeScreen screen = new GanymeScreen(255, 255, 255);

	// 2カット: 2ビット(4階調)の4x2と, 4ビット(16階調)で表示枠2x1を(1,1)に置くカット
	static AnimBytes twoCuts() {
		// The offsets 26 and 67 and the length 110 follow from the byte counts. The header bytes
		// plus the 10 + 8 table bytes reach 26. Each cut adds 11 header bytes, one 25-byte frame
		// and its pixel bytes: 5 in the first cut, 7 in the second.
		return new AnimBytes()
			.b('G', 'A').i(110).b(0).b(0)		// 全体の長さ, ノート, カット一覧
			.s(4, 2, 4, 2, 2).i(26, 67)		// フィルム, 映写幕, カット数, 各カットの位置
			.b(0).s(4, 2, 4, 2).b(10, 3)		// 字幕, カット, フレーム, 10fps, 4階調
			.frame(3, 0, 50, 0, 0, 0, 0, 4, 2, 1, 2)
			.b(0x01, 0x00).b(0x00).b(0xE4, 0x1B)	// A, B: 生データ, P: 0123 / 3210
			.b(0).s(4, 2, 2, 1).b(20, 15)		// 20fps, 16階調
			.frame(2, 0, 50, 1, 1, 0, 0, 4, 2, 1, 4)
			.b(0x01, 0x00).b(0x00).b(0x21, 0xF0, 0x54, 0x76);	// 120f / 4567
	}

	GanymeLoader open(AnimBytes bytes) throws Exception {
		File f = bytes.write(dir.getRoot(), "a");
		GanymeFile file = new GanymeFile(f.toURI().toURL());
		file.start();
		GanymeLoader loader = new GanymeLoader(screen);
		loader.setFile(file);
		return loader;
	}

	String dots() {
		StringBuilder sb = new StringBuilder();
		// The output is one hex digit per pixel, so a value of 15 prints as f.
		for (int y = 0; y < screen.getHeight(); y++) {
			if (y > 0) sb.append('/');
			for (int x = 0; x < screen.getWidth(); x++) sb.append(Integer.toHexString(screen.getDot(x, y)));
		}
		return sb.toString();
	}

	@Test
	public void gaPlaysCutsInOrderAndStartsOver() throws Exception {
		GanymeLoader loader = open(twoCuts());
		assertEquals(3, loader.update());
		assertEquals("0123/3210", dots());
		// 10 fps in the first cut header gives 100 ms per frame; 20 fps in the second cut gives
		// 50.
		assertEquals(100, loader.getTimePerFrame());
		assertEquals(new Dimension(4, 2), loader.getFrameSize());
		assertEquals(new Point(0, 0), loader.getCurLoc());

		assertEquals(2, loader.update());
		assertEquals("120f/4567", dots());
		assertEquals(50, loader.getTimePerFrame());
		assertEquals(new Dimension(2, 1), loader.getFrameSize());
		assertEquals(new Point(1, 1), loader.getCurLoc());

		// After the last cut, playback starts over from the first cut.
		assertEquals(3, loader.update());
		assertEquals("0123/3210", dots());
		assertEquals(new Dimension(4, 2), loader.getFrameSize());
	}

	@Test
	public void caHeaderIsTheCutHeader() throws Exception {
		// The length 75 is 6 bytes of magic and length, 11 for the cut header, two 25-byte frames,
		// and 5 + 3 pixel bytes.
		GanymeLoader loader = open(new AnimBytes()
			.b('C', 'A').i(75)
			.b(0).s(4, 2, 4, 2).b(10, 3)
			.frame(3, 0, 50, 0, 0, 0, 0, 4, 2, 1, 2)
			.b(0x01, 0x00).b(0x00).b(0xE4, 0x1B)
			.frame(1, 0, 50, 0, 0, 0, 1, 4, 1, 1, 1)	// 2行目だけ 1111
			.b(0x01).b(0x00).b(0x55));
		// The screen already takes the cut size once setFile returns, before any update.
		assertEquals(new Dimension(4, 2), new Dimension(screen.getWidth(), screen.getHeight()));
		assertEquals(3, loader.update());
		assertEquals("0123/3210", dots());
		assertEquals(1, loader.update());
		// The second frame's rectangle covers only row 1, so row 0 keeps the first frame's pixels.
		assertEquals("0123/1111", dots());
		assertEquals(3, loader.update());
		assertEquals("0123/3210", dots());
	}

	@Test
	public void groupsKeepRawOrCopyAndFlagsCarryToNextLine() throws Exception {
		GanymeLoader loader = open(new AnimBytes()
			.b('C', 'A').i(83)
			.b(0).s(8, 3, 8, 3).b(10, 3)
			.frame(1, 0, 50, 0, 0, 0, 0, 8, 3, 1, 6)
			.b(0x01, 0x00, 0x00).b(0x00)		// 3行とも生データ
			.b(0xE4, 0xFF, 0x55, 0xAA, 0x00, 0x39)
			.frame(1, 0, 50, 0, 0, 0, 0, 8, 3, 2, 1)
			.b(0x01, 0x01, 0x00)			// 3行目は2行目のフラグのまま
			.b(0x10, 0x4F)				// 生と左からコピー, 前のまま(15)と上からコピー
			.b(0x1B));
		loader.update();
		assertEquals("01233333/11112222/00001230", dots());
		loader.update();
		// The second frame carries a single pixel byte, yet every row changes, so the per-group
		// flags (raw, copy from the left or from above, keep) fill in the rest.
		assertEquals("32103210/11113210/00003210", dots());
	}

	@Test
	public void loopRepeatsItsCountAndTweenKeepsItsSign() throws Exception {
		GanymeLoader loader = open(new AnimBytes()
			.b('C', 'A').i(129)
			.b(0).s(4, 1, 4, 1).b(10, 3)
			.frame(-1, 0, 50, 0, 0, 0, 0, 4, 1, 1, 1).b(0x01).b(0x00).b(0x00)	// カット先頭の補間は無効
			.frame(2, 3, 50, 0, 0, 0, 0, 4, 1, 1, 1).b(0x01).b(0x00).b(0x55)	// ループ開始, 3回
			.frame(3, 1, 50, 0, 0, 0, 0, 4, 1, 1, 1).b(0x01).b(0x00).b(0xAA)	// ループ終わり
			.frame(-4, 0, 50, 0, 0, 0, 0, 4, 1, 1, 1).b(0x01).b(0x00).b(0xFF));	// 4段の補間
		StringBuilder played = new StringBuilder();
		for (int n = 0; n < 7; n++) {
			played.append(loader.update()).append(':').append(dots()).append(' ');
		}
		// The -1 at the start of the cut comes back as 1. The loop-start frame plays 3 times
		// before the loop-end frame. The -4 tween keeps its minus sign. The seventh update wraps
		// back to the first frame.
		assertEquals("1:0000 2:1111 2:1111 2:1111 3:2222 -4:3333 1:0000 ", played.toString());
	}

	@Test
	public void cutLargerThanScreenIsSkipped() throws Exception {
		GanymeLoader loader = open(new AnimBytes()
			.b('G', 'A').i(104).b(0).b(0)
			.s(16, 1, 4, 1, 2).i(26, 65)
			.b(0).s(16, 1, 4, 1).b(10, 3)		// 映写幕より大きいカット
			.frame(2, 0, 50, 0, 0, 0, 0, 16, 1, 1, 1).b(0x01).b(0x00).b(0x00)
			.b(0).s(4, 1, 4, 1).b(10, 3)
			.frame(1, 0, 50, 0, 0, 0, 0, 4, 1, 1, 1).b(0x01).b(0x00).b(0xE4));
		// The 16-wide cut does not fit the 4x1 screen: its update still returns 2, and the next
		// update shows the second cut.
		assertEquals(2, loader.update());
		assertEquals(1, loader.update());
		assertEquals("0123", dots());
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileFailsToOpen() throws Exception {
		// The constructor itself throws, before start is ever called.
		new GanymeFile(new File(dir.getRoot(), "none").toURI().toURL());
	}
}
