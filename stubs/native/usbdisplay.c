/* Stand-in of the UsbDisplay-lib library (USB cast dongle and its cast clients). One loopback peer
 * at a time connects to 127.0.0.1:<usbdisplay.port, default 9998> and plays both the dongle and the
 * clients. Peer messages: 'a' attached, 'x' detached, 'r' ready, 'g' version, 'k' configured,
 * 'e' "code" configure failed, 'c'/'d' ip connected/disconnected, 'n' "ip name", 't' "ip type",
 * 'z' "ip w h" resolution, 's' ip show, 'h' ip hide, 'i' "ip rate channels bits",
 * 'F'/'A' ip NUL frame bytes. Requests go back as text lines: "CONFIG ssid pwd ip", "KEY ip",
 * "RATE ip w h", "VERSION", "UPGRADE path", "RESTART", "UPDATE title", "TOUCH ip action". */
#include "loopback.h"
#include <stdio.h>

static jobject g_helper;
static int listen_fd = -1, peer_fd = -1;
static volatile int running;
static pthread_t thr;

static void fire(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, g_helper);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) { check(env); return; }
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, g_helper, m, ap);
    va_end(ap);
    check(env);
}

static jboolean permit(JNIEnv *env, jstring ip) {
    jclass cls = (*env)->GetObjectClass(env, g_helper);
    jmethodID m = (*env)->GetMethodID(env, cls, "isPermitToShow", "(Ljava/lang/String;)Z");
    jboolean ok = (*env)->CallBooleanMethod(env, g_helper, m, ip);
    check(env);
    return ok;
}

static void frame(JNIEnv *env, const char *name, unsigned char *p, int len) {
    int iplen = strnlen((char *)p, len);
    if (iplen >= len) return;
    int n = len - iplen - 1;
    jbyteArray arr = (*env)->NewByteArray(env, n); /* a fresh array per frame: the app keeps it */
    (*env)->SetByteArrayRegion(env, arr, 0, n, (jbyte *)p + iplen + 1);
    fire(env, name, "(Ljava/lang/String;[BII)V", (*env)->NewStringUTF(env, (char *)p), arr, n, 0);
    (*env)->DeleteLocalRef(env, arr);
}

static void handle(JNIEnv *env, int type, unsigned char *p, int len) {
    char ip[64] = "", rest[256] = "";
    int a = 0, b = 0, c = 0;
    if (type != 'F' && type != 'A') sscanf((char *)p, "%63s %d %d %d", ip, &a, &b, &c);
    jstring jip = (*env)->NewStringUTF(env, ip);
    switch (type) {
    case 'a': fire(env, "fireOnUsbDeviceAttached", "()V"); break;
    case 'x': fire(env, "fireOnUsbDeviceDetached", "()V"); break;
    case 'r': fire(env, "fireOnUsbDeviceReady", "()V"); break;
    case 'g': fire(env, "fireOnUsbDeviceGetVersionSuccess", "(Ljava/lang/String;)V", jip); break;
    case 'k': fire(env, "fireOnUsbDeviceConfigureSuccess", "()V"); break;
    case 'e': fire(env, "fireOnUsbDeviceConfigureFailed", "(I)V", atoi((char *)p)); break;
    case 'c': fire(env, "fireOnClientConnected", "(Ljava/lang/String;)V", jip); break;
    case 'd': fire(env, "fireOnClientDisconnected", "(Ljava/lang/String;)V", jip); break;
    case 'n':
        sscanf((char *)p, "%63s %255[^\n]", ip, rest);
        fire(env, "fireOnClientNameUpdated", "(Ljava/lang/String;Ljava/lang/String;)V", jip, (*env)->NewStringUTF(env, rest));
        break;
    case 't': fire(env, "fireOnClientTypeUpdated", "(Ljava/lang/String;I)V", jip, a); break;
    case 'z': fire(env, "fireOnClientResolutionChanged", "(Ljava/lang/String;II)V", jip, a, b); break;
    case 's': if (permit(env, jip)) fire(env, "fireOnClientRequestShow", "(Ljava/lang/String;)V", jip); break;
    case 'h': fire(env, "fireOnClientRequestHide", "(Ljava/lang/String;)V", jip); break;
    case 'i': fire(env, "fireOnAudioInfoUpdated", "(Ljava/lang/String;III)V", jip, a, b, c); break;
    case 'F': frame(env, "fireOnVideoFrame", p, len); break;
    case 'A': frame(env, "fireOnAudioFrame", p, len); break;
    }
    (*env)->DeleteLocalRef(env, jip);
}

