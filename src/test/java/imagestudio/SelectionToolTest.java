package imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The expected rectangles below follow from the origin, the limits and the points. Each point is
 * taken less the origin (10,10).
 */
class SelectionToolTest {

	@Test
	void dragSelectsWithinLimitsMovesFromInsideAndClearsWhenEmpty() {
		SelectionTool tool = new SelectionTool(new JPanel());
		tool.setOrigin(new Point(10, 10));
		// The limits are set after the press and still bound this drag. The press lands at
		// (90,90); the drag goes left and down, so 30×30 keeps (60,90) to (90,120).
		tool.press(new Point(100, 100));
		tool.setLimits(30, 30);
		assertEquals(SelectionState.SELECTING, tool.getState());
		tool.drag(new Point(50, 160));
		tool.release(new Point(50, 160));
		assertEquals(SelectionState.SELECTED, tool.getState());
		assertEquals(new Rectangle(60, 90, 30, 30), tool.getSelection());

		// This press lands at (70,100), inside the selection, so it moves it. The release is 10
		// right and 5 down, giving (70,95).
		tool.press(new Point(80, 110));
		assertEquals(SelectionState.MOVING, tool.getState());
		tool.release(new Point(90, 115));
		assertEquals(new Rectangle(70, 95, 30, 30), tool.getSelection());

		// A press outside the selection with no drag selects nothing, so the selection is cleared.
		tool.press(new Point(300, 300));
		tool.release(new Point(300, 300));
		assertEquals(SelectionState.IDLE, tool.getState());
		assertNull(tool.getSelection());
	}
}
