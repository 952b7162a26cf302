/*
 * Decodes the downloaded file into the screen, one frame per update call. setFile reads a "CA" or
 * "GA" header: film and screen sizes, the offsets where cuts begin and where frame data starts. It
 * also sizes the flag buffers from the screen width. update reads a cut header when the cursor
 * reaches the next cut offset, then a frame header, handles loop repeats, copies untouched strips
 * from the previous screen and decodes the changed rectangle in groups of four dots. Each frame
 * interleaves row masks, flag bytes at posB and pixel bytes at posP, and seek and tell switch
 * between them.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class GanymeLoader {
    /**
     * Indexed by a 4-bit flag from 1 to 14, each entry is the offset of the group to copy from;
     * flag 1 takes the group four dots to the left.
     */
    static Point searchPoint[];

    GanymeFile	file;
    GanymeScreen	screen;

    int		beginPos;
    int		endPos;
    int		cutPos[];
    int		cutNum;
    int		cutCnt;
    int		frameCnt;

    //各Rectarngle情報
    Rectangle	curRect;	//直前のFCで書き出した長方形
    Rectangle	preRect;	//そのひとつ前のFCで書き出した長方形
    Rectangle	loopRect;	//ループ開始時点でのRect
    int		cutWidth;
    int		cutHeight;

    Dimension	filmSize;
    Dimension	cutSize;
    Dimension	frameSize;	 

    Point		curLoc;
    Point		preLoc;
    Point		loopLoc;
    
    
    /*映写幕(screen)からのアクセス*/
    Dimension getFilmSize() {  return(new Dimension(filmSize));  }
    Dimension getCutSize()  {  return(new Dimension(cutSize));   }
    Dimension getFrameSize(){  return(new Dimension(frameSize)); }
    Point getCurLoc()       {  return(new Point(curLoc));        }
    Point getPreLoc()       {  return(new Point(preLoc));        }

    int fps;
    int grade;

    int loopCnt;
    int loopFrame;
    int loopPos;

    int		lenA, lenB;
    byte	flagA[], flagB[];
    int		posA, posB, posP;
    int		cntB;
    
    int getTimePerFrame() {
	return(1000/fps);
    }
    
    static {
	searchPoint = new Point[16];
	int tbl[][] = { 
	    {0,0},     
	    {-4,0},    {-8,0},    {-16,0},  
	    {0,-1},    {-4,-1},   
	    {0,-2},    {-4,-2},   {-8,-2},
	    {0,-4},    {-4,-4},   {-8,-4}, 
	    {0,-8},    {-4,-8},   {-8,-8}, {0,0}
	};
	for (int i=0; i<16; i++) {
	    searchPoint[i] = new Point(tbl[i][0], tbl[i][1]);
	}
    }

    GanymeLoader(GanymeScreen screen) {
	this.screen = screen;
	
	filmSize  = new Dimension();
	cutSize   = new Dimension();
	frameSize = new Dimension();
	curRect   = new Rectangle();
	preRect   = new Rectangle();
	loopRect   = new Rectangle();
	curLoc    = new Point();
	preLoc    = new Point();
	loopLoc    = new Point();
    }

    public void setFile(GanymeFile f) {
	file = f;

	file.seek(0);
	String ft = new String(file.readBytes(2));
    
	if (ft.equals("CA")) {
	    int shtXs,shtYs, lrgXs,lrgYs;
      
		endPos = file.readInt();      // Binary Data Size
		file.skipString();         // Cut List
		shtXs = file.readShort();     // screen sml Xs 
		shtYs = file.readShort();     // screen sml Ys 
		screen.setSize(shtXs, shtYs);
		lrgXs = file.readShort();     // screen big Xs 
		lrgYs = file.readShort();     // screen big Ys 
		filmSize.width   = lrgXs;
		filmSize.height  = lrgYs;
		// A CA file has a single cut whose header starts right after the type and size fields.
		cutPos = new int[1];
		cutPos[0] = 6;
		cutNum = 1;
		beginPos = 6;

		file.seek(6);
	}
	else if (ft.equals("GA")) {
	    int shtXs,shtYs, lrgXs,lrgYs;

	    endPos = file.readInt();      // Binary Data Size
	    file.skipString();         // file note
	    file.skipString();         // Cut List
	    lrgXs = file.readShort();     // screen big Xs
	    lrgYs = file.readShort();     // screen big Ys
	    filmSize.width  = lrgXs;
	    filmSize.height = lrgYs;
	    shtXs = file.readShort();     // screen sml Xs
	    shtYs = file.readShort();     // screen sml Ys
	    screen.setSize(shtXs, shtYs);
	    cutNum = file.readShort();    // Cut Num

	    //各カットのバイナリオフセットの指定
	    cutPos = new int[cutNum];
	    for(int i=0;i<cutNum;i++){
		cutPos[i] = file.readInt();   // Cut Pos
	    }

	    beginPos = file.tell();
	}
	else {
	    return;
	}
	
	int width = screen.getWidth();
	// One flag byte carries two 4-bit flags, each covering four dots, so eight dots per byte, and
	// one mask bit covers each flag byte. A width of 100 gives lenB 13 and lenA 2.
	lenB = width / 8 + ((width % 8) > 0 ? 1 : 0);
	flagB = new byte[lenB];

	lenA = lenB / 8 + ((lenB % 8) > 0 ? 1 : 0);
	flagA = new byte[lenA];

	//カット情報
	loopCnt      = 1;
	cutCnt	   = 0;
    }
    
    public int update() {

	int pos = file.tell();

        if (pos == endPos) {
	    file.seek(beginPos);
	    pos = file.tell();
	    cutCnt  = 0;
	}
	
	/* 次のcutをloadするか判別 */

        if (pos == cutPos[cutCnt]) {
		int cXs,cYs,fXs,fYs;
		byte   sml,big;
	    
		file.skipString();          //字幕
		cXs = file.readShort();     // cut  Xs
		cYs = file.readShort();     // cut  Ys
		fXs = file.readShort();     // Frm  Xs
		fYs = file.readShort();     // Frm  Ys
		sml = file.readByte();      // 最小Frm Dly
		big = file.readByte();      // 最高Frm位 
		
		// While a loop is still repeating, a cut header is consumed but the cut counters, sizes
		// and rate keep their values.
		if (loopCnt < 2) {
			/* この条件はループではない時のみ */
	
			frameCnt = 0;
		    if (++cutCnt == cutNum) cutCnt = 0;
	    
		    cutWidth  = cXs;
		    cutHeight = cYs;
		    frameSize.width  = fXs;
		    frameSize.height = fYs;
	    
		    curRect.setBounds(0, 0, cXs, cYs);

		    fps   = sml;
		    grade = (byte)(big+1);

		    screen.setGrade(grade);
		    pos = file.tell();
		}
	}

	//各フレームに入る直前(廻るにしろ､回らないにしろ)
	int dw = file.readShort();      // 移動時間
	// The first frame of a cut always returns a non-negative duration, so the applet never
	// interpolates into it.
	if (frameCnt == 0) dw = Math.abs(dw);

	int lp = file.readShort();      // Loop     Num
	byte lml = file.readByte();     // RGB      Info
	int ax = file.readShort();      // Abs    X Offset
	int ay = file.readShort();      // Abs    Y Offset
	int dx = file.readShort();      // Differ X Offset 
	int dy = file.readShort();      // Differ Y Offset
	int dh = file.readShort();      // Diff   Width
	int dv = file.readShort();      // Diff   Height

	//ループ時再現(２週目以降のループ)
	if (loopCnt > 1 && lp != 0){//{無限ループ｜有限ループ}

	    //Loop時に保存した値を使用
	    screen.loadLoop();
	    // Jumps back to the saved frame header, restores the state saved with it and rereads that
	    // header. Each jump lowers loopCnt by one, so lp 3 allows at most two jumps.
	    frameCnt = loopFrame;
	    curRect.setBounds(loopRect);
	    curLoc.setLocation(loopLoc);
	    file.seek(loopPos);//フレーム情報ヘッダIDの位置に移動

		//ループ復元のためフレーム情報を読み込んでおく
		dw = file.readShort();        // 移動時間
		if (frameCnt == 0) dw = Math.abs(dw);
	    lp  = file.readShort();       // Loop Num
	    lml = file.readByte();        // RGB  Info
	    ax  = file.readShort();       // Abs  X Offset
	    ay  = file.readShort();       // Abs  Y Offset
	    dx  = file.readShort();       // Differ X Offset
	    dy  = file.readShort();       // Differ Y Offset
	    dh  = file.readShort();       // Diff Width
	    dv  = file.readShort();       // Diff Height

	    //ループカウンタ(通常はこの一ヶ所のみ)
	    loopCnt--;
	}
	else if (lp > 1) {

	    /* ループ時の処理(初めてループが現れた時) */
	    loopCnt   = lp;

	    //ループ再現のために必要な各種データを保存
	    loopPos   = pos;  //フレーム情報の先頭を保存
	    loopFrame = frameCnt;
	    loopRect.setBounds(curRect);
	    loopLoc.setLocation(curLoc);

	    screen.saveLoop();
	}

	// Alternates per frame: frameCnt 0 gives false, 1 gives true.
	screen.setDrawFlag((frameCnt++ & 1) == 1);
	preRect.setBounds(curRect);
	curRect.setBounds(dx,dy, dh,dv);
	preLoc.setLocation(curLoc);
	curLoc.setLocation(ax,ay);

	/** グラフィックロード部分 **/

	int pixelOffset = file.readInt();    // pixel  data   offset 
	int nextOffset = file.readInt();    // next   frame  offset 
	
	int h        = dy + dv;
	int w        = dx + dh;
		lenB  = dh/8 + ((dh%8) > 0 ? 1 : 0);
		lenA  = lenB/8 + ((lenB%8) > 0 ? 1 : 0);

	// The row masks take lenA bytes per row right after the two offsets, the flag bytes follow
	// them, and pixel data starts pixelOffset bytes later.
	posB = file.tell() + (lenA*dv);
		posP = posB + pixelOffset /*Dataのoffset*/;

	// A cut larger than the screen is skipped without drawing; nextOffset gives the pixel data
	// length from posP.
	if(cutWidth > screen.getWidth() || cutHeight > screen.getHeight()) { 
	    file.seek(posP + nextOffset);
	    return(dw);
	}

		// Every flag starts as 1, copy from the left. Flag bytes whose mask bit is clear keep
		// their value from the row above, which is why this reset happens once per frame.
		for (int i=0; i<lenB; i++) {
			flagB[i] = 0x11;
		}

	/* 映写幕情報の更新 */

	if(dh == 0 || dv == 0){
	    screen.copyPrev(preRect.x,preRect.y,//fill
			    preRect.width,preRect.height);
	}
	else{
	    //実際には上と下を余計に書き換える可能性がある
	    Rectangle posRect = new Rectangle(curRect);
	    // The four strips around the new rectangle within the union are copied from the previous
	    // screen. Previous (0,0,100,100) and current (10,20,50,30) give top (0,0,100,20), left
	    // (0,20,10,30), right (60,20,40,30) and bottom (0,50,100,50).
	    posRect.add(preRect);
	    screen.copyPrev(posRect.x, posRect.y, //ここ上丈?
			    posRect.width, dy - posRect.y);
	    screen.copyPrev(posRect.x, dy, //pre:cur横左
			    dx - posRect.x , dv);
	    screen.copyPrev(dx + dh, dy, //pre:cur横右
			    posRect.x + posRect.width - dx - dh, dv);
	    screen.copyPrev(posRect.x, dy + dv, //ここ下丈?
			    posRect.width, 
			    posRect.y + posRect.height - dy - dv);
	}

	for(int y=dy; y < h; y++) {
	    
	    //このiフレームで連立する横line分のcntB[x/4]とフラグが立っている所を読み込む
	    expandFlagB();
	    // Keeps the mask position, decodes the row from the pixel stream, then saves posP and
	    // returns to the mask position.
	    int s = file.tell();
	    file.seek(posP);

	    if(grade <= 4) {
		for(int x=dx; x < w; x+=4) {

		    GanymeDots dots = new GanymeDots();
		    int f = getFlagB();

		    if(f == 15) {
			dots = screen.prevDots(x,y);
			
		    } else if(f == 0) {
			// Two bits per dot, lowest first: 0xE4 gives 0, 1, 2, 3.
			int d = file.readByte();
			for (int i=0; i<4; i++) {
			    dots.set(i, d & 3);
			    d >>= 2;
			}
		    } else {
			Point p = searchPoint[f];
			dots = screen.getDots(x + p.x, y + p.y);
		    }

		    /* ドットを書き込み */
		    screen.setDots(dots, x, y);
		}
		posP = file.tell();
		file.seek(s);
	    }
	    else{
		for(int x=dx; x < w; x+=4) {

		    GanymeDots dots = new GanymeDots();
		    int f = getFlagB();

		    if(f == 15) {

			/* 上書きしない */
			dots = screen.prevDots(x,y);
			
		    } else if(f == 0) {

			// Four bits per dot, low nibble first, so two bytes per group.
			for (int i=0; i<4; ) {
			    byte d = file.readByte();
			    dots.set(i++, d & 15);
			    dots.set(i++, (d>>4) & 15);
			}
		    } else {
			/* 前のドットからのコピー */
			Point p = searchPoint[f];
			dots = screen.getDots(x + p.x, y + p.y);
		    }

		    /* ドットを書き込み */
			screen.setDots(dots, x, y);
		}
			posP = file.tell();
			file.seek(s);

	    }
	}
	    //次のframe-dataの位置にシーク
	    file.seek(posP);
	    screen.setLumino(lml);

	return(dw);
    }

    void expandFlagB() {
	for(int i=0; i<lenA; i++) {
	    flagA[i] = file.readByte();
	}
	int s = file.tell();
	file.seek(posB);

	for(int i=0; i<lenB; i++) {
	    // A set bit i means flag byte i is present in the stream; otherwise that byte keeps its
	    // old value.
	    if(((flagA[i/8] >> (i % 8)) & 1) != 0) {
		flagB[i] = file.readByte();
	    }
	}
	/* flagAに従ってflagBをexpand */
		posB = file.tell();
		file.seek(s);
	cntB = 0;

    }
    
    int getFlagB() {
	// Low nibble first: cntB 3 reads the high nibble of flagB[1].
	byte f = flagB[cntB / 2];
	int ret;
	
	if ((cntB & 1) != 0) {
	    ret = (f >> 4) & 15;
	}
	else{
	    ret = f & 15;
	}
	cntB++;
	return(ret);
    }
}
