/*
 * Pairs a field name with a Point position, which PointCompare sorts by. The getter returns the
 * stored Point itself, so changing that Point changes the sort key.
 */
package cat.gencat.justicia.edi.applet.utils;

import java.awt.Point;
import java.io.Serializable;

public class PosicioDependentField implements Serializable {
	private static final long serialVersionUID = 1L;
	private Point posicio;
	private String fieldName;

	public Point getPosicio() {
		return posicio;
	}

	public void setPosicio(Point posicio) {
		this.posicio = posicio;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
