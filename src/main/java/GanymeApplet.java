/*
 * Plays an animation downloaded from the file named by the file_name parameter. init starts the
 * file's background download and builds the screen and a loader bound to that file. start launches
 * the playback thread, which idles until a mouse click and then asks the loader for one frame per
 * pass, pacing itself by the value returned. A negative return makes the thread redraw several
 * times at positions stepped between the previous and current frame locations. paint composes each
 * view off-screen: the drawSize region of the screen image at drawLoc, centered, with black
 * borders.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

// アプレット本体

public class GanymeApplet extends Applet implements Runnable {
    /**
     * Playback runs only while this field holds the running thread; stop and destroy end it by
     * replacing the field, not by the interrupt alone.
     */
    volatile Thread	thread;
    Image		image;
    GanymeLoader	loader;
    GanymeScreen	screen;
    GanymeFile		file;

    /*描画*/
    Point		drawLoc = new Point();
    Dimension		drawSize = new Dimension();

    Point		destX1, destX2, destY1, destY2;
    Point		srcX1, srcY1, srcX2, srcY2;

    int			time;

    /* for double buffer */
    Image 		off_img;	

    boolean		playing_flag;

    public void init() {
	try {
	    URL url = new URL(getDocumentBase(), getParameter("file_name"));
	    file = new GanymeFile(url);
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	// Must start before setFile below: reads past the bytes already held throw unless the download
	// thread is alive.
	file.start();

	int r=255, g=255, b=255;
	// Expects "#RRGGBB": "#FF8000" gives 255, 128, 0. A value without '#' keeps white, and any
	// failure, such as a missing parameter or a short string, resets to white.
	try {
	    String rgb = getParameter("hilight_rgb");
	    if (rgb.charAt(0) == '#') {
		System.out.println(rgb);
		r = Integer.parseInt(rgb.substring(1,3), 16);
		g = Integer.parseInt(rgb.substring(3,5), 16);
		b = Integer.parseInt(rgb.substring(5,7), 16);
	    }
	} catch (Exception e) {
	    r = 255;
	    g = 255;
	    b = 255;
	}

	screen = new GanymeScreen(r, g, b);
	loader = new GanymeLoader(screen);
	loader.setFile(file);

	drawSize.setSize(screen.getWidth(), screen.getHeight());

	image = screen.createImage(this);

	off_img = createImage(getSize().width, getSize().height);

	playing_flag = false;
    }

    public void start() {
	thread = new Thread(this);
	thread.start();

	playing_flag = false;
    }

    public void stop() {
	if (thread != null) {
	    thread.interrupt();
	    thread = null;
	}
    }

    public void run() {
	long cur = 0, sleep = 0;

	while (thread == Thread.currentThread()) {
	    // 割り込まれても止められるまで再生を続ける
	    try {
		while (thread == Thread.currentThread()) {
		    if (playing_flag == false) {
			Thread.sleep(1 /*ms*/);
			continue;
		    }

		    /* 次フレームの読み込み */
		    int ret = loader.update();
		    // sleep holds the time budget left from the previous frame; deducting the time since
		    // then, loader.update included, leaves the wait still owed. With 100 ms owed and 30 ms
		    // spent, it sleeps 70 ms.
		    sleep -= System.currentTimeMillis() - cur;
		    if (sleep > 0) {
			Thread.sleep(sleep);
		    }
		    /*時間*/
		    cur = System.currentTimeMillis();

		    if (ret > 0) {
			/* Normal Frame */
			drawLoc = loader.getCurLoc();
			drawSize = loader.getFrameSize();

			screen.update();
			sleep = loader.getTimePerFrame() * ret;
		    }
		    else if (ret < 0) {		
			/*突飛補間*/
			int n = Math.abs(ret);
			drawSize = loader.getFrameSize();

			// Each step blends current location p0 and previous p1 with weights i1 and i over n0.
			// For n=3 and n0=4, the steps draw at (p0+3p1)/4, (2p0+2p1)/4 and (3p0+p1)/4, moving
			// toward the current location.
			int n0 = n + 1;
			Point p0 = loader.getCurLoc();
			Point p1 = loader.getPreLoc();
			int  time = loader.getTimePerFrame();
			for (int i=n; i>0; i--) {
			    int i1 = n0 - i;
			    drawLoc.x = (i1*p0.x + i*p1.x) / n0;
			    drawLoc.y = (i1*p0.y + i*p1.y) / n0;
			    screen.update(i, i1);

			    if (i > 1) {
				sleep = time - (System.currentTimeMillis() - cur);
				if (sleep > 0) {
				    Thread.sleep(sleep);
				}
			    }
			    cur = System.currentTimeMillis();
			}
			sleep = time; // 余裕分だけ次に繰り越し
		    }
		}
	    } catch (InterruptedException e) {
	    }
	}
    }

    public void destroy() {
	if (thread != null) {
	    thread = null;
	}
    }

    // Double buffer 対応
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	
	Graphics off_g = off_img.getGraphics();
	Dimension window = getSize();


	/* 映写幕をWindow中央に大きさ分だけ表示し，
	 * 他の部分をPaintする */
	Dimension draw      = drawSize;
	Point offset;
	offset = new Point((window.width - draw.width) / 2, 
			   (window.height - draw.height) / 2);

	off_g.setColor(Color.black);

	off_g.fillRect(0, 0, window.width, 
		   offset.y);
	off_g.fillRect(0, offset.y + draw.height, 
		   window.width, window.height - offset.y - draw.height);

	off_g.fillRect(0, offset.y, 
		   offset.x, draw.height);
	off_g.fillRect(offset.x + draw.width, offset.y,
		   window.width  - offset.x  - draw.width, draw.height);

	/*映写幕*/
	off_g.drawImage(image,
		   offset.x, offset.y, 
		   offset.x + draw.width, offset.y + draw.height, //描画領域(ここ)
		   drawLoc.x, drawLoc.y, 
		   drawLoc.x + draw.width, drawLoc.y + draw.height, //描画領域(image)
		   this);

	if (playing_flag == false) {
	    /* Click to Startの文字 */
	    String message = "Click to start.";
	    FontMetrics fm = off_g.getFontMetrics();
	    int labelWidth  = (window.width - fm.stringWidth(message)) / 2;
	    int labelHeight = (window.height - fm.getHeight()) / 2;

	    off_g.setColor(Color.green);
	    off_g.drawString(message, labelWidth, labelHeight);
	}
	off_g.dispose();

	g.drawImage(off_img, 0, 0, this);
    }

    /**
     * Any press starts playback, and playing_flag is reset only in start. Returning true marks the
     * event handled.
     */
    public  boolean mouseDown(Event Evt, int x, int y) {
	if (playing_flag == false) {
	    playing_flag = true;
	}
	return(true);
    }

}
