/*
 * Shows a device's screen frames scaled to fit this Swing panel and lets the user inspect, select
 * and extract on-screen elements into a project. New frames arrive through updateImage and are
 * drawn by paintComponent. paintComponent also recomputes the shared scale field that the mouse
 * handlers and coordinate conversions use. Inspect mode and web-view mode both freeze the picture:
 * inspect mode drives the SelectionTool and hover region detection, while web-view mode keeps a
 * snapshot and hands presses to a DumpSelector whose nodes feed the popup menus. Extraction turns
 * dump nodes into ElementRecords, copies each locator across the platform fields, crops their
 * image from the snapshot and adds them to a chosen project; close must be called to unregister
 * the key dispatcher.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ScreenSurface;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.Domain;
import com.torlelin.image.ElementRecord;
import com.torlelin.image.FileImageItem;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ProjectProvider;
import com.torlelin.image.deviceactions.listeners.DeviceMouseListener;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.SelectionListener;
import com.torlelin.image.settings.DefaultSettings;
import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.imagestudio.RegionDetector;
import com.torlelin.imagestudio.model.ObjectsTableModel;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.imagestudio.model.SceneInfo;
import com.torlelin.imagestudio.model.SceneManager;
import com.torlelin.imagestudio.model.ZoneManager;
import com.torlelin.recorder.GestureConfig;
import com.torlelin.recorder.ImageHolder;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.ThreadWaits;

import imagestudio.ObjectChooser;
import imagestudio.PointerListener;
import imagestudio.SelectionState;
import imagestudio.SelectionTool;
import imagestudio.actions.ExtractAction;
import imagestudio.app.ui.style.colors.Theme;
import imagestudio.app.widget.infra.ActionMenuItem;
import imagestudio.lnf.LookAndFeelManager;
import imagestudio.panels.AbstractScreenFrame;
import imagestudio.panels.InfoPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DeviceScreenPanel extends JPanel implements ScreenSurface, ProjectProvider, SelectionListener, MouseListener,
		MouseMotionListener {
	/**
	 * Latest frame, already shrunk to 60% when reducedSize is on; it is replaced only while
	 * neither inspect mode nor web-view mode is active.
	 */
	protected BufferedImage image = null;
	/**
	 * When true, incoming frames are ignored, the mouse drives the SelectionTool and hover
	 * detection, and isLocked reports true.
	 */
	protected boolean inspectMode = false;
	private DeviceMouseListener deviceActionsListener = null;
	protected SelectionTool selectionTool;
	/**
	 * Checked by mouseMoved after the pointer listeners are notified; when true, hover-driven
	 * selection and region detection are skipped.
	 */
	protected boolean hoverSuppressed = false;
	protected boolean hasFocus = false;
	/**
	 * Scene built lazily from snapshotImage by getModel3; resetModel clears it so the next call
	 * rebuilds it.
	 */
	protected Scene cachedModel = null;

	boolean remoteSource;
	/**
	 * Size in panel pixels of the picture as last drawn (image size times scale); paintGuide
	 * clamps its arrow to this height.
	 */
	Dimension lastDisplaySize = null;
	/**
	 * Panel pixels per image pixel, recomputed on every paint; mouse coordinates are divided by it
	 * to get image coordinates, so at 0.5 a click at (100,40) maps to image pixel (200,80).
	 */
	double scale = 1;
	/**
	 * Preferred scale set from outside; outside manual mode, paint snaps to it when the fitted
	 * scale is close to it, and paint forces it right after a frame-size change.
	 */
	double baseScale = 1;
	/**
	 * Set when the frame size changes so that the next paint uses baseScale exactly; that paint
	 * then clears it.
	 */
	boolean reset = false;
	AbstractDevice device = null;
	Dimension viewSize = null;
	/**
	 * Panel point of the last inspect-mode press inside the image; drag extents are measured from
	 * it.
	 */
	Point pressPoint = null;
	/**
	 * True after a non-left button press, so the following drags and release leave the selection
	 * alone.
	 */
	boolean rightButtonDown = false;
	JMenuItem copyXPathItem = new JMenuItem();
	JMenuItem copyXPathSkipTextItem = new JMenuItem();
	/**
	 * Copy of the frame taken when web-view mode starts; web-view painting, scene building and
	 * element cropping all read it instead of image.
	 */
	BufferedImage snapshotImage = null;
	/**
	 * Reported by isConnected and set only through setInspectPending; it is separate from the
	 * disconnected flag that controls painting.
	 */
	private boolean connected = false;
	/**
	 * Device display size from the last accepted frame; paint does nothing while it is null or has
	 * zero height, and a change in it triggers a resize.
	 */
	private Dimension imageSize = null;
	/**
	 * Region found under the hover point in inspect mode, in image pixels; it is cleared when the
	 * pointer leaves the image.
	 */
	private Rectangle selectionRect = null;
	private Frame parentFrame;
	private com.torlelin.imagestudio.model.DeviceType deviceModel;
	private boolean reducedSize = false;
	private boolean webViewMode = false;
	DumpSelector dumpHandler = null;
	/**
	 * Rectangle in image pixels outlined on top of the frame by paint and renderImageCopy.
	 */
	private Rectangle highlightRect = null;
	/**
	 * Number of paints that still show the highlight; each showing paint uses one up.
	 */
	private int highlightTicks = 0;
	/**
	 * Stops renderImageCopy from drawing the same highlight into more than one copy;
	 * setRegionAlpha resets it.
	 */
	private boolean highlightDrawn = false;
	private InfoPanel infoPanel = null;
	private KeyEventDispatcherImpl keyDispatcher = null;
	/**
	 * Frame and owner window captured when a native or record popup opens, so the menu actions use
	 * the picture the user right-clicked even if newer frames arrive.
	 */
	private BufferedImage lastImage = null;
	private Frame lastFrame = null;
	/**
	 * Endpoints of the line set by measureDistance, in image pixels until the first paint scales
	 * them in place to panel pixels; lineDrawn then stops any further drawing and rescaling.
	 */
	private Point lineStart = null;
	private Point lineEnd = null;
	private boolean lineDrawn = false;
	/**
	 * Arrow style shared by the measured line and the guide: directional draws two arrows through
	 * the midpoint, pointing inward when reversed and outward otherwise; startGuide overwrites
	 * both flags.
	 */
	private boolean lineDirectional = false;
	private boolean lineReversed = false;
	/**
	 * Radius in panel pixels of the crosshair circle around a flashed highlight; flashHighlight
	 * stores it with 500L, and paint draws the circle only while get returns non-null.
	 */
	private ExpiringReference<Integer> highlightRadius = new ExpiringReference<Integer>();
	/**
	 * Placeholder picture loaded once per class from the classpath; it stays null if reading
	 * throws IOException.
	 */
	public static BufferedImage disconnectedImage = null;
	/**
	 * Controls painting: while false, paint shows the pulsing placeholder instead of frames. It
	 * starts true, and setConnected stores its argument here.
	 */
	private boolean disconnected = true;
	/**
	 * The vertical guide arrow is drawn only while this is true and guidePoint is set.
	 */
	boolean guideActive = false;
	private Point guidePoint;

	/**
	 * Half-length of the guide arrow, in device pixels above and below guidePoint.
	 */
	private int guideOffset;

	/**
	 * nativePopup serves plain inspection, recordPopup is used while the device records, and
	 * webPopup serves dump nodes in web-view mode; createMenus fills all three.
	 */
	private JPopupMenu nativePopup = new JPopupMenu();
	private JPopupMenu recordPopup = new JPopupMenu();
	private JMenuItem extractItem = new JMenuItem();
	private JMenuItem recordExtractItem = new JMenuItem();
	private JPopupMenu webPopup = new JPopupMenu();
	private JMenuItem extractObjectItem = new JMenuItem();
	private JMenuItem extractMultipleItem = new JMenuItem();
	private JMenuItem ignoreItem = new JMenuItem();
	private JMenuItem openConsoleItem = new JMenuItem();
	private JMenuItem nonInstrumentedDumpItem = new JMenuItem();

	static {
		// Runs at class load; an IOException is printed and the placeholder is left null.
		try {
			disconnectedImage = ImageIO.read(DeviceScreenPanel.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	static Logger _log = Logger.getLogger(DeviceScreenPanel.class);

	@Override
	public BufferedImage getScreenImage() {
		// Always the shared placeholder picture, never the current frame.
		return disconnectedImage;
	}

	/**
	 * Field initializers run before this body, including showInBrowserItem and listeners declared
	 * further down, so createMenus can use them. The key dispatcher is registered with the
	 * KeyboardFocusManager and stays there until close removes it.
	 */
	public DeviceScreenPanel(Frame parentFrame, AbstractDevice device, com.torlelin.imagestudio.model.DeviceType deviceModel) {

		setFocusable(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		this.device = device;
		this.parentFrame = parentFrame;
		this.deviceModel = deviceModel;
		setAutoscrolls(false);
		setBorder(LookAndFeelManager.getInstance().getBorder());
		keyDispatcher = new KeyEventDispatcherImpl(this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		addFocusListener(new FocusStateListener(this));
		selectionTool = new SelectionTool(this);
		selectionTool.setOrigin(new Point(0, 0));
		createMenus();

	}

	public void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
	}

	public com.torlelin.imagestudio.model.DeviceType getDeviceModel() {
		return deviceModel;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Only updates the flag read by isConnected; painting and frame handling do not look at it.
	 */
	public void setInspectPending(boolean connected) {
		this.connected = connected;
	}

	/**
	 * The connection check runs in every mode, but the frame itself is ignored while inspect or
	 * web-view mode is on, so the picture the user is working on does not change under the mouse.
	 */
	public void updateImage(Dimension displaySize, BufferedImage image, boolean remoteSource) {
		// While the placeholder is showing, the first non-null frame calls setConnected(true),
		// which sets disconnected to true and switches paint back to frames.
		if (!disconnected) {
			if (image != null) {
				setConnected(true);
			}
		}
		if (!inspectMode && !webViewMode) {
			this.remoteSource = remoteSource;
			boolean frameChanged = false;
			// A size change counts as a frame change, for example a rotation from 1080x1920 to
			// 1920x1080; the first frame also counts because imageSize starts null.
			if (displaySize != null && !displaySize.equals(imageSize)) {
				frameChanged = true;
			}
			imageSize = new Dimension(displaySize);
			this.image = image;
			// Shrinking keeps 60% of each side, so a 1080x1920 frame is held as 648x1152.
			if (reducedSize) {
				this.image = ImageUtils.scale(image, 0.6);
			}
			repaint();
			if (infoPanel != null) {
				infoPanel.refreshImage();
			}
			// Outside manual mode, each frame restores the base scale that the last paint may have
			// changed.
			if (!StudioConfig.isManualMode())
				scale = baseScale;

			// Resizes only when the panel is attached to a parent; reset makes the next paint use
			// baseScale even if the fitted scale differs.
			if (frameChanged && this.getParent() != null) {
				this.setSize(new Dimension((int) (displaySize.getWidth() * scale), (int) (displaySize.getHeight() * scale)));
				lastDisplaySize = displaySize;
				reset = true;
				this.revalidate();
			}
		}
	}

	/**
	 * Binds the item to an ExtractHtmlAction for the zero-based index and labels it one-based, so
	 * count 0 gives "WebView 1".
	 */
	JMenuItem configureWebViewItem(JMenuItem item, int count) {
		item.setAction(new ExtractHtmlAction(this, count));
		item.setText("WebView " + (count + 1));
		return item;
	}

	/**
	 * Turning it on shrinks the current frame at once; turning it off does not enlarge it again,
	 * so full size returns only with the next frame.
	 */
	public void setReducedSize(boolean reducedSize) {
		if (image != null && reducedSize) {
			image = ImageUtils.scale(image, 0.6);
		}
		this.reducedSize = reducedSize;
	}

	public Dimension getImageSize() {
		return imageSize;
	}

	public Dimension getLastDisplaySize() {
		return lastDisplaySize;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (imageSize == null) {
			return;
		}
		if (imageSize.height == 0) {
			return;
		}

		// Placeholder branch: a white background, a 100x100 icon centered on the panel and a
		// caption below it.
		if (!disconnected) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			int x = getWidth() / 2 - 50;
			int y = getHeight() / 2 - 50;
			g.drawImage(disconnectedImage, x, y, 100, 100, null);
			// red intensity pulses up and down over a 4 second cycle
			double red = ((System.currentTimeMillis() % 4000) / 4000d) * 511;
			// The value climbs from 0 to 511 over each cycle and is mirrored above 255; 3000 ms
			// into the cycle gives 383.25, drawn as 511 - 383.25 = 127.75, cast to 127.
			if (red > 255) {
				red = 511 - red;
			}
			g.setColor(new Color((int) red, 0, 0));
			g.setFont(g.getFont().deriveFont(Font.BOLD));
			g.drawString("Device Disconnected", x - 5, y + 125);
			// Each placeholder paint calls ThreadWaits.sleep(20L) and queues a RepaintTask, so the
			// pulse only advances while that chain of paints keeps going.
			ThreadWaits.sleep(20L);
			SwingUtilities.invokeLater(new RepaintTask(this));
			return;
		}
		// In web-view mode the frozen snapshot is drawn, so the picture matches the dump that the
		// selector holds.
		BufferedImage drawImage = image;
		if (webViewMode && snapshotImage != null) {
			drawImage = snapshotImage;
		}

		if (StudioConfig.isManualMode()) {
			g.setColor(Theme.BACKGROUND);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			g.clearRect(0, 0, getWidth(), getHeight());
		}
		// The fit scale is the smaller of the two ratios so the whole frame stays visible; a
		// 540x1200 panel and a 1080x1920 frame give min(0.5, 0.625) = 0.5.
		scale = Math.min((double) getWidth() / drawImage.getWidth(), (double) getHeight() / drawImage.getHeight());
		if (!StudioConfig.isManualMode()) {
			// Rounded to two decimals, then snapped to baseScale when strictly within 20% of it;
			// with baseScale 0.5, any value between 0.4 and 0.6 becomes 0.5.
			scale = Math.round(scale * 100) / 100.0;
			if (scale > 0.8 * baseScale && scale < 1.2 * baseScale) {
				scale = baseScale;
			}
		}
		if (reset) {
			scale = baseScale;
			reset = false;
		}
		// Remembers the drawn size so paintGuide can keep its arrow inside the picture.
		lastDisplaySize = new Dimension((int) (drawImage.getWidth(null) * scale), (int) (drawImage.getHeight(null) * scale));
		g.drawImage(drawImage, 0, 0, (int) (drawImage.getWidth(null) * scale), (int) (drawImage.getHeight(null) * scale), this);

		if (webViewMode && dumpHandler != null) {
			dumpHandler.paint(g, scale, new Rectangle(imageSize), 0, 0);
		}

		if (inspectMode) {
			Graphics2D g2 = (Graphics2D) g;
			// Stroke width and dash length follow the scale, so the dashes keep the same length in
			// image pixels; XOR mode against white inverts the pixels beneath the outline.
			g2.setStroke(new BasicStroke((float) scale, // Width
					BasicStroke.CAP_BUTT, // End cap
					BasicStroke.JOIN_BEVEL, // Join style
					(float) scale, // Miter limit
					new float[] { (float) (scale * 2) },
					0.0f)); // Dash offset
			g.setColor(Color.red);
			g2.setXORMode(Color.white);
			// The hover rectangle is hidden while the SelectionTool is selecting or moving. Half a
			// scale step is added to land on the pixel's center, so x 10 at scale 0.5 draws at
			// 5.25, cast to 5.
			if (selectionRect != null && selectionTool.getState() != SelectionState.SELECTING
					&& selectionTool.getState() != SelectionState.MOVING) {
				g.setColor(Color.red);
				g2.setStroke(new BasicStroke(2));
				g.drawRect((int) ((selectionRect.x * scale) + (scale / 2)),
						(int) ((selectionRect.y * scale) + (scale / 2)), (int) (selectionRect.width * scale),
						(int) (selectionRect.height * scale));
			}
			selectionTool.paint(g, new Point(0, 0));
		}

		Rectangle highlight = highlightRect;
		// Each paint while ticks remain outlines the highlight and uses up one tick, so
		// setRegionAlpha(r, 3) shows it for three paints.
		if (highlight != null && highlightTicks > 0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.red);
			g2.setStroke(new BasicStroke(2));
			// These two hold the scaled x and y of the highlight's corner, and the crosshair is
			// centered on that point.
			int scaledWidth = (int) ((highlight.x * scale));
			int scaledHeight = (int) ((highlight.y * scale));
			g2.drawRect(scaledWidth, scaledHeight, (int) (highlight.width * scale), (int) (highlight.height * scale));
			highlightTicks--;
			// Draws a circle plus four ticks running from just inside the rim to three quarters of
			// the radius; a radius of 20 draws ticks from 18 to 15 pixels out on each side.
			Integer radius = highlightRadius.get();
			if (radius != null) {
				g2.setColor(new Color(0.9f, 0, 0, 0.36f));
				g2.drawOval(scaledWidth - radius, scaledHeight - radius, 2 * radius, 2 * radius);
				g2.drawLine(scaledWidth - radius + 2, scaledHeight, scaledWidth - 3 * radius / 4, scaledHeight);
				g2.drawLine(scaledWidth + radius - 2, scaledHeight, scaledWidth + 3 * radius / 4, scaledHeight);
				g2.drawLine(scaledWidth, scaledHeight - radius + 2, scaledWidth, scaledHeight - 3 * radius / 4);
				g2.drawLine(scaledWidth, scaledHeight + radius - 2, scaledWidth, scaledHeight + 3 * radius / 4);
			}
		}
		// start and end are the same objects as lineStart and lineEnd, so the scaling below
		// changes the stored points; lineDrawn makes that happen only once.
		Point start = lineStart;
		Point end = lineEnd;
		paintGuide(g);
		if (start != null && end != null && !lineDrawn) {
			Graphics2D g2 = (Graphics2D) g;
			start.x = (int) (start.x * scale);
			start.y = (int) (start.y * scale);
			end.x = (int) (end.x * scale);
			end.y = (int) (end.y * scale);
			// Midpoint in panel pixels; (0,0) and (100,40) give (50,20).
			Point middle = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
			if (lineDirectional) {
				if (lineReversed) {
					ImageAnnotator.drawArrow(g2, start, middle, 10, Color.RED);
					ImageAnnotator.drawArrow(g2, end, middle, 10, Color.RED);
				} else {
					ImageAnnotator.drawArrow(g2, middle, start, 10, Color.RED);
					ImageAnnotator.drawArrow(g2, middle, end, 10, Color.RED);
				}
			} else {
				ImageAnnotator.drawArrow(g2, start, end, 10, Color.RED);
			}
			lineDrawn = true;
		}
	}

	/**
	 * Draws the same frame, highlight and line as paint, but at scale 1 into a new RGB image the
	 * size of the frame. The highlight and the line are each drawn at most once: highlightDrawn
	 * guards the highlight here, and lineDrawn is shared with paint, so a line already painted on
	 * screen is absent from the copy.
	 */
	public BufferedImage renderImageCopy() {
		if (imageSize == null) {
			return null;
		}
		if (imageSize.height == 0) {
			return null;
		}
		BufferedImage drawImage = image;
		if (webViewMode && snapshotImage != null) {
			drawImage = snapshotImage;
		}

		BufferedImage imgCopy = new BufferedImage(drawImage.getWidth(), drawImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = imgCopy.getGraphics();
		g.clearRect(0, 0, getWidth(), getHeight());
		double scale = 1.0;
		g.drawImage(drawImage, 0, 0, (int) (drawImage.getWidth(null) * scale), (int) (drawImage.getHeight(null) * scale), this);

		Rectangle highlight = highlightRect;
		if (highlight != null && !highlightDrawn) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.red);
			g2.setStroke(new BasicStroke(2));
			g2.drawRect((int) (highlight.x * scale), (int) (highlight.y * scale), (int) (highlight.width * scale),
					(int) (highlight.height * scale));
			highlightDrawn = true;
		}
		Point start = lineStart;
		Point end = lineEnd;
		if (start != null && end != null && !lineDrawn) {
			Graphics2D g2 = (Graphics2D) g;
			start.x = (int) (start.x * scale);
			start.y = (int) (start.y * scale);
			end.x = (int) (end.x * scale);
			end.y = (int) (end.y * scale);
			ImageAnnotator.drawArrow(g2, start, end, 10, Color.RED);
			lineDrawn = true;
		}
		return imgCopy;
	}

	@Override
	public Dimension getSize() {
		return super.getSize();
	}

	@Override
	public Point toScreenPoint(Point source) {
		// Panel to image pixels by dividing by scale; at 0.5, (100,40) becomes (200,80).
		return new Point((int) (source.x / scale), (int) (source.y / scale));
	}

	@Override
	public Point toDevicePoint(Point screenPoint) {
		// Image to absolute screen pixels: multiply by scale, then add the panel's on-screen
		// origin. getLocationOnScreen requires the panel to be showing.
		return new Point((int) (screenPoint.x * scale) + getLocationOnScreen().x, (int) (screenPoint.y * scale)
				+ getLocationOnScreen().y);
	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	/**
	 * Sends the listeners the image point under the pointer, its colour with alpha dropped (white
	 * when outside the image), the drag extent in image pixels from pressPoint, and the frame
	 * size. At scale 0.5, a press at (10,10) dragged to (60,30) reports a 100x40 extent.
	 */
	private void notifyPointerDrag(MouseEvent e) {
		int rgbValue = 0xffffff;
		Point imagePoint = new Point((int) (e.getX() / scale), (int) (e.getY() / scale));
		if (ImageUtils.contains(image, imagePoint)) {
			int rgb = image.getRGB(imagePoint.x, imagePoint.y);
			rgbValue = rgb & 0xffffff;
		}
		Dimension d = new Dimension((int) (Math.abs(pressPoint.x - e.getX()) / scale),
				(int) (Math.abs(pressPoint.y - e.getY()) / scale));
		Dimension sourceDimension = null;
		if (image != null) {
			sourceDimension = new Dimension(image.getWidth(), image.getHeight());
		}
		for (PointerListener listener : listeners) {
			listener.onPointer(imagePoint.x, imagePoint.y, d, rgbValue, true, sourceDimension);
		}
	}

	/**
	 * Move events carry no colour sample, extent or frame size: listeners get white, null and
	 * false for dragging.
	 */
	private void notifyPointerMove(Point imagePoint) {
		int rgbValue = 0xffffff;
		Dimension d = null;
		Dimension sourceDimension = null;
		for (PointerListener listener : listeners) {
			listener.onPointer(imagePoint.x, imagePoint.y, d, rgbValue, false, sourceDimension);
		}
	}

	/**
	 * Pointer listeners added through addListener; they are notified in registration order on
	 * every move and on inspect-mode drags.
	 */
	private ArrayList<PointerListener> listeners = new ArrayList<PointerListener>();

	@Override
	public void mousePressed(MouseEvent e) {
		// In web-view mode a press only selects the dump node under the point, passing the current
		// scale along; web popups open from mouseReleased instead.
		if (webViewMode) {
			dumpHandler.selectAt(e.getX(), e.getY(), scale);
			repaint();
			return;
		}

		if (!inspectMode) {
			return;
		}
		// Any non-left button marks the press, so that drag and release ignore it.
		if (e.getButton() != MouseEvent.BUTTON1) {
			rightButtonDown = true;
		} else {
			rightButtonDown = false;
		}

		// Presses outside the image are ignored entirely, popups included.
		if (!ImageUtils.contains(image, new Point(e.getX(), e.getY()))) {
			return;
		}
		pressPoint = e.getPoint();
		// Popup triggers arrive on press on some platforms and on release on others, so both mouse
		// handlers call this.
		handlePopupTrigger(e);
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		// A left press that the SelectionTool accepts starts a selection capped at 1500 by 1500
		// and asks for keyboard focus.
		if (selectionTool.press(e.getPoint())) {
			selectionTool.setLimits(1500, 1500);
			requestFocusInWindow();
			repaint();
		}
	}

	/**
	 * Opens the popup that matches the mode; a button-3 event on macOS counts as a trigger too.
	 * Manual mode shows no popup.
	 */
	private void handlePopupTrigger(MouseEvent e) {
		if (StudioConfig.manualMode) {
			return;
		}
		if (e.isPopupTrigger() || (Platform2.isOsx() && e.getButton() == MouseEvent.BUTTON3)) {
			if (webViewMode) {
				// The root node's properties decide whether the browser and console entries apply:
				// a class property naming a web view type, or a known_class or knownSuperClass
				// property naming one, sets found.
				DumpNode root = dumpHandler.getRoot();
				boolean found = false;
				if (root != null) {
					for (DumpProperty prop : root.getProperties().values()) {
						if ("class".equalsIgnoreCase(prop.getType())
								&& ("WEBVIEW".equalsIgnoreCase(prop.getValue())
										|| "UIWebBrowserView".equalsIgnoreCase(prop.getValue())
										|| "UIWebView".equalsIgnoreCase(prop.getValue()) || "_UIWebViewScrollView"
											.equalsIgnoreCase(prop.getValue()))) {
							found = true;
							break;
						}
					}

					for (DumpProperty prop : root.getProperties().values()) {
						if (("known_class".equalsIgnoreCase(prop.getType()) || "knownSuperClass".equalsIgnoreCase(prop
								.getType()))
								&& ("WEBVIEW".equalsIgnoreCase(prop.getValue())
										|| "UIWebBrowserView".equalsIgnoreCase(prop.getValue())
										|| "UIWebView".equalsIgnoreCase(prop.getValue())
										|| "_UIWebViewScrollView".equalsIgnoreCase(prop.getValue())
										|| "android.webkit.WebView".equalsIgnoreCase(prop.getValue()) || "org.chromium.content.browser.JellyBeanContentView"
										.equalsIgnoreCase(prop.getValue()))) {
							found = true;
							break;
						}
					}

					boolean isWebKey = root.isWeb();

					// Show In Browser is always visible but enabled only when found is set or the
					// root is a web node; the console entry is hidden otherwise.
					showInBrowserItem.setVisible(true);
					showInBrowserItem.setEnabled(found || isWebKey);
					openConsoleItem.setVisible(found || isWebKey);

				}
				// Non-Instrumented-Dump is offered when no clickable node is selected or the root
				// is web; with a null root, only the first condition counts.
				nonInstrumentedDumpItem.setVisible(!isWebElementSelected() || (root != null && root.isWeb()));
				webPopup.show(e.getComponent(), e.getX(), e.getY());
			} else {
				// Captures the right-clicked frame and window for the menu actions, then shows the
				// record menu while the device is recording.
				lastImage = image;
				lastFrame = parentFrame;
				if (device != null && device.isRecording()) {
					recordPopup.show(e.getComponent(), e.getX(), e.getY());
				} else {
					nativePopup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}

	}

	public SelectionTool getSelectionTool() {
		return selectionTool;
	}

	public Rectangle getSelectionRect() {
		return selectionRect;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!inspectMode) {
			if (webViewMode && e.getButton() != MouseEvent.BUTTON1) {
				handlePopupTrigger(e);
			}
			return;
		}
		handlePopupTrigger(e);
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		if (!rightButtonDown && selectionTool.release(e.getPoint())) {
			repaint();
		}
		rightButtonDown = false;

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	/**
	 * Scale from the last paint, meaning panel pixels per image pixel.
	 */
	public double getRate() {
		return scale;
	}

	public void setBaseScale(double baseScale) {
		this.baseScale = baseScale;
	}

	/**
	 * Builds the three popups once. Extraction entries are left out of webPopup and nativePopup in
	 * automation or tm-only mode, while the ignore, XPath, browser, console and dump entries are
	 * always added. For extractItem and recordExtractItem, both the action and the extra listener
	 * run on selection.
	 */
	private void createMenus() {

		extractItem.setAction(new ExtractAction(this));
		extractItem.addActionListener(new ExtractElementListener(this));
		extractObjectItem.addActionListener(new ExtractPropertiesListener(this));
		extractObjectItem.setText("Extract Object");
		if (!StudioConfig.automationMode && !StudioConfig.tmOnlyMode)
			webPopup.add(extractObjectItem);
		extractMultipleItem.addActionListener(new ExtractMultipleListener(this));
		extractMultipleItem.setText("Extract Multiple Elements");
		if (!StudioConfig.automationMode && !StudioConfig.tmOnlyMode)
			webPopup.add(extractMultipleItem);

		ignoreItem.addActionListener(new IgnoreElementListener(this));
		ignoreItem.setText("Ignore");
		webPopup.add(ignoreItem);

		// These two assignments replace the items created by the field initializers.
		copyXPathItem = new JMenuItem("Copy Unique XPath");
		copyXPathItem.addActionListener(new CopyXPathListener(this));
		webPopup.add(copyXPathItem);
		copyXPathSkipTextItem = new JMenuItem("Copy Unique XPath (skip text)");
		copyXPathSkipTextItem.addActionListener(new CopyXPathAction2(this));
		webPopup.add(copyXPathSkipTextItem);
		showInBrowserItem.setText("Show In Browser");
		webPopup.add(showInBrowserItem);
		openConsoleItem.addActionListener(new OpenJsConsoleAction(this));
		openConsoleItem.setText("Open Javascript Console");
		webPopup.add(openConsoleItem);
		nonInstrumentedDumpItem.addActionListener(new NonInstrumentedDumpAction(this));
		nonInstrumentedDumpItem.setText("Non-Instrumented-Dump");
		webPopup.add(nonInstrumentedDumpItem);
		webPopup.addPopupMenuListener(new PopupMenuVisibilityListener(this));

		if (!StudioConfig.automationMode && !StudioConfig.tmOnlyMode)
			nativePopup.add(extractItem);
		nativePopup.addPopupMenuListener(new PopupMenuStateListener2(this));

		recordExtractItem.setAction(new ExtractAction(this));
		recordExtractItem.addActionListener(new VerifyElementAction(this));
		recordPopup.add(recordExtractItem);
		recordPopup.addPopupMenuListener(new PopupMenuStateListener(this));
	}

	public void resetModel() {
		cachedModel = null;
	}

	/**
	 * Builds the scene on first use from snapshotImage, the dump selector and the device model,
	 * loads it into the SceneManager singleton and caches whatever it reports as current.
	 * snapshotImage must already be set, which happens in setWebViewMode(true).
	 */
	public Scene getModel3() {
		if (cachedModel == null) {
			ImageHolder image = new ImageHolder();
			image.image = snapshotImage;
			image.height = snapshotImage.getHeight();
			image.width = snapshotImage.getWidth();
			image.deviceType = getDeviceModel();
			image.imageFormat = dumpHandler;
			SceneManager.getInstance().load(image);
			cachedModel = SceneManager.getInstance().getCurrent();
		}
		return cachedModel;

	}

	/** The object spy dialog of the window this panel is in, or null. */
	PropertiesDialog getPropertiesDialog() {
		return parentFrame instanceof AbstractScreenFrame ? ((AbstractScreenFrame) parentFrame).propertiesDialog : null;
	}

	public BufferedImage getLastImage() {
		return lastImage;
	}

	public Frame getLastFrame() {
		return lastFrame;
	}

	/**
	 * Stores its argument in disconnected: false switches paint to the pulsing placeholder, and
	 * true switches it back to frames. A true argument also turns reduced size off, so later
	 * frames arrive full size.
	 */
	public void setConnected(boolean disconnected) {
		this.disconnected = disconnected;
		if (disconnected) {
			reducedSize = false;
		}
		repaint();
	}

	@Override
	public boolean isLandscape() {
		// Reports web-view mode, not the frame's orientation.
		return webViewMode;
	}

	/**
	 * Entering web-view mode freezes a clone of the current frame; if cloning throws, the live
	 * frame object itself is used. Leaving it keeps the old snapshot, and frames are accepted
	 * again unless inspect mode is on.
	 */
	public void setWebViewMode(boolean webViewMode) {
		this.webViewMode = webViewMode;
		if (webViewMode) {
			try {
				snapshotImage = ImageUtils.cloneImage(image);
			} catch (Exception e1) {
				e1.printStackTrace();
				snapshotImage = image;
			}
		}
	}

	public void setDumpHandler(DumpSelector dumpSelector) {
		this.dumpHandler = dumpSelector;

	}

	@Override
	public void setRegion(Rectangle source) {
		setRegionAlpha(source, 1);
	}

	@Override
	public void setRegionAlpha(Rectangle source, int passCount) {
		highlightRect = source;
		highlightTicks = passCount;
		highlightDrawn = false;
	}

	@Override
	public double measureDistance(Point start, Point end, boolean forward, boolean reverse) {
		lineStart = new Point(start);
		lineEnd = new Point(end);
		this.lineDirectional = forward;
		this.lineReversed = reverse;
		lineDrawn = false;
		return scale;
	}

	/**
	 * Marks loc with a 1x1 highlight for one paint, plus a crosshair whose radius is radius times
	 * scale, rounded and capped at max; radius 40 at scale 0.5 gives 20 with max 30 and 15 with
	 * max 15.
	 */
	public void flashHighlight(Point loc, int radius, int max) {
		Dimension dim = new Dimension(1, 1);
		highlightRadius.set(new Integer((int) Math.min((Math.round(radius * scale)), max)), 500L);
		setRegion(new Rectangle(loc, dim));

	}

	/**
	 * Also overwrites the arrow style of the measured line, because both share lineDirectional and
	 * lineReversed.
	 */
	public void startGuide(Point loc, int offset, boolean forward) {
		lineDirectional = true;
		lineReversed = forward;
		guidePoint = loc;
		guideOffset = offset;
		guideActive = true;
	}

	public void stopGuide() {
		guideActive = false;
	}

	/**
	 * Draws a vertical arrow through guidePoint, offset device pixels up and down, scaled by the
	 * device's reported screen size rather than by the frame. Point (100,300), offset 50 and scale
	 * 0.5 give start (50,175), end (50,125) and middle (50,150).
	 */
	private void paintGuide(Graphics g) {
		if (guidePoint == null) {
			return;
		}
		if (!guideActive) {
			return;
		}
		Dimension imageSize = device.getScreenSize();
		double scale = Math.min((double) getWidth() / imageSize.getWidth(), (double) getHeight() / imageSize.getHeight());
		Graphics2D g2 = (Graphics2D) g;
		Point start = new Point();
		Point end = new Point();
		int dist = guideOffset;
		start.x = (int) (guidePoint.x * scale);
		start.y = (int) ((guidePoint.y + dist) * scale);
		end.x = (int) (guidePoint.x * scale);
		end.y = (int) ((guidePoint.y - dist) * scale);
		// The midpoint is taken before clamping, so clamping an end does not move it.
		Point middle = new Point((start.x + end.x) / 2, (start.y + end.y) / 2);
		// The upper end is kept at or below the top edge, and the lower end at or above the bottom
		// of the last drawn picture.
		if (end.y < 0) {
			end.y = 0;
		}
		if (lastDisplaySize != null && start.y > lastDisplaySize.getHeight()) {
			start.y = (int) lastDisplaySize.getHeight();
		}
		if (lineDirectional) {
			if (lineReversed) {
				ImageAnnotator.drawArrow(g2, start, middle, 10, Color.RED);
				ImageAnnotator.drawArrow(g2, end, middle, 10, Color.RED);
			} else {
				ImageAnnotator.drawArrow(g2, middle, start, 10, Color.RED);
				ImageAnnotator.drawArrow(g2, middle, end, 10, Color.RED);
			}
		} else {
			ImageAnnotator.drawArrow(g2, start, end, 10, Color.RED);
		}
	}

	/**
	 * Adds a DeviceMouseListener for motion, wheel and button events. The addMouseListener
	 * override keeps its button listener after any listener added later, and close stops it.
	 */
	public void installDeviceActions(AbstractDevice device) {
		DeviceMouseListener devMouseListener = new DeviceMouseListener(device);
		this.addMouseMotionListener(devMouseListener);
		this.addMouseListener(devMouseListener);
		this.addMouseWheelListener(devMouseListener);
		deviceActionsListener = devMouseListener;
	}

	@Override
	public void addMouseListener(MouseListener l) {
		if (deviceActionsListener != null) {
			removeMouseListener(deviceActionsListener);
			super.addMouseListener(l);
			if (deviceActionsListener != l) {
				super.addMouseListener(deviceActionsListener);
			}

		} else {
			super.addMouseListener(l);
		}
	}

	public void setInfoPanel(InfoPanel infoPanel) {
		this.infoPanel = infoPanel;
	}

	@Override
	public void onSelected(DumpNode selectedNode) {

		repaint();

	}

	@Override
	public void onRefreshed(DumpNode selectedNode) {

		repaint();

	}

	/**
	 * Undoes the constructor's key-dispatcher registration, which otherwise keeps this panel
	 * reachable from the focus manager, and stops the device listener if one was installed.
	 */
	public void close() {
		if (keyDispatcher != null && KeyboardFocusManager.getCurrentKeyboardFocusManager() != null) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		}
		if (deviceActionsListener != null) {
			deviceActionsListener.stop();
		}
	}

	/**
	 * Turns dump nodes into element records, lets the user pick which to keep and the target
	 * project, then adds each record to that project's zone. A failure on one element is logged
	 * and the rest continue; afterwards the project is marked changed and reselected, and the
	 * objects table is refreshed. Nothing happens without a dump selector, with no usable nodes,
	 * or when the chooser is cancelled or not approved.
	 */
	public void extractElements(DumpNode[] elements) {
		if (dumpHandler == null || elements == null) {
			_log.warn("can not extract null elements");
			return;
		}
		final ArrayList<ElementRecord> objectList = buildObjectList(elements);
		if (objectList == null || objectList.isEmpty()) {
			return;
		}
		ObjectChooser obj = new ObjectChooser(objectList);
		obj.setVisible(true);
		if (obj.isCanceled() || !obj.isApproved()) {
			return;
		}
		Domain projectToAdd = obj.getTargetProject();
		// The chooser's list is cast through the raw type, and every entry is treated as an
		// ElementRecord.
		ArrayList<ElementRecord> list = (ArrayList<ElementRecord>) (ArrayList) obj.getSelectedElements();
		for (ElementRecord elementRecord : list) {
			try {
				ZoneManager.getInstance().addToZone(projectToAdd.getName(), elementRecord);
			} catch (Exception e) {
				_log.warn("can not extract object." + e.getMessage(), e);
			}
		}
		projectToAdd.setChanged(true);
		ProjectManager.getInstance().updateSelection(projectToAdd);
		ObjectsTableModel.getInstance().fireTableDataChanged();
	}

	/**
	 * Produces at most 50 records. Null nodes and nodes whose clipped bounds are empty are
	 * skipped, and any exception on a node is logged and that node dropped.
	 */
	private ArrayList<ElementRecord> buildObjectList(DumpNode[] elements) {
		final ArrayList<ElementRecord> returnedRecordList = new ArrayList<ElementRecord>();

		for (DumpNode selectedNode : elements) {
			try {
				if (returnedRecordList.size() >= 50) {
					return returnedRecordList;
				}
				if (selectedNode == null) {
					continue;
				}
				ElementRecord objectToAdd = new ElementRecord();
				String guessedName = null;
				// get all properties
				if (selectedNode.isWeb()) {
					guessedName = extractWeb(selectedNode, objectToAdd, guessedName);

				} else {

					guessedName = extractNative(selectedNode, objectToAdd, guessedName);

				}

				// set image
				final FileImageItem imageToSave = new FileImageItem();
				// Clips the node's screen bounds to the snapshot: x and y are raised to 0, and the
				// right and bottom edges are lowered to the image size. Bounds at x -10, y 20 with
				// width 100 and height 50 on an 80-pixel-wide snapshot give (0,20,80,50).
				int overX = selectedNode.getScreenBounds().x;
				int overY = selectedNode.getScreenBounds().y;
				if (overX < 0) {
					overX = 0;
				}
				if (overY < 0) {
					overY = 0;
				}
				int overW = selectedNode.getScreenBounds().x + selectedNode.getScreenBounds().width;
				int overH = selectedNode.getScreenBounds().y + selectedNode.getScreenBounds().height;
				if (overW > snapshotImage.getWidth()) {
					overW = snapshotImage.getWidth();
				}
				if (overH > snapshotImage.getHeight()) {
					overH = snapshotImage.getHeight();
				}
				overW = overW - overX;
				overH = overH - overY;

				Rectangle region = new Rectangle(overX, overY, overW, overH);
				GestureConfig config = GestureConfig.forDevice(getDeviceModel(), -1, -1);
				RegionDetector detector = new RegionDetector(snapshotImage, new Rectangle(overX, overY, overW, overH),
						config.getTapTimeout(), config.getMinTapDistance(), config.getMaxTapDistance(), config.getTapRadius());
				// The detected region replaces the clipped bounds only when its area is smaller
				// than theirs and larger than 25 square pixels; a 6x5 result inside an 80x50 box
				// is used, but a 5x5 one is not.
				if (detector.detect(true)) {
					Rectangle newRect = detector.getRegion();
					if (newRect.width * newRect.height < region.width * region.height
							&& newRect.width * newRect.height > 25) {
						region = newRect;
					}
				}
				// Nodes whose clipped width or height is zero or negative are dropped here.
				if (overW <= 0 || overH <= 0) {
					continue;
				}
				// The record's image is the crop of the region, with its origin in snapshot pixels
				// and the scene file's name as source; getModel3 builds the scene at this point if
				// needed.
				BufferedImage extracted = ImageUtils.cloneImage(snapshotImage).getSubimage(region.x, region.y,
						region.width, region.height);
				imageToSave.setImage(extracted);
				imageToSave.setSettings(DefaultSettings.getDefault());
				imageToSave.setOriginatorName(getModel3().getFile().getName());
				imageToSave.setOriginatorX(region.x);
				imageToSave.setOriginatorY(region.y);
				objectToAdd.addImage(imageToSave);
				if (guessedName != null) {
					objectToAdd.setName(guessedName, false, true, true);
				}
				returnedRecordList.add(objectToAdd);

			} catch (Exception e) {
				_log.warn("can not extract object", e);
			}
		}
		return returnedRecordList;
	}

	/**
	 * Fills every platform's fields from the same node, each collector starting from the caller's
	 * guessedName. It then cross-copies the values of the connected device's platform and returns
	 * that platform's guessed name.
	 */
	private String extractNative(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		String iosName = collectIosProperties(selectedNode, objectToAdd, guessedName);
		String labelName = collectLabelProperties(selectedNode, objectToAdd, guessedName);
		String contentName = collectContentProperties(selectedNode, objectToAdd, guessedName);
		String androidName = collectAndroidProperties(selectedNode, objectToAdd, guessedName);

		DeviceType deviceModel = device.getDeviceType();
		applyDeviceFields(deviceModel, objectToAdd);

		String cssSelector = null;
		String pickedName = pickName(iosName, labelName, contentName, androidName, deviceModel);
		if (selectedNode.isClickable()) {
			String key = objectToAdd.getPropertyName(deviceModel);
			String value = objectToAdd.getPropertyValue(deviceModel);
			objectToAdd.setPropertyName("xpath", deviceModel);
			cssSelector = "//*[@" + key + "='" + value + "']";
			objectToAdd.setPropertyValue(cssSelector, deviceModel);
		}
		return pickedName;
	}

	// each platform takes the name guessed from its own property set
	private String pickName(String iosName, String labelName, String contentName, String androidName,
			DeviceType deviceModel) {
		// Any type other than the iOS types, BB and WP8 falls through to the Android guess.
		String propertyName;
		if (deviceModel == DeviceType.IOS_APP || deviceModel == DeviceType.IOS) {
			propertyName = iosName;
		}

		else if (deviceModel == DeviceType.BB) {
			propertyName = labelName;
		} else if (deviceModel == DeviceType.WP8) {
			propertyName = contentName;
		} else {
			propertyName = androidName;
		}
		return propertyName;
	}

	/**
	 * Treats null and "" alike, so empty values never overwrite other platforms' fields.
	 */
	private String nonEmptyOrNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * Copies each non-empty iOS value to the matching fields of the other platforms and points
	 * their property names at it. Later steps override earlier ones, so each property name ends on
	 * the last non-empty value in the order xpath, class, identifier, label, text, placeholder.
	 * With class and placeholder set, iOS ends on placeholder, Android on hint, and WP8 and BB
	 * stay on class.
	 */
	private void applyIosFields(ElementRecord objectToAdd) {
		String value = nonEmptyOrNull(objectToAdd.getIosXpath());
		if (value != null) {
			objectToAdd.setIosPropertyName("xpath");
			objectToAdd.setAndroidXpath(value);
			objectToAdd.setAndroidPropertyName("xpath");
			objectToAdd.setWp8Xpath(value);
			objectToAdd.setWp8PropertyName("xpath");
		}
		value = nonEmptyOrNull(objectToAdd.getIosClass());
		if (value != null) {
			objectToAdd.setIosPropertyName("class");
			objectToAdd.setAndroidClass(value);
			objectToAdd.setAndroidPropertyName("class");
			objectToAdd.setWp8Class(value);
			objectToAdd.setWp8PropertyName("class");
			objectToAdd.setBbClass(value);
			objectToAdd.setBbPropertyName("class");
		}
		value = nonEmptyOrNull(objectToAdd.getIosAccessibilityIdentifier());
		if (value != null) {
			objectToAdd.setIosPropertyName("accessibilityIdentifier");
			objectToAdd.setAndroidId(value);
			objectToAdd.setAndroidPropertyName("id");
			objectToAdd.setWp8Name(value);
			objectToAdd.setWp8PropertyName("name");
		}
		value = nonEmptyOrNull(objectToAdd.getIosAccessibilityLabel());
		if (value != null) {
			objectToAdd.setIosPropertyName("accessibilityLabel");
			objectToAdd.setAndroidContentDescription(value);
			objectToAdd.setAndroidPropertyName("contentDescription");
			objectToAdd.setWp8Content(value);
			objectToAdd.setWp8PropertyName("content");
		}
		value = nonEmptyOrNull(objectToAdd.getIosText());
		if (value != null) {
			objectToAdd.setIosPropertyName("text");
			objectToAdd.setAndroidText(value);
			objectToAdd.setAndroidPropertyName("text");
			objectToAdd.setWp8Text(value);
			objectToAdd.setWp8PropertyName("text");
			objectToAdd.setBbText(value);
			objectToAdd.setBbPropertyName("text");
		}
		value = nonEmptyOrNull(objectToAdd.getIosPlaceholder());
		if (value != null) {
			objectToAdd.setIosPropertyName("placeholder");
			objectToAdd.setAndroidHint(value);
			objectToAdd.setAndroidPropertyName("hint");
		}
	}

	/**
	 * Same cross-copying for Android values. With id and text set, every platform ends on text; a
	 * hint reaches only the iOS placeholder.
	 */
	private void applyAndroidFields(ElementRecord objectToAdd) {
		String value = nonEmptyOrNull(objectToAdd.getAndroidXpath());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("xpath");
			objectToAdd.setIosXpath(value);
			objectToAdd.setIosPropertyName("xpath");
			objectToAdd.setWp8Xpath(value);
			objectToAdd.setWp8PropertyName("xpath");
		}
		value = nonEmptyOrNull(objectToAdd.getAndroidClass());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("class");
			objectToAdd.setIosClass(value);
			objectToAdd.setIosPropertyName("class");
			objectToAdd.setWp8Class(value);
			objectToAdd.setWp8PropertyName("class");
			objectToAdd.setBbClass(value);
			objectToAdd.setBbPropertyName("class");
		}
		value = nonEmptyOrNull(objectToAdd.getAndroidId());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("id");
			objectToAdd.setIosAccessibilityIdentifier(value);
			objectToAdd.setIosPropertyName("accessibilityIdentifier");
			objectToAdd.setWp8Name(value);
			objectToAdd.setWp8PropertyName("name");
		}
		value = nonEmptyOrNull(objectToAdd.getAndroidContentDescription());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("contentDescription");
			objectToAdd.setIosAccessibilityLabel(value);
			objectToAdd.setIosPropertyName("accessibilityLabel");
			objectToAdd.setWp8Content(value);
			objectToAdd.setWp8PropertyName("content");
		}
		value = nonEmptyOrNull(objectToAdd.getAndroidText());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("text");
			objectToAdd.setIosText(value);
			objectToAdd.setIosPropertyName("text");
			objectToAdd.setWp8Text(value);
			objectToAdd.setWp8PropertyName("text");
			objectToAdd.setBbText(value);
			objectToAdd.setBbPropertyName("text");
		}
		value = nonEmptyOrNull(objectToAdd.getAndroidHint());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("hint");
			objectToAdd.setIosPlaceholder(value);
			objectToAdd.setIosPropertyName("placeholder");
		}
	}

	/**
	 * Same pattern for WP8 values; the content step renames Android and iOS as well, and the text
	 * step renames Android, iOS and BB.
	 */
	private void applyWp8Fields(ElementRecord objectToAdd) {
		String value = nonEmptyOrNull(objectToAdd.getWp8Xpath());
		if (value != null) {
			objectToAdd.setWp8PropertyName("xpath");
			objectToAdd.setAndroidXpath(value);
			objectToAdd.setAndroidPropertyName("xpath");
			objectToAdd.setIosXpath(value);
			objectToAdd.setIosPropertyName("xpath");
		}
		value = nonEmptyOrNull(objectToAdd.getWp8Class());
		if (value != null) {
			objectToAdd.setWp8PropertyName("class");
			objectToAdd.setAndroidClass(value);
			objectToAdd.setAndroidPropertyName("class");
			objectToAdd.setIosClass(value);
			objectToAdd.setIosPropertyName("class");
			objectToAdd.setBbClass(value);
			objectToAdd.setBbPropertyName("class");
		}
		value = nonEmptyOrNull(objectToAdd.getWp8Name());
		if (value != null) {
			objectToAdd.setWp8PropertyName("name");
			objectToAdd.setAndroidId(value);
			objectToAdd.setAndroidPropertyName("id");
			objectToAdd.setIosAccessibilityIdentifier(value);
			objectToAdd.setIosPropertyName("accessibilityIdentifier");
		}
		value = nonEmptyOrNull(objectToAdd.getWindowsPhoneContent());
		if (value != null) {
			objectToAdd.setAndroidPropertyName("contentDescription");
			objectToAdd.setIosAccessibilityLabel(value);
			objectToAdd.setIosPropertyName("accessibilityLabel");
			objectToAdd.setAndroidContentDescription(value);
			objectToAdd.setWp8PropertyName("content");
		}
		value = nonEmptyOrNull(objectToAdd.getWp8Text());
		if (value != null) {
			objectToAdd.setAndroidText(value);
			objectToAdd.setAndroidPropertyName("text");
			objectToAdd.setIosText(value);
			objectToAdd.setIosPropertyName("text");
			objectToAdd.setBbText(value);
			objectToAdd.setBbPropertyName("text");
		}
	}

	/**
	 * Only class and text exist for BB. Text runs second, so when both are set every platform ends
	 * on text.
	 */
	private void applyBbFields(ElementRecord objectToAdd) {
		String value = nonEmptyOrNull(objectToAdd.getBbClass());
		if (value != null) {
			objectToAdd.setBbPropertyName("class");
			objectToAdd.setAndroidClass(value);
			objectToAdd.setAndroidPropertyName("class");
			objectToAdd.setIosClass(value);
			objectToAdd.setIosPropertyName("class");
			objectToAdd.setWp8Class(value);
			objectToAdd.setWp8PropertyName("class");
		}
		value = nonEmptyOrNull(objectToAdd.getBbText());
		if (value != null) {
			objectToAdd.setBbPropertyName("text");
			objectToAdd.setAndroidText(value);
			objectToAdd.setAndroidPropertyName("text");
			objectToAdd.setIosText(value);
			objectToAdd.setIosPropertyName("text");
			objectToAdd.setWp8Text(value);
			objectToAdd.setWp8PropertyName("text");
		}
	}

	/**
	 * Any device type other than these five leaves the record exactly as the collectors filled it.
	 */
	private void applyDeviceFields(DeviceType deviceModel, ElementRecord objectToAdd) {
		if (deviceModel == DeviceType.IOS_APP || deviceModel == DeviceType.IOS) {
			applyIosFields(objectToAdd);
		} else if (deviceModel == DeviceType.ANDROID) {
			applyAndroidFields(objectToAdd);
		} else if (deviceModel == DeviceType.WP8) {
			applyWp8Fields(objectToAdd);
		} else if (deviceModel == DeviceType.BB) {
			applyBbFields(objectToAdd);
		}
	}

	/**
	 * NO_ID in any letter case counts as no id. The name guess prefers a non-empty hint, then
	 * non-empty text, then any id, then any content description; a non-null guessedName passed in
	 * is kept.
	 */
	private String collectAndroidProperties(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		String id = selectedNode.getPropertyValue("id");
		if (id != null && id.equalsIgnoreCase("NO_ID")) {
			id = null;
		}
		String text = selectedNode.getPropertyValue("text");
		String cls = selectedNode.getPropertyValue("class");
		String contentDescription = selectedNode.getPropertyValue("contentDescription");
		String hint = selectedNode.getPropertyValue("hint");
		objectToAdd.setAndroidContentDescription(contentDescription);
		objectToAdd.setAndroidText(text);
		objectToAdd.setAndroidId(id);
		objectToAdd.setAndroidClass(cls);
		objectToAdd.setAndroidHint(hint);
		objectToAdd.setAndroidDefined(true);

		if (hint != null && !hint.isEmpty()) {
			guessedName = guessedName == null ? hint : guessedName;
		} else if (text != null && !text.isEmpty()) {
			guessedName = guessedName == null ? text : guessedName;
		} else if (id != null) {
			guessedName = guessedName == null ? id : guessedName;
		} else if (contentDescription != null) {
			guessedName = guessedName == null ? contentDescription : guessedName;
		}
		return guessedName;
	}

	/**
	 * Maps WP8 properties by exact type name, so a later property of the same type overwrites an
	 * earlier one. The guess is the value of the first property the map yields, whatever its type.
	 */
	private String collectContentProperties(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		for (DumpProperty property : selectedNode.getProperties().values()) {
			if ("text".equals(property.getType())) {
				objectToAdd.setWp8Text(property.getValue());
			} else if ("name".equals(property.getType())) {
				objectToAdd.setWp8Name(property.getValue());
			} else if ("class".equals(property.getType())) {
				objectToAdd.setWp8Class(property.getValue());
			} else if ("content".equals(property.getType())) {
				objectToAdd.setWp8Content(property.getValue());
			}
			guessedName = guessedName == null ? property.getValue() : guessedName;
		}
		objectToAdd.setWp8Defined(true);
		return guessedName;
	}

	/**
	 * Both text and label feed the BB text, so when both exist, the one iterated last wins.
	 */
	private String collectLabelProperties(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		for (DumpProperty property : selectedNode.getProperties().values()) {
			if ("text".equals(property.getType()) || "label".equals(property.getType())) {
				objectToAdd.setBbText(property.getValue());
			} else if ("class".equals(property.getType())) {
				objectToAdd.setBbClass(property.getValue());
			}
			guessedName = guessedName == null ? property.getValue() : guessedName;
		}
		objectToAdd.setBbDefined(true);
		return guessedName;
	}

	/**
	 * Name precedence is text, accessibility label, identifier, placeholder, class, each taken
	 * only when non-empty.
	 */
	private String collectIosProperties(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		String text = selectedNode.getPropertyValue("text");
		String accessibilityLabel = selectedNode.getPropertyValue("accessibilityLabel");
		String iosId = selectedNode.getPropertyValue("accessibilityIdentifier");
		String hint = selectedNode.getPropertyValue("placeholder");
		String cls = selectedNode.getPropertyValue("class");
		objectToAdd.setIosText(text);
		objectToAdd.setIosAccessibilityLabel(accessibilityLabel);
		objectToAdd.setIosAccessibilityIdentifier(iosId);
		objectToAdd.setIosPlaceholder(hint);
		objectToAdd.setIosClass(cls);

		if (text != null && !text.isEmpty()) {
			guessedName = guessedName == null ? text : guessedName;
		} else if (accessibilityLabel != null && !accessibilityLabel.isEmpty()) {
			guessedName = guessedName == null ? accessibilityLabel : guessedName;
		} else if (iosId != null && !iosId.isEmpty()) {
			guessedName = guessedName == null ? iosId : guessedName;
		} else if (hint != null && !hint.isEmpty()) {
			guessedName = guessedName == null ? hint : guessedName;
		} else if (cls != null && !cls.isEmpty()) {
			guessedName = guessedName == null ? cls : guessedName;
		}
		objectToAdd.setIosDefined(true);
		return guessedName;
	}

	/**
	 * The first text, id or name property in map order becomes the web locator: its value is
	 * stored as is, and its trimmed value becomes the name guess. Without such a property, the
	 * record is not marked web-defined. Every property is then copied as a web property, with text
	 * values trimmed.
	 */
	private String extractWeb(DumpNode selectedNode, ElementRecord objectToAdd, String guessedName) {
		for (DumpProperty property : selectedNode.getProperties().values()) {
			if ("text".equals(property.getType())) {
				objectToAdd.setWebPropertyName("text");
			} else if ("id".equals(property.getType())) {
				objectToAdd.setWebPropertyName("id");
			} else if ("name".equals(property.getType())) {
				objectToAdd.setWebPropertyName("name");
			} else {
				continue;
			}
			guessedName = guessedName == null ? property.getValue().trim() : guessedName;
			objectToAdd.setWebPropertyValue(property.getValue());
			objectToAdd.setWebDefined(true);
			break;
		}
		for (DumpProperty property : selectedNode.getProperties().values()) {
			if ("text".equals(property.getType())) {
				objectToAdd.addWebProperty(property.getType(), property.getValue().trim());
			} else {
				objectToAdd.addWebProperty(property.getType(), property.getValue());
			}
		}
		return guessedName;
	}

	public void addListener(PointerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Only left-button drags in inspect mode reach the SelectionTool and the pointer listeners;
	 * drags before any accepted press send nothing to the listeners.
	 */
	@Override
	public void mouseDragged(MouseEvent event) {
		if (!inspectMode) {
			return;
		}
		if (rightButtonDown) {
			return;
		}
		if (selectionTool.drag(event.getPoint())) {
			repaint();
		}
		if (event != null && pressPoint != null) {
			notifyPointerDrag(event);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Point imagePoint = new Point((int) (e.getX() / scale), (int) (e.getY() / scale));
		notifyPointerMove(imagePoint);
		if (!inspectMode) {
			return;
		}
		if (hoverSuppressed) {
			return;
		}
		if (selectionTool.move(e.getPoint())) {
			repaint();
		}
		if (!ImageUtils.contains(image, imagePoint)) {
			selectionRect = null;
			return;
		}
		// The probe square's side and the detector settings come from the iPhone or Android
		// gesture config, chosen by device model. A square that would reach the right or bottom
		// edge is not probed; with a side of 5 on a 1080-wide frame, probing stops from x 1075 on.
		GestureConfig gestureConfig = getDeviceModel() == com.torlelin.imagestudio.model.DeviceType.IPHONE ? GestureConfig.iphoneConfig : GestureConfig.androidConfig;
		if (imagePoint.x + gestureConfig.getSwipeRetries() >= image.getWidth()
				|| imagePoint.y + gestureConfig.getSwipeRetries() >= image.getHeight()) {
			return;
		}
		RegionDetector rect = new RegionDetector(image, new Rectangle(imagePoint.x, imagePoint.y,
				gestureConfig.getSwipeRetries(), gestureConfig.getSwipeRetries()), gestureConfig.getSwipeTimeout(),
				gestureConfig.getScrollStep(), gestureConfig.getFlingDistance(), gestureConfig.getDragDistance());
		// A found region becomes the hover rectangle; when none is found, the previous one stays.
		if (rect.start()) {
			selectionRect = rect.getRegion();
			repaint();
		}
	}

	@Override
	public boolean isLocked() {
		return inspectMode;
	}

	public Scene getScene() {
		return getModel3();
	}

	/**
	 * True only when the selector has a selected node and that node is clickable.
	 */
	private boolean isWebElementSelected() {
		boolean webMode = false;
		if (dumpHandler != null) {
			if (dumpHandler.getSelected() != null) {
				webMode = dumpHandler.getSelected().isClickable();
			}
		}
		return webMode;
	}
	
	/**
	 * Reused web popup item that setLayoutListener rewires.
	 */
	private final JMenuItem addToLayoutItem = new JMenuItem();

	/**
	 * Strips every listener from the item and removes it from webPopup, then with a non-null
	 * listener re-adds it as the last entry. On macOS it also clears always-on-top on the window
	 * holding this panel, so the panel must be inside a window at that point.
	 */
	public void setLayoutListener(ActionListener layoutListener) {
		addToLayoutItem.removeAll();
		for (ActionListener l : addToLayoutItem.getActionListeners()) {
			addToLayoutItem.removeActionListener(l);
		}
		webPopup.remove(addToLayoutItem);
		if (layoutListener != null) {
			addToLayoutItem.removeActionListener(layoutListener);
			addToLayoutItem.setText("Add to layout");
			addToLayoutItem.setActionCommand("Add to layout");
			addToLayoutItem.addActionListener(layoutListener);
			webPopup.add(addToLayoutItem);
			if(Platform2.isOsx()){
				SwingUtilities.getWindowAncestor(this).setAlwaysOnTop(false);
			}
		}
	}
	
	/**
	 * Enabled or disabled each time the web popup opens, in handlePopupTrigger; its behaviour
	 * comes from MenuSelectionListener.
	 */
	ActionMenuItem showInBrowserItem = new MenuSelectionListener(this);

	@Override
	public SceneInfo getModel() {
		return getScene();
	}
	
	
}
