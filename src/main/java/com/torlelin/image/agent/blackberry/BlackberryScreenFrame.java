/*
 * Shows a live device screen in a window and turns user input into device commands. Frames arrive
 * through onFrame and are drawn by screenPanel; keys go through a global ScreenKeyDispatcher,
 * mouse input through ScreenMouseListener and toolbar clicks through key listeners, all acting on
 * the session set by setSession. Connection state comes from onReaderResult, and the spy button
 * starts the dump flow of SpyButtonListener. Several helper classes read the package-private
 * session and spyButton fields directly.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ReaderListener;
import com.torlelin.image.roll.RollManager;
import com.torlelin.imagestudio.model.DeviceType;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.Borders;
import imagestudio.actions.ActionRecorder;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.DeviceScreenFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class BlackberryScreenFrame extends DeviceScreenFrame implements FrameListener, ReaderListener
{
	private JToolBar toolBar = new JToolBar();
	private JToolBar directionToolBar = new JToolBar();
	private JButton menuButton = new JButton();
	private JButton backButton = new JButton();
	private JButton callButton = new JButton();
	private JButton endCallButton = new JButton();
	private JButton upButton = new JButton();
	private JButton downButton = new JButton();
	private JButton leftButton = new JButton();
	private JButton rightButton = new JButton();

	/**
	 * Package-private so the spy listener and dump threads can change its selection.
	 */
	JToggleButton spyButton = new JToggleButton();
	/**
	 * Null until setSession; the input handlers check it and do nothing while it is null.
	 */
	BlackBerryDevice2 session;

	/**
	 * Size of the last frame drawn; a change triggers resizing and re-centering in onFrame.
	 */
	private Dimension lastImageSize = null;

	/**
	 * Last reported connection state, false at start.
	 */
	private boolean connected = false;
	
	/**
	 * Builds the UI, then registers a key dispatcher with the global focus manager; it sees keys
	 * for every window, so it checks itself whether this frame is active.
	 */
	public BlackberryScreenFrame(AbstractDevice device)
	{
		super(device,DeviceType.BB);
		setUndecorated(false);
		
		JRootPane rp = getRootPane();
		rp.setUI(new AlloyRootPaneUI());
		rp.setBorder(Borders.windowBorder);
		rp.setWindowDecorationStyle(JRootPane.FRAME);
		
		initialize();
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		ScreenKeyDispatcher dispatcher = new ScreenKeyDispatcher(this);
		manager.addKeyEventDispatcher(dispatcher);
	}
	public BlackBerryDevice2 getDeviceScreen()
	{
		return session;
	}

	@Override
	public AbstractDevice getDevice()
	{
		return getDeviceScreen();
	}

	/**
	 * Replaces the session and notifies the base class through onDeviceChanged.
	 */
	public void setSession(BlackBerryDevice2 session)
	{
		this.session = session;
		
		onDeviceChanged();
	}
	
	/**
	 * Resizes the window only when the frame size differs from the last one. A frame taller than
	 * 80% of the screen is scaled down: with a 1080-pixel screen and a 640x1280 frame, s = 864 /
	 * 1280 = 0.675 and the panel becomes 432x864. The image is passed to screenPanel on every
	 * call.
	 */
	@Override
	public void onFrame(DeviceFrame deviceFrame)
	{
		Dimension dimension = new Dimension(deviceFrame.getWidth(), deviceFrame.getHeight());
		BufferedImage image = deviceFrame.image;
		
		boolean isVertical = dimension.width > dimension.height;
		
		if (lastImageSize == null || !dimension.equals(lastImageSize)) {
			screenPanel.setPreferredSize(dimension);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (screenSize.height*0.8 < dimension.height) {
				double s = (screenSize.height*0.8) / dimension.height;
				screenPanel.setBaseScale(s);
				screenPanel.setPreferredSize(new Dimension((int) (dimension.getWidth() * s), (int) (dimension.getHeight() * s)));
			}
			pack();
			setLocationRelativeTo(ApplicationController.getInstance().getFrame());
			this.toFront();
			lastImageSize = dimension;
		}
		screenPanel.updateImage(dimension, image, isVertical);
	}

	@Override
	public void onEvent(Object adapterWrapper, Object eventArgs)
	{
	}

	/**
	 * Acts only on a change of state; on disconnect it clears the session's connection, so it
	 * expects a session to be set.
	 */
	@Override
	public void onReaderResult(Device device, boolean isConnected)
	{
		if (connected != isConnected) {
			this.connected = isConnected;
			if (!connected)
				session.setConnection((BlackBerryConnection) null);
			screenPanel.setConnected(connected);
		}
	}

	/**
	 * Buttons are made non-focusable so clicking them does not take keyboard focus from the
	 * screen.
	 */
	@Override
	public void initialize()
	{
		menuButton.setFocusable(false);
		
		menuButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/menu"));
		menuButton.setToolTipText("Menu");
		backButton.setFocusable(false);
		backButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/back"));
		backButton.setToolTipText("Back");
		callButton.setFocusable(false);
		callButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/call"));
		callButton.setToolTipText("Call");
		endCallButton.setFocusable(false);
		endCallButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/Hang_24"));
		endCallButton.setToolTipText("End call");
		upButton.setFocusable(false);
		upButton.setToolTipText("");
		upButton.setText("");
		downButton.setFocusable(false);
		downButton.setToolTipText("Down");
		downButton.setText("Down");
		leftButton.setFocusable(false);
		leftButton.setToolTipText("Left");
		leftButton.setText("Left");
		rightButton.setFocusable(false);
		rightButton.setToolTipText("Right");
		rightButton.setText("Right");
		
		   
		// The first code is sent to the device and the second is what the key recorder stores; the
		// arrow buttons use the repeat listener, which sends only arrow keys.
		bindKeyPress (menuButton, 4098, KeyEvent.VK_F12);
		bindKeyPress (backButton, KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
		bindKeyPress (callButton, KeyEvent.VK_CONTROL, KeyEvent.VK_F3);
		bindKeyPress (endCallButton, KeyEvent.VK_ALT, KeyEvent.VK_F4);
		bindKeyRepeat(upButton,KeyEvent.VK_UP, KeyEvent.VK_UP);
		bindKeyRepeat(downButton, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN);
		bindKeyRepeat(leftButton,KeyEvent.VK_LEFT, KeyEvent.VK_LEFT);
		bindKeyRepeat(rightButton,KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT);
		
		
		toolBar.add(menuButton);
		toolBar.add(backButton);	
		toolBar.add(callButton);
		toolBar.add(endCallButton);
		
		spyButton.setFocusable(false);
		spyButton.setText(null);
		spyButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/spy"));
		spyButton.setToolTipText("Object Spy");
		spyButton.addActionListener(new SpyButtonListener(this));
		toolBar.add(spyButton);
		
		// Object spy is disabled in manual mode outside trial, or when the manual multiplier is
		// enabled.
		if ((StudioConfig.manualMode && !StudioConfig.trialMode) || RollManager.isManualMultiplierEnabled()) {
			spyButton.setEnabled(false);
		}
		
		directionToolBar.add(upButton);
		directionToolBar.add(downButton);
		directionToolBar.add(leftButton);
		directionToolBar.add(rightButton);
		
		toolBar.setFloatable(false);
		directionToolBar.setFloatable(false);
		setIconImage(ActionRecorder.loadIcon("/imagestudio/resources/AddDeviceAction").getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new FrameWindowListener(this));
		setLayout(new BorderLayout());
		
		// Both toolbars sit below the screen, with the status bar above and the screen panel in
		// the centre.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolBar,BorderLayout.NORTH);
		panel.add(directionToolBar,BorderLayout.SOUTH);
		add(panel, BorderLayout.SOUTH);
		add(statusBar, BorderLayout.NORTH);
		
		JComponent viewer = screenPanel;
		add(viewer, BorderLayout.CENTER);

		pack();
		
		// One listener handles press, drag, release and wheel, on the screen panel only.
		ScreenMouseListener mouseListener = new ScreenMouseListener(this);
		viewer.addMouseMotionListener(mouseListener);
		viewer.addMouseListener(mouseListener);
		viewer.addMouseWheelListener(mouseListener);
	}
	
	private void bindKeyPress(JButton button, int keyCode,int displayKey)
	{
		button.addActionListener(new KeyButtonListener(this,keyCode,displayKey));
	}

	private void bindKeyRepeat(JButton button, int keyCode, int displayKey)
	{
		button.addActionListener(new KeyButtonRepeatListener(this,keyCode,displayKey));
	}
	/**
	 * Uses the window title as the device name.
	 */
	public String getDeviceName()
	{
		return getTitle();
	}
	@Override
	protected void refreshScreen()
	{
		throw new UnsupportedOperationException("Unimplemented yet!");
		
	}
	
	protected ActionListener getBrowserTabs()
	{
		throw new UnsupportedOperationException("Unimplemented yet!");
	}
}
