/*
 * Shows a live iOS device screen in a window, with a toolbar of device actions, and reacts to
 * frame, reader and state events. Frames arrive through onFrame and are stored in currentFrame.
 * ScreenUpdateTask then draws them on the Swing event thread by calling updateScreen, which
 * resizes the view whenever the frame size changes. The helper listener classes in this package
 * read and write its package-visible fields, such as session, device, currentFrame and the spy
 * controls.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ReaderListener;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.image.roll.RollManager;
import com.torlelin.licenseutil.LicenseManager3;

import imagestudio.actions.ActionRecorder;
import imagestudio.app.widget.infra.InfraButton;
import imagestudio.panels.BaseDevicePanel;
import imagestudio.panels.buttons.UnlockButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class IPhoneDevicePanel extends BaseDevicePanel implements FrameListener, ReaderListener, StateCallback {

    public IPhoneDevicePanel(AbstractDevice device) {
        super(device, com.torlelin.imagestudio.model.DeviceType.IPHONE);
        // Stored before initialize runs, because initialize reads this.device for the inspect and
        // unlock buttons.
        this.device = (BaseIosDevice)device;

        initialize();

        initComponents();
        layoutComponents();
        initListeners();
    }

    @Override
    public void setContext(Object session, Object device)
    {
        // Replaces the device given to the constructor; both casts throw ClassCastException for
        // objects of other types, while a null session is simply stored.
        this.device = ((BaseIosDevice)device);
        this.session = ((AbstractIPhoneAgent)session);
        if (this.session == null) {
            return;
        }
    }

    /**
     * True once updateScreen has handled at least one frame; nothing in this class sets it back to
     * false.
     */
    public boolean isScreenReady() {
        return this.screenReady;
    }

    @Override
    public void initialize() {
        super.initialize();

        // Inspect is offered when the device needs no non-instrumented dump, or when isNonInstrumented
        // reports true.
        inspectButton.setEnabled(!this.device.supportsNonInstrumentedDump() || this.device.isNonInstrumented());
        exitButton.setFocusable(false);
        exitButton.setText(null);
        exitButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/ExitAction.24"));
        exitButton.setToolTipText("Exit application");
        unlockButton = new UnlockButton(this.device, HardwareKey.Unlock);
        unlockButton.setFocusable(false);
        unlockButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/Unlock"));
        unlockButton.setToolTipText("Unlock the device");
        unlockButton.setPreferredSize(buttonSize);
    }

    protected JComponent buildToolBar() {
        toolBar.setFloatable(false);
        toolBar.add(inspectButton);
        toolBar.addSeparator();
        toolBar.add(statusBar);
        // The spy toggle is hidden when the license has locked features, or in manual mode outside
        // trial mode without the manual multiplier; otherwise it is shown. For example, manualMode
        // true, trialMode false and the multiplier disabled give false.
        boolean visible;
        if (LicenseManager3.getCurrentLicense().isFeatureLocked()) {
            visible = false;
        } else {
            visible = StudioConfig.manualMode && !StudioConfig.trialMode && !RollManager.isManualMultiplierEnabled() ? false : true;
        }
        if (visible) {
            toolBar.add(spyToggle);
        }
        if (StudioConfig.manualMode) {
            toolBar.add(manualButton);
        }
        toolBar.addSeparator();
        toolBar.add(recordButton);
        toolBar.addSeparator();

        toolBars.add(toolBarPanel);

        // Tap, swipe and rotate buttons are added only for physical devices, not emulators.
        if (!device.isEmulator()) {
            toolBars.add(tapButton);
            toolBars.add(swipeButton);
        }
        toolBars.add(unlockButton);
        // The web view button needs a physical device in automation mode; its checkbox also needs
        // tracking enabled, and only then gets the listener that forwards its state to the device.
        if ((!device.isEmulator()) && (device.isAutomation()))
        {
            toolBars.add(this.webViewButton);
            if (this.device.trackingEnabled)
           {
                this.webViewCheckBox.setEnabled(true);
                bindUnlockListener();
                toolBars.add(this.webViewCheckBox);
            }
        }
        if (!device.isEmulator()) {
            toolBars.add(rotateButton);
        }
        toolBars.add(homeButton);
        toolBars.add(settingsButton);

        addToolBarItems();

        return toolBar;
    }

    private void bindUnlockListener()
    {
        this.webViewCheckBox.addActionListener(new SelectionToggleListener(this));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Closing the window starts the session shutdown through PanelCloseListener.
        addWindowListener(new PanelCloseListener(this));
        exitButton.addActionListener(new CloseAppListener(this));
        spyToggle.addActionListener(createSpyListener());

        screenView.installDeviceActions(device);
        keyDispatcher = new DeviceKeyDispatcher(device, this);
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Registered with the current KeyboardFocusManager, so the dispatcher sees key events
        // before normal focus delivery, whichever component has focus.
        keyboardFocusManager.addKeyEventDispatcher(keyDispatcher);

        _log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
    }

    protected ActionListener createSpyListener()
    {
        return new ObjectSpyToggleListener(this);
    }

    public String getDeviceName() {
        return this.device.getDeviceInfo().toString();
    }

    @Override
    public void onFrame(DeviceFrame newFrame) {
        // May be called off the Swing thread; only the latest frame is kept, and each queued
        // ScreenUpdateTask draws whatever currentFrame holds when it runs, so frames arriving in
        // quick succession can be skipped.
        this.currentFrame = newFrame;
        SwingUtilities.invokeLater(new ScreenUpdateTask(this));
    }

    final void updateScreen(DeviceFrame frame)
    {
        Dimension newSize = new Dimension(frame.getWidth(), frame.getHeight());
        BufferedImage image = frame.image;
        boolean landscape = newSize.width > newSize.height;
        this.screenReady = true;
        // deviceSize starts at 0x0, so the first non-empty frame always enters this branch; later
        // frames enter only when the size changes, as on rotation.
        if ((newSize.width != this.deviceSize.width) || (newSize.height != this.deviceSize.height))
        {
            if (this.screenView != null) {
                this.screenView.setPreferredSize(newSize);
            }
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();

            double maxLength = Math.max(newSize.width, newSize.height);

            // Scales the longer side to 80% of the monitor height. For example, on a
            // 1080-pixel-high screen a 750x1334 frame gives a scale of 864/1334, about 0.648, and
            // a scaled size of about 485x864.
            double scale = screenSize.height * 0.8D / maxLength;
            Dimension scaledSize = new Dimension((int)(newSize.getWidth() * scale), (int)(newSize.getHeight() * scale));
            if (this.screenView != null)
            {
                // With fitToWindow the view keeps its native size and a scale of 1.0, while the
                // panel itself gets the scaled size; otherwise the view itself is scaled.
                if (fitToWindow)
                {
                    this.screenView.setBaseScale(1.0D);
                    this.screenView.setPreferredSize(newSize);
                    setPreferredSize(scaledSize);
                }
                else
                {
                    this.screenView.setBaseScale(scale);
                    this.screenView.setPreferredSize(scaledSize);
                }
            }
            toolBar.revalidate();

            pack();

            // Recorded only after the layout update, so the size check above compares against the
            // last applied size; the size is also published as a width x height string, such as
            // 750x1334.
            this.deviceSize.setSize(newSize.width, newSize.height);

            DeviceInfoProvider.getInstance().getGenericInfo(this.device).setScreenSize(newSize.width + "x" + newSize.height);
        }
        if (this.screenView != null) {
            this.screenView.updateImage(newSize, image, landscape);
        }
    }

    @Override
    public void onStateChanged(boolean isEnabled) {
        if (this.screenView != null)
        {
            this.screenView.setEnabled(isEnabled);
            this.screenView.repaint();
        }
    }

    @Override
    public void onReaderResult(Device device, boolean ready)
    {
        if (this.screenView != null)
        {
            this.screenView.setConnected(ready);
            this.screenView.repaint();
        }
    }

    private static Logger _log = Logger.getLogger(IPhoneDevicePanel.class);
    boolean pendingRefresh = false;
    long lastTimestamp = -1L;

    private JButton exitButton = new InfraButton();

    AbstractIPhoneAgent session;
    BaseIosDevice device;

    private Dimension deviceSize = new Dimension(0, 0);
    private boolean screenReady = false;
}
