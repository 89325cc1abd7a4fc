/* Stand-in for the native iOS device library (libexperidevice) that ExperideviceLibrary binds by
 * JNA direct mapping. It reaches a device the way the program does: through usbmuxd (the address in
 * USBMUXD_SOCKET_ADDRESS, default 127.0.0.1:27015, the usbmuxd stand-in) with a Connect to device
 * port 62079, where stubs.ios.devicelib.DeviceServicesServer answers for the device's services.
 * Each request is one line "command\targ...\n"; the answer is a 4-byte big-endian status, a 4-byte
 * big-endian length and that many bytes. Functions of jobs not stood in here (energy, location, web
 * inspector, instruments scripts, crash logs) answer EXPERIDEVICE_SERVICE_ERROR (or nothing);
 * Native.register needs every bound symbol to exist.
 * Build: gcc -shared -fPIC -o libexperidevice.so experidevice.c -lpthread */
#include <arpa/inet.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SERVICES_PORT 62079
#define SERVICE_ERROR (-4)
#define CONNECTION_ERROR (-3)

static int read_full(int fd, void *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, (char *) buf + got, n - got);
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

/* One usbmux plist message; the reply's payload is returned (malloc'd, 0-terminated). */
static char *mux_exchange(int fd, const char *plist) {
    uint32_t header[4] = { 16 + strlen(plist), 1, 8, 1 }; /* little-endian on this machine */
    if (write(fd, header, 16) != 16 || write(fd, plist, strlen(plist)) != (ssize_t) strlen(plist)) return NULL;
    if (read_full(fd, header, 16)) return NULL;
    char *reply = calloc(1, header[0] - 16 + 1);
    if (read_full(fd, reply, header[0] - 16)) { free(reply); return NULL; }
    return reply;
}

static int mux_socket(void) {
    const char *address = getenv("USBMUXD_SOCKET_ADDRESS");
    char host[64] = "127.0.0.1";
    int port = 27015;
    if (address && strchr(address, ':')) {
        snprintf(host, sizeof host, "%.*s", (int) (strchr(address, ':') - address), address);
        port = atoi(strchr(address, ':') + 1);
    }
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
    inet_pton(AF_INET, host, &sa.sin_addr);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) { close(fd); fd = -1; }
    return fd;
}

#define PLIST(body) "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" body "</dict></plist>"

/* A tunnel to the services port of the device with this serial, or -1. */
static int connect_device(const char *udid) {
    int fd = mux_socket();
    if (fd < 0) return -1;
    char *list = mux_exchange(fd, PLIST("<key>MessageType</key><string>ListDevices</string>"));
    close(fd);
    if (!list) return -1;
    char wanted[300];
    snprintf(wanted, sizeof wanted, "<string>%s</string>", udid);
    char *serial = strstr(list, wanted), *key = NULL;
    for (char *p = list; serial && (p = strstr(p, "<key>DeviceID</key>")) && p < serial; p++) key = p;
    int id = key ? atoi(strstr(key, "<integer>") + 9) : -1;
    free(list);
    if (id < 0 || (fd = mux_socket()) < 0) return -1;
    char connect[400];
    snprintf(connect, sizeof connect, PLIST("<key>MessageType</key><string>Connect</string><key>DeviceID</key><integer>%d</integer>"
             "<key>PortNumber</key><integer>%d</integer>"), id, ((SERVICES_PORT & 0xff) << 8) | (SERVICES_PORT >> 8));
    char *result = mux_exchange(fd, connect);
    char *number = result ? strstr(result, "<key>Number</key>") : NULL;
    int ok = number && atoi(strstr(number, "<integer>") + 9) == 0;
    free(result);
    if (!ok) { close(fd); return -1; }
    return fd;
}

/* Sends one request to the device's services; the answer's bytes come back in *out (malloc'd,
 * 0-terminated) when out is given. Returns the answer's status, or CONNECTION_ERROR. */
