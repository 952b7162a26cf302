/*
 * Downloads a URL into a growing byte array on its own thread while readers move a separate cursor
 * that waits for bytes to arrive. The constructor reads the first six bytes directly: a two-letter
 * type and a little-endian total size. Only for "CA" or "GA" with a size of at least six is a
 * larger buffer made and the download continued by run; otherwise only those six bytes exist.
 */
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Arrays;

class GanymeFile extends Thread {
    InputStream is;

    volatile int cur;	// memに書いてからcurを進める(読み込み側はcurを見てからmemを読む)
    int max, pos;
    volatile byte mem[];

    GanymeFile(URL url) throws IOException {
	
	pos = 0;
	cur = 0;
	max = 0;

	    is =  new BufferedInputStream(url.openStream());

	    byte info[] = new byte[6];
	    mem = info;
	    is.read(info);
	    max = 6;
	    cur = 6;

	    String ft = new String( readBytes(2) );

	    if (ft.equals("CA") || ft.equals("GA")) {
		max = readInt();
		if (max >= cur) {
		    // Capacity starts at no more than 65536 and doubles in run up to max: max 200000 grows
		    // through 65536, 131072 and 200000.
		    mem = new byte[Math.min(max, 65536)];

		    for (cur=0; cur<6; cur++) {
			mem[cur] = info[cur];
		    }
		} else {
		    max = cur;
		}
	    }
    }
    
    public void run() {
	try (InputStream in = is) {
	    while (cur < max) {
		int b = in.read();
		if (b == -1) break;
		if (cur == mem.length) {
		    mem = Arrays.copyOf(mem, (int)Math.min(max, 2L * mem.length));
		}
		mem[cur] = (byte)b;
		cur++;
	    }
	} catch (IOException e) {
	}
    }

    public void seek(int p) {
	if (p <= max && p >= 0) {
	    pos = p;
	}
    }

    public byte[] readBytes(int n) {
	byte buff[] = new byte[n];
	for (int i=0; i<n; i++) {
	    buff[i] = readByte();
	}
	return buff;
    }

    public int readInt() {
	int m = 0;
	for (int i=0; i<4; i++) {
	    m |= ((readByte() & 0xff) << (8*i)); 
	}
	return(m);
    }

    public short readShort() {
	short m = 0;
	for (int i=0; i<2; i++) {
	    m |= ((readByte() & 0xff) << (8*i)); 
	}
	return(m);
    }

    public byte readByte() {
        while (pos >= cur) {
	    // Bytes written before the thread ended are still returned; EOF follows only once the
	    // cursor passes them.
	    if (!isAlive() && pos >= cur) throw new UncheckedIOException(new EOFException());
	    try {
		sleep(1 /*ms*/);
	    } catch (InterruptedException e) {
	    }
	}
	return(mem[pos++]);
    }

    public void skipString() {
	int b = 0;
	do {
	    b = readByte();
	} while (b != 0);
    }

    public int tell() {
	return(pos);
    }
}
