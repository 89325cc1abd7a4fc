package imagestudio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The rectangle the user drags on a device screen: press starts it (or starts moving the one that
 * is there when the press is inside it), drag sizes or moves it, release ends it. The methods
 * return true when the panel must repaint.
 */
public class SelectionTool {
	private final Component panel;
	private Point origin = new Point(0, 0);
	private SelectionState state = SelectionState.IDLE;
	private Rectangle selection;
	private Point anchor;
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public SelectionTool(Component panel) {
		this.panel = panel;
	}

	public void setOrigin(Point origin) {
		this.origin = origin;
	}

	public SelectionState getState() {
		return state;
	}

	/** The largest size the selection may take. */
	public void setLimits(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/** The selection in panel coordinates, less the origin; null when there is none. */
	public Rectangle getSelection() {
		if (selection == null) {
			return null;
		}
		return new Rectangle(selection.x - origin.x, selection.y - origin.y, selection.width, selection.height);
	}

	/** Drops the selection. */
	public void reset() {
		selection = null;
		state = SelectionState.IDLE;
	}

	public boolean press(Point p) {
		anchor = p;
		// A press inside the current selection moves it. A press anywhere else starts a new, empty
		// selection there.
		if (selection != null && selection.contains(p)) {
			state = SelectionState.MOVING;
		} else {
			selection = new Rectangle(p.x, p.y, 0, 0);
			state = SelectionState.SELECTING;
		}
		return true;
	}

	public boolean drag(Point p) {
		if (state == SelectionState.SELECTING) {
			// The anchor stays the fixed corner and the size is capped by the limits. For example,
			// anchor (100,100), point (40,130) and max width 50 give x 50, y 100, 50 by 30.
			int w = Math.min(Math.abs(p.x - anchor.x), maxWidth);
			int h = Math.min(Math.abs(p.y - anchor.y), maxHeight);
			selection = new Rectangle(p.x < anchor.x ? anchor.x - w : anchor.x, p.y < anchor.y ? anchor.y - h : anchor.y, w, h);
			return true;
		}
		if (state == SelectionState.MOVING) {
			// A move shifts by the step since the last point and has no limit.
			selection.translate(p.x - anchor.x, p.y - anchor.y);
			anchor = p;
			return true;
		}
		return false;
	}

	public boolean release(Point p) {
		if (state != SelectionState.SELECTING && state != SelectionState.MOVING) {
			return false;
		}
		// The release point counts as a last drag. A selection with no width or no height is
		// dropped.
		drag(p);
		if (selection.width == 0 || selection.height == 0) {
			selection = null;
			state = SelectionState.IDLE;
		} else {
			state = SelectionState.SELECTED;
		}
		return true;
	}

	/** Shows the move cursor over the selection; true when the cursor changed. */
	public boolean move(Point p) {
		int cursor = selection != null && selection.contains(p) ? java.awt.Cursor.MOVE_CURSOR : java.awt.Cursor.DEFAULT_CURSOR;
		// The cursor is set only when it differs, so plain mouse moves don't ask for a repaint.
		if (panel.getCursor().getType() == cursor) {
			return false;
		}
		panel.setCursor(java.awt.Cursor.getPredefinedCursor(cursor));
		return true;
	}

	public void paint(Graphics g, Point offset) {
		if (selection == null) {
			return;
		}
		// A copy of the graphics is used, so the dashed stroke and the color don't reach the
		// caller.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
		g2.drawRect(selection.x + offset.x, selection.y + offset.y, selection.width, selection.height);
		g2.dispose();
	}
}
