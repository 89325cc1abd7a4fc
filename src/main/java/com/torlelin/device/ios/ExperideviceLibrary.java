/*
 * Binds Java static methods straight to functions of the native experidevice library through JNA
 * direct mapping. Loading and registration happen once, during class initialization, and after
 * that each call crosses directly into native code. Most functions come in pairs: a deprecated
 * form that takes raw Pointer arguments, and a typed form that takes Strings, handle classes, NIO
 * buffers and references. Both forms of a pair bind to the same native symbol. Calls that produce
 * a handle take a PointerByReference out-parameter, later calls take the matching handle type, and
 * callback interfaces let native code call back into Java.
 */
package com.torlelin.device.ios;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Library serves only as a JNA marker interface here; every method is static and bound by direct
 * mapping, not reached through an interface proxy.
 */
public class ExperideviceLibrary implements Library {
    /**
     * JNA maps this base name to a platform file, such as libexperidevice.so,
     * libexperidevice.dylib or experidevice.dll, and searches its library paths for it.
     */
    public static final String JNA_LIBRARY_NAME = "experidevice";
    /**
     * Static initializers run in text order, so this field is set before the register call below.
     * If the library cannot be loaded, class initialization fails and no method of this class can
     * be used. JNA caches instances by name, so repeated lookups share one loaded library.
     */
    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(ExperideviceLibrary.JNA_LIBRARY_NAME);
    static {
        // Binds each static native method of this class to the library function with the same
        // name. Overloads therefore share one symbol, and renaming a Java method breaks its
        // binding. Each parameter and return type must be one that direct mapping supports.
        Native.register(ExperideviceLibrary.class, JNA_NATIVE_LIB);
    }