static int call(const char *udid, const char *request, char **out, long *size) {
    if (out) *out = NULL;
    int fd = udid ? connect_device(udid) : -1;
    if (fd < 0) return CONNECTION_ERROR;
    int status = CONNECTION_ERROR;
    uint32_t head[2];
    if (write(fd, request, strlen(request)) == (ssize_t) strlen(request) && write(fd, "\n", 1) == 1 && !read_full(fd, head, 8)) {
        uint32_t length = ntohl(head[1]);
        char *body = calloc(1, length + 1);
        if (!read_full(fd, body, length)) {
            status = (int32_t) ntohl(head[0]);
            if (size) *size = length;
            if (out) { *out = body; body = NULL; }
        }
        free(body);
    }
    close(fd);
    return status;
}

static int call2(const char *udid, const char *command, const char *arg, char **out, long *size) {
    char request[4200];
    snprintf(request, sizeof request, "%s\t%s", command, arg ? arg : "");
    return call(udid, request, out, size);
}

/* Handles: a screenshot or instruments session knows its device and, while it samples, its thread. */
typedef struct {
    char udid[256];
    void (*usage_cb)(char *);
    volatile int sampling;
    pthread_t sampler;
} session_t;

static session_t *new_session(const char *udid) {
    session_t *s = calloc(1, sizeof *s);
    snprintf(s->udid, sizeof s->udid, "%s", udid);
    return s;
}

void experifree(void *ptr) { free(ptr); }

int is_device_paired(const char *udid) {
    char *answer; int r = call2(udid, "paired", NULL, &answer, NULL);
    int paired = r == 0 && answer[0] == '1'; free(answer); return paired;
}

int is_developer_mode_enabled(const char *udid) {
    char *answer; int r = call2(udid, "developerMode", NULL, &answer, NULL);
    int on = r == 0 && answer[0] == '1'; free(answer); return on;
}

int create_experishotr(const char *udid, void **screenshotr) {
    char *answer; int r = call2(udid, "paired", NULL, &answer, NULL);
    free(answer);
    if (r != 0) return r;
    *screenshotr = new_session(udid);
    return 0;
}

int get_one_compressed_screen(session_t *s, char **image_data, long *image_size, int compression_rate) {
    char quality[16];
    snprintf(quality, sizeof quality, "%d", compression_rate);
    return call2(s ? s->udid : NULL, "screen", quality, image_data, image_size);
}

int get_one_screen(session_t *s, char **image_data, long *image_size) { return get_one_compressed_screen(s, image_data, image_size, -1); }
void clean_experishotr(session_t *s) { free(s); }

int experi_install_app(const char *udid, const char *app_path, char **err_out) { return call2(udid, "install", app_path, err_out, NULL); }
int experi_uninstall_app(const char *udid, const char *bundle_id, char **err_out) { return call2(udid, "uninstall", bundle_id, err_out, NULL); }

int retrieve_app_path(const char *udid, const char *bundle_id, char **app_path, int *path_length) {
    long size = 0;
    int r = call2(udid, "path", bundle_id, app_path, &size);
    if (r != 0) { free(*app_path); *app_path = NULL; }
    *path_length = (int) size;
    return r;
}

char *get_applications_info(const char *udid) {
    char *apps; int r = call2(udid, "apps", NULL, &apps, NULL);
    if (r != 0) { free(apps); return NULL; }
    return apps;
}

int create_instruments(const char *udid, int debugging_port, void *callback, void **instruments) {
    char *answer; int r = call2(udid, "paired", NULL, &answer, NULL);
    free(answer);
    if (r != 0) return r;
    *instruments = new_session(udid);
    return 0;
}

int launch_via_instruments(session_t *s, const char *bundle_id, const char *args) { return call2(s->udid, "launch", bundle_id, NULL, NULL); }
int processIdentifierForBundleIdentifier(session_t *s, const char *bundle_id) { return call2(s->udid, "pid", bundle_id, NULL, NULL); }

void killPid(session_t *s, long pid) {
    char number[32];
    snprintf(number, sizeof number, "%ld", pid);
    call2(s->udid, "kill", number, NULL, NULL);
}

/* The device's resource usage, asked for every half second and handed to the callback. */
static void *sample_usage(void *arg) {
    session_t *s = arg;
    while (s->sampling) {
        char *usage;
        if (call2(s->udid, "usage", NULL, &usage, NULL) == 0 && s->sampling) s->usage_cb(usage);
        free(usage);
        usleep(500 * 1000);
    }
    return NULL;
}

