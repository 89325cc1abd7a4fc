/*
 * Abstract port descriptor that pairs a number with a name and holds the shared constants callers
 * use. Each constant is a StandardPort, so matching between them is by identity. MuxConnection
 * uses name() to label a unix-socket tunnel.
 */
package com.torlelin.device.ios.usbmux;

public abstract class Port {
    public static final StandardPort SSH = new StandardPort(22, "ssh");
    public static final StandardPort JAILBREAK = new StandardPort(6578, "jailbreak");
    public static final StandardPort OLD_UI = new StandardPort(37265, "old_ui");
    public static final StandardPort UI = new StandardPort(37266, "ui");
    public static final StandardPort WEB = new StandardPort(3001, "web");
    public static final StandardPort MAIN = new StandardPort(6579, "main");

    public static final StandardPort INSTRUMENTATION = new StandardPort(6580, "instrumentation");
    public static final StandardPort INSTRUMENTATION2 = new StandardPort(7654, "instrumentation2");
    public static final StandardPort XCTEST = new StandardPort(6670, "xctest");
    public static final StandardPort XCTEST_IMAGES = new StandardPort(6671, "xctestImages");

    public static final StandardPort AGENT = new StandardPort(4000, "agent");
    public static final StandardPort LOCKDOWN = new StandardPort(62078, "lockdown");
    public static final StandardPort DYNAMIC = new StandardPort(-1, "dynamic");

    private final int port;

    protected Port(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public abstract String name();

    /**
     * StandardPort implements this as identity, so only the same constant matches.
     */
    public abstract boolean matches(StandardPort other);
}
