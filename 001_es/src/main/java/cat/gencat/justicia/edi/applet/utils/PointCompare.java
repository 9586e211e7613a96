/*
 * Orders PosicioDependentField items top to bottom by y, then left to right by x.
 */
package cat.gencat.justicia.edi.applet.utils;

import java.util.Comparator;

public class PointCompare implements Comparator<PosicioDependentField> {

	@Override
	public int compare(PosicioDependentField o1, PosicioDependentField o2) {
		// Example: (5,2) sorts before (1,3) because y decides first; equal points compare as 0.
		if (o1.getPosicio().y < o2.getPosicio().y) {
			return -1;
		} else if (o1.getPosicio().y > o2.getPosicio().y) {
			return 1;
		} else {
			if (o1.getPosicio().x < o2.getPosicio().x) {
				return -1;
			} else if (o1.getPosicio().x > o2.getPosicio().x) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