void start_resource_usage_info(session_t *s, void (*callback)(char *)) {
    if (s->sampling) return;
    s->usage_cb = callback;
    s->sampling = 1;
    pthread_create(&s->sampler, NULL, sample_usage, s);
}

void stop_resource_usage_info(session_t *s) {
    if (s->sampling) { s->sampling = 0; pthread_join(s->sampler, NULL); }
}

void clean_instruments(session_t *s) { stop_resource_usage_info(s); free(s); }

/* The device log: a tunnel whose bytes go to the callback one by one until the capture stops. */
typedef struct {
    int fd;
    void (*cb)(char);
    pthread_t reader;
} syslog_t;

static void *read_syslog(void *arg) {
    syslog_t *s = arg;
    char buf[512];
    ssize_t n;
    while ((n = read(s->fd, buf, sizeof buf)) > 0)
        for (ssize_t i = 0; i < n; i++) s->cb(buf[i]);
    return NULL;
}

int experi_start_syslog(const char *udid, void (*callback)(char), void **out_syslog) {
    int fd = connect_device(udid);
    uint32_t head[2];
    if (fd < 0) return CONNECTION_ERROR;
    if (write(fd, "syslog\t\n", 8) != 8 || read_full(fd, head, 8) || head[0] != 0) { close(fd); return SERVICE_ERROR; }
    syslog_t *s = calloc(1, sizeof *s);
    s->fd = fd;
    s->cb = callback;
    pthread_create(&s->reader, NULL, read_syslog, s);
    *out_syslog = s;
    return 0;
}

int experi_stop_syslog(syslog_t *s) {
    shutdown(s->fd, SHUT_RDWR);
    pthread_join(s->reader, NULL);
    close(s->fd);
    free(s);
    return 0;
}

/* Bound by the Java class; the device services their jobs need are not stood in. */
#define UNSERVED_INT(name) int name() { return SERVICE_ERROR; }
#define UNSERVED_PTR(name) void *name() { return NULL; }
#define UNSERVED_VOID(name) void name() { }
UNSERVED_VOID(enable_restart_dtservicehub) UNSERVED_VOID(disable_restart_dtservicehub) UNSERVED_VOID(dtservicehub_restart_now)
UNSERVED_INT(enable_sampling_pid) UNSERVED_INT(disable_sampling_pid) UNSERVED_PTR(sample_energy_attributes_of_pid)
UNSERVED_PTR(sample_energy_attributes_of_enabled_pids) UNSERVED_INT(get_device_crash_log) UNSERVED_INT(get_one_sliced_screen)
UNSERVED_INT(get_one_cached_screen) UNSERVED_INT(set_experishotr_cached_params) UNSERVED_VOID(enable_xcode6_mode)
UNSERVED_VOID(enable_ios8_mode) UNSERVED_INT(enqueue_automation_command) UNSERVED_INT(run_instruments)
UNSERVED_INT(monitor_instruments_connection) UNSERVED_VOID(send_home) UNSERVED_INT(getPidForProcess)
UNSERVED_PTR(instrumens_get_running_processes) UNSERVED_INT(webinspector_create) UNSERVED_INT(webinspector_create_with_sleep)
UNSERVED_INT(webinspector_send_command) UNSERVED_INT(webinspector_send_command_to_tab) UNSERVED_INT(webinspector_navigate)
UNSERVED_INT(webinspector_list_tabs) UNSERVED_VOID(webinspector_free_tabs) UNSERVED_VOID(webinspector_free)
UNSERVED_INT(launch_via_debugserver) UNSERVED_PTR(get_device_info) UNSERVED_INT(set_device_location)
UNSERVED_INT(reset_device_location) UNSERVED_INT(register_logger) UNSERVED_INT(ignore_abort_signal)
UNSERVED_VOID(set_usb_debug_level) UNSERVED_INT(experi_device_restart) UNSERVED_INT(experi_device_sleep)
UNSERVED_PTR(experi_syslog_get)