static void *serve(void *arg) {
    JNIEnv *env = attach();
    unsigned char *p;
    int fd, len, type;
    while (running && (fd = accept(listen_fd, NULL, NULL)) >= 0) {
        peer_fd = fd;
        while (running && (type = read_msg(fd, &p, &len)) >= 0) { handle(env, type, p, len); free(p); }
        peer_fd = -1;
        close(fd);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

#define FN(name) Java_com_selvirel_bozee_UsbDisplayHelper_##name

JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *env, jobject thiz, jstring app, jstring version) {
    if (running) return;
    if (g_helper == NULL) g_helper = (*env)->NewGlobalRef(env, thiz);
    listen_fd = listen_loopback(prop_port(env, "usbdisplay.port", 9998));
    if (listen_fd < 0) return;
    running = 1;
    pthread_create(&thr, NULL, serve, NULL);
}

JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject thiz) {
    if (!running) return;
    running = 0;
    shutdown(listen_fd, SHUT_RDWR);
    close(listen_fd);
    if (peer_fd >= 0) shutdown(peer_fd, SHUT_RDWR);
    pthread_join(thr, NULL);
}

JNIEXPORT void JNICALL FN(nativeTouchClient)(JNIEnv *env, jobject thiz, jstring ip, jint action, jint id, jint x, jint y, jobject ev) {
    char s[64];
    send_line(peer_fd, "TOUCH %s %d %d %d %d", utf(env, ip, s, sizeof s), action, id, x, y);
}

JNIEXPORT void JNICALL FN(nativeUpdate)(JNIEnv *env, jobject thiz, jstring title, jstring msg) {
    char t[128], m[256];
    send_line(peer_fd, "UPDATE %s %s", utf(env, title, t, sizeof t), utf(env, msg, m, sizeof m));
}

JNIEXPORT void JNICALL FN(nativeRequestVersion)(JNIEnv *env, jobject thiz) { send_line(peer_fd, "VERSION"); }

JNIEXPORT void JNICALL FN(nativeRequestConfig)(JNIEnv *env, jobject thiz, jstring ssid, jstring pwd, jstring ip) {
    char s[64], p[64], i[64];
    send_line(peer_fd, "CONFIG %s %s %s", utf(env, ssid, s, sizeof s), utf(env, pwd, p, sizeof p), utf(env, ip, i, sizeof i));
}

JNIEXPORT void JNICALL FN(nativeRequestUpgrade)(JNIEnv *env, jobject thiz, jstring path) {
    char s[256];
    send_line(peer_fd, "UPGRADE %s", utf(env, path, s, sizeof s));
}

JNIEXPORT void JNICALL FN(nativeRestart)(JNIEnv *env, jobject thiz) { send_line(peer_fd, "RESTART"); }

JNIEXPORT jint JNICALL FN(nativeUpdateTargetFrameRate)(JNIEnv *env, jobject thiz, jstring ip, jint w, jint h) {
    char s[64];
    if (peer_fd < 0) return -1;
    send_line(peer_fd, "RATE %s %d %d", utf(env, ip, s, sizeof s), w, h);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeRequestKeyFrame)(JNIEnv *env, jobject thiz, jstring ip) {
    char s[64];
    if (peer_fd < 0) return -1;
    send_line(peer_fd, "KEY %s", utf(env, ip, s, sizeof s));
    return 0;
}
