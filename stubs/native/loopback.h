/* Stand-in helpers shared by the native stand-ins (screen_push, UsbDisplay-lib): a TCP listener on
 * 127.0.0.1 only, messages framed as [u8 type][u32 big-endian length][payload], and JNI plumbing. */
#ifndef LOOPBACK_H
#define LOOPBACK_H
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { g_vm = vm; return JNI_VERSION_1_6; }

static JNIEnv *attach(void) {
    JNIEnv *env;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK) return env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    return env;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* The port named by a Java system property, or def. */
static int prop_port(JNIEnv *env, const char *name, int def) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, name));
    check(env);
    if (v == NULL) return def;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    int port = atoi(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return port > 0 ? port : def;
}

static int listen_loopback(int port) {
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) < 0 || listen(fd, 8) < 0) { close(fd); return -1; }
    return fd;
}

static int read_full(int fd, void *buf, int n) {
    int got = 0;
    while (got < n) {
        ssize_t r = read(fd, (char *)buf + got, n - got);
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

/* Reads one message; *payload is malloc'd with a trailing 0. Returns the type or -1 at the end. */
static int read_msg(int fd, unsigned char **payload, int *len) {
    unsigned char h[5];
    if (read_full(fd, h, 5) < 0) return -1;
    *len = (h[1] << 24) | (h[2] << 16) | (h[3] << 8) | h[4];
    if (*len < 0 || *len > 64 * 1024 * 1024) return -1;
    *payload = malloc(*len + 1);
    if (read_full(fd, *payload, *len) < 0) { free(*payload); return -1; }
    (*payload)[*len] = 0;
    return h[0];
}

static pthread_mutex_t g_write_mu = PTHREAD_MUTEX_INITIALIZER;

/* Sends one text line to the peer. */
static void send_line(int fd, const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (fd < 0 || n < 0) return;
    if (n > (int)sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    pthread_mutex_lock(&g_write_mu);
    if (write(fd, line, n) < 0) { /* peer gone */ }
    pthread_mutex_unlock(&g_write_mu);
}

__attribute__((unused)) static const char *utf(JNIEnv *env, jstring s, char *buf, int size) {
    buf[0] = 0;
    if (s == NULL) return buf;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}
#endif
