/*
 * Builds little-endian animation files for tests, byte by byte. b appends bytes, s appends each
 * value as two bytes through b, i appends four bytes through s, and frame chains these into one
 * frame record. write then saves everything appended so far.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// テスト用のGA/CAファイル: リトルエンディアンのバイト列
class AnimBytes {
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	AnimBytes b(int... v) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so -1 or 0x1FF both append 0xFF.
		for (int x : v) out.write(x);
		return this;
	}

	AnimBytes s(int... v) {
		for (int x : v) b(x, x >> 8);
		return this;
	}

	AnimBytes i(int... v) {
		for (int x : v) s(x, x >> 16);
		return this;
	}

	// フレーム情報: 時間, ループ, 輝度, 表示位置, 書き換え矩形, Bの長さ, Pの長さ
	AnimBytes frame(int dw, int lp, int lml, int ax, int ay, int dx, int dy, int dh, int dv, int pixelOffset, int nextOffset) {
		// One record is always 25 bytes: 4 from s(dw, lp), 1 from lml, 12 from the six shorts and
		// 8 from the two ints.
		return s(dw, lp).b(lml).s(ax, ay, dx, dy, dh, dv).i(pixelOffset, nextOffset);
	}

	File write(File dir, String name) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			out.writeTo(o);
		}
		return f;
	}
}