    /**
     * Result codes and message kinds share one pool of ints. The lockdown, connection, service,
     * unknown, invalid-argument, timeout, no-page and internal-prefix codes are negative.
     * INSTRUMENTS_ERROR is 2 and sits among the non-negative values 0 to 7.
     */
    public static final int EXPERIDEVICE_LOCKDOWN_ERROR = -5;
    public static final int EXPERIDEVICE_WEBINSPECTOR_NO_PAGE = -50;
    public static final int EXPERIDEVICE_CONNECTION_ERROR = -3;
    public static final int EXPERIDEVICE_WEBINSPECTOR_RESULT = 5;
    public static final int EXPERIDEVICE_INSTRUMENTS_RUN_TASK_RESPONSE = 6;
    public static final int EXPERIDEVICE_UNKNOWN_ERROR = -2;
    public static final int EXPERIDEVICE_INSTRUMENTS_IS_ALIVE_QUERY = 3;
    public static final int EXPERIDEVICE_INTERNAL_ERROR_PREFIX = -10000;
    public static final int EXPERIDEVICE_INSTRUMENTS_MESSAGE = 0;
    public static final int EXPERIDEVICE_CONNECTION_TIMEOUT = -60;
    public static final int EXPERIDEVICE_SERVICE_ERROR = -4;
    public static final int EXPERIDEVICE_INSTRUMENTS_IS_CLOSING = 4;
    public static final int EXPERIDEVICE_INSTRUMENTS_APP_STATE_NOTIF = 7;
    public static final int EXPERIDEVICE_INVALID_ARG = -1;
    /**
     * Equal to INSTRUMENTS_MESSAGE, which is also 0, so a zero can only be read correctly once it
     * is known whether it is a result code or a message type.
     */
    public static final int EXPERIDEVICE_SUCCESS = 0;
    public static final int EXPERIDEVICE_INSTRUMENTS_NOTIFICATION = 1;
    public static final int EXPERIDEVICE_INSTRUMENTS_ERROR = 2;
    /**
     * Each deprecated Pointer overload passes its address unchanged to the same native function as
     * its typed twin; the typed form only adds compile-time checks. The callback object must stay
     * strongly reachable from Java while native code may invoke it, because JNA frees the native
     * stub once the object is collected.
     */
    @Deprecated public static native void start_resource_usage_info(Pointer instruments, final ExperideviceLibrary$on_resource_usage_message resource_usage_message);
    public static native void start_resource_usage_info(ExperideviceLibrary$experi_instruments_t instruments, final ExperideviceLibrary$on_resource_usage_message resource_usage_message);
    @Deprecated public static native void stop_resource_usage_info(Pointer instruments);
    public static native void stop_resource_usage_info(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void enable_restart_dtservicehub(Pointer instruments);
    public static native void enable_restart_dtservicehub(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void disable_restart_dtservicehub(Pointer instruments);
    public static native void disable_restart_dtservicehub(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void dtservicehub_restart_now(Pointer instruments);
    public static native void dtservicehub_restart_now(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native int enable_sampling_pid(Pointer instruments, long pid);
    public static native int enable_sampling_pid(ExperideviceLibrary$experi_instruments_t instruments, long pid);
    @Deprecated public static native int disable_sampling_pid(Pointer instruments, long pid);
    public static native int disable_sampling_pid(ExperideviceLibrary$experi_instruments_t instruments, long pid);
    /**
     * Returns a raw native address; JNA neither reads nor frees the memory behind it, so a null
     * check and any decoding happen on the Java side.
     */
    @Deprecated public static native Pointer sample_energy_attributes_of_pid(Pointer instruments, long pid);
    public static native Pointer sample_energy_attributes_of_pid(ExperideviceLibrary$experi_instruments_t instruments, long pid);
    @Deprecated public static native Pointer sample_energy_attributes_of_enabled_pids(Pointer instruments);
    public static native Pointer sample_energy_attributes_of_enabled_pids(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native Pointer get_applications_info(Pointer device_id);
    /**
     * JNA copies the String into temporary native memory using its default encoding, and that copy
     * lives only for the duration of the call. The deprecated Pointer form instead passes memory
     * the caller already owns.
     */
    public static native Pointer get_applications_info(String device_id);
    public static native void experifree(Pointer ptr);
    @Deprecated public static native int retrieve_app_path(Pointer device_id, Pointer bundle_id, PointerByReference app_path, IntByReference path_length);
    /**
     * PointerByReference acts as an out-parameter: JNA passes the address of a pointer-sized slot
     * that native code may fill, and getValue() reads it back after the call returns. The
     * IntBuffer replaces the deprecated form's IntByReference for path_length.
     */
    public static native int retrieve_app_path(String device_id, String bundle_id, PointerByReference app_path, IntBuffer path_length);
    @Deprecated public static native int get_device_crash_log(Pointer device_id, Pointer output_folder);
    public static native int get_device_crash_log(String device_id, String output_folder);
    @Deprecated public static native int create_experishotr(Pointer device_id, Pointer screenshotr);
    /**
     * Passing a null literal as device_id makes this overload and the Pointer one below equally
     * specific, so the call fails to compile unless the null is cast to String or Pointer. The
     * same holds for the other String/Pointer pairs below.
     */
    public static native int create_experishotr(String device_id, PointerByReference screenshotr);
    public static native int create_experishotr(Pointer device_id, PointerByReference screenshotr);
    @Deprecated public static native int get_one_screen(Pointer screenshotr, PointerByReference image_data, LongByReference image_size);
    /**
     * JNA passes the address wrapped by the PointerType handle. A handle built with the
     * no-argument constructor wraps a null address.
     */
    public static native int get_one_screen(ExperideviceLibrary$experi_screenshotr_t screenshotr, PointerByReference image_data, LongBuffer image_size);
    @Deprecated public static native int get_one_sliced_screen(Pointer screenshotr, PointerByReference image_data, LongByReference image_size, PointerByReference sliced_image_data, LongByReference sliced_image_size, int width, int height, int compression_rate);
    /**
     * width, height and compression_rate are passed by value. The two reference-and-buffer pairs
     * give native code places to write two image pointers and their sizes.
     */
    public static native int get_one_sliced_screen(ExperideviceLibrary$experi_screenshotr_t screenshotr, PointerByReference image_data, LongBuffer image_size, PointerByReference sliced_image_data, LongBuffer sliced_image_size, int width, int height, int compression_rate);
    @Deprecated public static native int get_one_cached_screen(Pointer screenshotr, PointerByReference image_data, LongByReference image_size, PointerByReference sliced_image_data, LongByReference sliced_image_size, int width, int height, int compression_rate);
    public static native int get_one_cached_screen(ExperideviceLibrary$experi_screenshotr_t screenshotr, PointerByReference image_data, LongBuffer image_size, PointerByReference sliced_image_data, LongBuffer sliced_image_size, int width, int height, int compression_rate);
    @Deprecated public static native int set_experishotr_cached_params(Pointer screenshotr, int width, int height, int compression_rate);
    public static native int set_experishotr_cached_params(PointerByReference screenshotr, int width, int height, int compression_rate);
    @Deprecated public static native int get_one_compressed_screen(Pointer screenshotr, PointerByReference image_data, LongByReference image_size, int compression_rate);
    public static native int get_one_compressed_screen(ExperideviceLibrary$experi_screenshotr_t screenshotr, PointerByReference image_data, LongBuffer image_size, int compression_rate);
    @Deprecated public static native void clean_experishotr(Pointer screenshotr);
    public static native void clean_experishotr(ExperideviceLibrary$experi_screenshotr_t screenshotr);
    @Deprecated public static native void enable_xcode6_mode(Pointer instruments);
    public static native void enable_xcode6_mode(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void enable_ios8_mode(Pointer instruments);
    public static native void enable_ios8_mode(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native int enqueue_automation_command(Pointer instruments, Pointer command);
    public static native int enqueue_automation_command(ExperideviceLibrary$experi_instruments_t instruments, final String command);
    @Deprecated public static native int create_instruments(Pointer device_id, int debugging_port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, Pointer instruments);
    /**
     * The callback receives an int type and a message pointer and returns an int to native code.
     * If it is invoked on a native-owned thread, JNA attaches that thread to the JVM for the
     * duration of the call.
     */
    public static native int create_instruments(final String device_id, int debugging_port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, PointerByReference instruments);
    public static native int create_instruments(Pointer device_id, int debugging_port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, PointerByReference instruments);
    @Deprecated public static native int run_instruments(Pointer instruments, Pointer bundle_id, Pointer app_path, Pointer document_path);
    public static native int run_instruments(ExperideviceLibrary$experi_instruments_t instruments, final String bundle_id, final String app_path, final String document_path);
    @Deprecated public static native int launch_via_instruments(Pointer instruments, Pointer bundle_id, Pointer args);
    public static native int launch_via_instruments(ExperideviceLibrary$experi_instruments_t instruments, final String bundle_id, final String args);
    @Deprecated public static native void clean_instruments(Pointer instruments);
    public static native void clean_instruments(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native int monitor_instruments_connection(Pointer instruments);
    public static native int monitor_instruments_connection(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void send_home(Pointer instruments);
    public static native void send_home(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native int getPidForProcess(Pointer instruments, Pointer appName);
    public static native int getPidForProcess(ExperideviceLibrary$experi_instruments_t instruments, String appName);
    @Deprecated public static native Pointer instrumens_get_running_processes(Pointer instruments);
    public static native Pointer instrumens_get_running_processes(ExperideviceLibrary$experi_instruments_t instruments);
    @Deprecated public static native void killPid(Pointer instruments, long pid);
    public static native void killPid(ExperideviceLibrary$experi_instruments_t instruments, long pid);
    @Deprecated public static native int processIdentifierForBundleIdentifier(Pointer instruments, Pointer bundle_id);
    public static native int processIdentifierForBundleIdentifier(ExperideviceLibrary$experi_instruments_t instruments, String bundle_id);
    @Deprecated public static native int webinspector_create(Pointer device_id, int timeout, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int no_automation, Pointer instruments);
    public static native int webinspector_create(final String device_id, int timeout, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int no_automation, PointerByReference instruments);
    public static native int webinspector_create(Pointer device_id, int timeout, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int no_automation, PointerByReference instruments);
    @Deprecated public static native int webinspector_create_with_sleep(final Pointer device_id, int port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int timeout_millis, Pointer instruments, int sleep_millis);
    public static native int webinspector_create_with_sleep(final String device_id, int port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int timeout_millis, PointerByReference instruments, int sleep_millis);
    public static native int webinspector_create_with_sleep(final Pointer device_id, int port, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int timeout_millis, PointerByReference instruments, int sleep_millis);
    @Deprecated public static native int webinspector_send_command(Pointer cmd, Pointer instruments, int command_id);
    /**
     * Despite its name, the instruments parameter of the typed webinspector calls is an
     * experi_webinspector_t, not an experi_instruments_t, so the two handle kinds cannot be mixed
     * up at compile time.
     */
    public static native int webinspector_send_command(String cmd, ExperideviceLibrary$experi_webinspector_t instruments, int command_id);
    @Deprecated public static native int webinspector_send_command_to_tab(Pointer cmd, int tab_id, Pointer instruments, int command_id);
    public static native int webinspector_send_command_to_tab(String cmd, int tab_id, ExperideviceLibrary$experi_webinspector_t instruments, int command_id);
    @Deprecated public static native int webinspector_navigate(int tab_id, Pointer url, Pointer instruments, int command_id);
    public static native int webinspector_navigate(int tab_id, String url, ExperideviceLibrary$experi_webinspector_t instruments, int command_id);
    @Deprecated public static native int webinspector_list_tabs(Pointer instruments, PointerByReference out_list, IntByReference out_count);
    public static native int webinspector_list_tabs(ExperideviceLibrary$experi_webinspector_t instruments, PointerByReference out_list, IntBuffer out_count);
    /**
     * This function exists only in raw Pointer form, so a typed handle must be unwrapped with
     * getPointer() before it is passed here.
     */
    public static native void webinspector_free_tabs(Pointer instruments, int tab_count);
    @Deprecated public static native void webinspector_free(Pointer instruments);
    public static native void webinspector_free(ExperideviceLibrary$experi_webinspector_t instruments);
    @Deprecated public static native int launch_via_debugserver(final Pointer device_id, final Pointer bundle_id, Pointer args, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int timeout, int no_automation);
    public static native int launch_via_debugserver(final String device_id, final String bundle_id, final String args, final ExperideviceLibrary$on_instruments_message on_instruments_message_cb, int timeout, int no_automation);
    @Deprecated public static native Pointer get_device_info(Pointer device_id, int option);
    public static native Pointer get_device_info(String device_id, int option);
    @Deprecated public static native int is_device_paired(Pointer device_id);
    public static native int is_device_paired(String device_id);
    @Deprecated public static native int is_developer_mode_enabled(Pointer device_id);
    public static native int is_developer_mode_enabled(String device_id);
    @Deprecated public static native int set_device_location(Pointer device_id, final Pointer latitude, final Pointer longitude);
    public static native int set_device_location(final String device_id, final String latitude, final String longitude);
    @Deprecated public static native int reset_device_location(Pointer device_id);
    public static native int reset_device_location(String device_id);
    /**
     * The logger callback must stay reachable from Java for as long as native code may invoke it;
     * otherwise the call would land in a freed JNA stub.
     */
    public static native int register_logger(final ExperideviceLibrary$log_message logger);
    public static native int ignore_abort_signal();
    public static native void set_usb_debug_level(int level);
    @Deprecated public static native int experi_install_app(Pointer device_id, Pointer app_path, PointerByReference err_out);
    /**
     * err_out is an out-parameter; any pointer that native code writes there refers to memory JNA
     * does not free.
     */
    public static native int experi_install_app(String device_id, String app_path, PointerByReference err_out);
    @Deprecated public static native int experi_uninstall_app(Pointer device_id, Pointer bundle_id, PointerByReference err_out);
    public static native int experi_uninstall_app(String device_id, String bundle_id, PointerByReference err_out);
    @Deprecated public static native int experi_device_restart(Pointer device_id);
    public static native int experi_device_restart(String device_id);
    @Deprecated public static native int experi_device_sleep(Pointer device_id);
    public static native int experi_device_sleep(String device_id);
    @Deprecated public static native int experi_start_syslog(Pointer device_id, final ExperideviceLibrary$syslog_cb callback, Pointer out_syslog);
    /**
     * The byte callback must stay reachable while native code may still invoke it. Passing null as
     * device_id here is ambiguous with the Pointer overload below unless it is cast.
     */
    public static native int experi_start_syslog(final String device_id, final ExperideviceLibrary$syslog_cb callback, PointerByReference out_syslog);
    public static native int experi_start_syslog(Pointer device_id, final ExperideviceLibrary$syslog_cb callback, PointerByReference out_syslog);
    @Deprecated public static native Pointer experi_syslog_get(Pointer syslog);
    /**
     * To get the typed handle, wrap the Pointer read from experi_start_syslog's out-parameter
     * using the experi_syslog_t constructor that takes a Pointer.
     */
    public static native Pointer experi_syslog_get(ExperideviceLibrary$experi_syslog_t syslog);
    @Deprecated public static native int experi_stop_syslog(Pointer syslog);
    public static native int experi_stop_syslog(ExperideviceLibrary$experi_syslog_t syslog);
}
