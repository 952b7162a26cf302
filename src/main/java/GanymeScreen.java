/*
 * Keeps an 8-bit indexed pixel buffer in which each byte holds two 4-bit frames, one per nibble,
 * and shows it through an animated MemoryImageSource. drawFlag picks which nibble is drawn into;
 * the other nibble is read as the previous frame. setGrade fills a color ramp toward the white
 * color, and setLumino saves the current colors before deriving new ones from that ramp. update
 * then builds a 256-entry palette that blends the current color of one nibble with the previous
 * color of the other. setSize must run before any dot or loop call, since it allocates the
 * buffers.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

class GanymeScreen {
	//アニメーション表示用メモリーイメージ
	MemoryImageSource memImage;
	//キャンバスの幅
	int width;
	//キャンバスの高さ
	int height;
	//白色の赤色
	int hiR;
	//白色の緑色
	int hiG;
	//白色の青色
	int hiB;
	//ドットデータ
	byte[] data;
	//ループ
	byte[] loop;
	//描画フラグ
	boolean drawFlag;
	//各階調の赤色(0,255)
	int baseR[];
	//各階調の緑色(0,255)
	int baseG[];
	//各階調の青色(0,255)
	int baseB[];
	//現在の各階調の赤色(0,255)
	int curR[];
	//現在の各階調の緑色(0,255)
	int curG[];
	//現在の各階調の青色(0,255)
	int curB[];
	//以前の各階調の赤色(0,255)
	int preR[];
	//以前の各階調の緑色(0,255)
	int preG[];
	//以前の各階調の青色(0,255)
	int preB[];
	//出力パレットの赤色(0,255)
	byte outR[];
	//出力パレットの緑色(0,255)
	byte outG[];
	//出力パレットの青色(0,255)
	byte outB[];
	//輝度(0:黒,50:標準,100:白)
	int lumino;

	//キャンバスの幅を設定します。
	public void setWidth(int wd) {
		width = wd;
	}

	//キャンバスの高さを設定します。
	public void setHeight(int hg) {
		height = hg;
	}

	//キャンバスの幅を知らせます。
	public int getWidth() {
		return width;
	}

	//キャンバスの高さを知らせます。
	public int getHeight() {
		return height;
	}

	//ループをセーブします
	public void saveLoop() {
		// Both copies cover the whole buffer and need setSize to have run first.
		System.arraycopy(data, 0, loop, 0, data.length);
	}

	//ループをロードします	
	public void loadLoop() {
		System.arraycopy(loop, 0, data, 0, loop.length);
	}

	public void setDrawFlag(boolean b) {
		drawFlag = b;
	}

	//コンストラクタ
	GanymeScreen(int wr, int wg, int wb) {
		//白色を設定します
		hiR = wr;
		hiG = wg;
		hiB = wb;

		//各階調の赤色(0,255)
		baseR = new int[16];
		//各階調の緑色(0,255)
		baseG = new int[16];
		//各階調の青色(0,255)
		baseB = new int[16];
		//現在の各階調の赤色(0,255)
		curR = new int[16];
		//現在の各階調の緑色(0,255)
		curG = new int[16];
		//現在の各階調の青色(0,255)
		curB = new int[16];
		//以前の各階調の赤色(0,255)
		preR = new int[16];
		//以前の各階調の緑色(0,255)
		preG = new int[16];
		//以前の各階調の青色(0,255)
		preB = new int[16];
		//出力パレットの赤色(0,255)
		outR = new byte[256];
		//出力パレットの緑色(0,255)
		outG = new byte[256];
		//出力パレットの青色(0,255)
		outB = new byte[256];
	}//終コンストラクタ

	//キャンバスのサイズを設定します。
	public void setSize(int wd, int hg) {
		width = wd;
		height = hg;

		//ドットデータ
		data = new byte[width * height];

		//ループ
		loop = new byte[width * height];

		//アニメーション表示用メモリイメージを作成します。
		int i;
		// The palette starts all black, so nothing shows until update builds real colors.
		for (i = 0; i < 256; ++i) {
			outR[i] = outG[i] = outB[i] = 0;
		}
		IndexColorModel icm = new IndexColorModel(8, 256, outR, outG, outB);
		memImage = new MemoryImageSource(wd, hg, icm, data, 0, wd);
		memImage.setAnimated(true);
	}

	//階調を設定します。
	public void setGrade(int count) {
		// Clamps to 2..16 levels; with count 5 and hiR 255, level i gets 255*i/4, giving 0, 63,
		// 127, 191, 255. Entries above the last level keep their old values.
		if (count > 16) count = 16;
		if (count < 2) count = 2;

		//各階調のRGBを設定します。
		int i;
		--count;
		for (i = 0; i <= count; ++i) {
			setBaseRGB(i, hiR * i / count, hiG * i / count, hiB * i / count);
		}
	}

	//指定された領域をコピーします。
	public void copyPrev(int x, int y, int wd, int hg) {
		// A zero size returns early; negative sizes just leave the loops empty.
		if (wd == 0 || hg == 0) return;

		int endx = x + wd;
		int endy = y + hg;
		for (int cy = y; cy < endy; cy++) {
			for (int cx = x; cx < endx; cx++) {
				setDot(cx, cy, getPrev(cx, cy));
			}
		}
	}

	public void setDot(int x, int y, int dot) {
		// Row-major index; x and y must lie inside the canvas.
		int point = width * y + x;
		byte value = data[point];
		if (drawFlag) {
			// With drawFlag set, the new dot goes into the high nibble and the low nibble, the
			// previous frame, is kept; otherwise the roles swap.
			value &= 15;
			value |= dot << 4;
		} else {
			value &= 240;
			value |= dot;
		}
		data[point] = value;
	}

	public int getPrev(int x, int y) {
		int point = width * y + x;
		byte value = data[point];
		if (drawFlag) {
			value &= 15;
		} else {
			// Shifting a signed byte copies its sign bit, so the mask is needed to get 0..15.
			value = (byte) ((value >> 4) & 15);
		}
		return value;
	}

	public int getDot(int x, int y) {
		int point = width * y + x;
		byte value = data[point];
		if (drawFlag) {
			value = (byte) ((value >> 4) & 15);
		} else {
			value &= 15;
		}
		return value;
	}

	//指定された位置から4ドット分の以前のデータを取得します。
	public GanymeDots prevDots(int cx, int cy) {
		GanymeDots dots = new GanymeDots();
		int i;
		for (i = 0; i < 4; ++i) {
			dots.set(i, getPrev(cx + i, cy));
		}
		return dots;
	}

	//指定された位置から4ドット分のデータを取得します。
	public GanymeDots getDots(int cx, int cy) {
		GanymeDots dots = new GanymeDots();
		int i;
		for (i = 0; i < 4; ++i) {
			dots.set(i, getDot(cx + i, cy));
		}
		return dots;
	}

	//指定された位置から4ドット分のデータを設定します。
	public void setDots(GanymeDots dots, int cx, int cy) {
		int i;
		for (i = 0; i < 4; ++i) {
			setDot(cx + i, cy, dots.get(i));
		}
	}

	//輝度を設定します。
	public void setLumino(int lumi) {
		lumino = lumi;
		// lumi now runs from -50 to 50, and 0 reproduces the base colors exactly.
		lumi -= 50;

		//以前の色をコピーします。
		copyPrevRGB();
		int num;
		if (lumi == 0) {
			num = 16;
			while (num-- > 0) {
				setCurRGB(num, baseR[num], baseG[num], baseB[num]);
			}
			return;
		}

		int rr, rv, gr, gv, br, bv;
		// Above 50 fades toward white: lumino 75 gives hiR/2 plus half of each base value. A zero
		// white component has all its base values zero, so its divisor is kept at one.
		if (lumi > 0) {
			rr = hiR * lumi / 50;
			rv = hiR - rr;
			gr = hiG * lumi / 50;
			gv = hiG - gr;
			br = hiB * lumi / 50;
			bv = hiB - br;
			num = 16;
			while (num-- > 0) {
				setCurRGB(num, rr + rv * baseR[num] / Math.max(hiR, 1), gr + gv * baseG[num] / Math.max(hiG, 1), br + bv * baseB[num] / Math.max(hiB, 1));
			}
			return;
		}

		// Below 50 the base colors are scaled toward black, so lumino 25 halves each one.
		num = 16;
		while (num-- > 0) {
			setCurRGB(num, baseR[num] * (50 + lumi) / 50, baseG[num] * (50 + lumi) / 50, baseB[num] * (50 + lumi) / 50);
		}
	}

	//ベースの色を設定します。
	public void setBaseRGB(int num, int r, int g, int b) {
		baseR[num] = r;
		baseG[num] = g;
		baseB[num] = b;
	}

	//現在の色を設定します。
	public void setCurRGB(int num, int r, int g, int b) {
		curR[num] = r;
		curG[num] = g;
		curB[num] = b;
	}

	//以前の色をコピーします。
	void copyPrevRGB() {
		System.arraycopy(curR, 0, preR, 0, 16);
		System.arraycopy(curG, 0, preG, 0, 16);
		System.arraycopy(curB, 0, preB, 0, 16);
	}

	//色を更新します。
	void update(int s1, int s2) {
		int cur, pre;
		// Every pair of current and previous level gets a palette entry, so each byte value in
		// data maps to a color.
		for (cur = 0; cur < 16; ++cur) {
			for (pre = 0; pre < 16; ++pre) {
				setOutRGB(s1, s2, cur, pre);
			}
		}

		//画面を更新します。
		IndexColorModel icm = new IndexColorModel(8, 256, outR, outG, outB);
		memImage.newPixels(data, icm, 0, width);
	}

	//色を更新します。
	void update() {
		// Weights 0 and 1 show only the current colors.
		update(0, 1);
	}

	//出力色を設定します。
	void setOutRGB(int s1, int s2, int cur, int pre) {
		// s1 weights the previous color and s2 the current one, and their sum must not be zero;
		// with s1 1, s2 3, curR 200 and preR 100, r is (600+100)/4 = 175.
		int sum = s1 + s2;
		int r = (curR[cur] * s2 + preR[pre] * s1) / sum;
		int g = (curG[cur] * s2 + preG[pre] * s1) / sum;
		int b = (curB[cur] * s2 + preB[pre] * s1) / sum;
		int num;
		if (drawFlag) {
			// The index follows the nibble layout of setDot: with drawFlag set, the current level
			// is the high nibble.
			num = cur * 16 + pre;
		} else {
			num = pre * 16 + cur;
		}
		// Values up to 255 fit here, since IndexColorModel reads palette bytes as unsigned.
		outR[num] = (byte) r;
		outG[num] = (byte) g;
		outB[num] = (byte) b;
	}

	//イメージを作成します。
	Image createImage(Component c) {
		return c.createImage(memImage);
	}

}
