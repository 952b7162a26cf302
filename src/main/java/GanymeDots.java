/**
 * Holds one group of four dot values, indexed 0 to 3, compared element by element.
 */
class GanymeDots {
    int dot[];

    int get(int i) {
	return dot[i];
    }

    void set(int i, int val) {
	dot[i] = val;
    }

    boolean isEqual(GanymeDots d) {
	for (int i=0; i<4; i++) {
	    if (dot[i] != d.dot[i]) return false;
	}
	return true;
    }

    GanymeDots() {
	dot = new int[4];
    }
}
