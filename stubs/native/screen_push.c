/* Stand-in of the screen_push library (wireless cast receiver). Senders are loopback peers: each TCP
 * connection to 127.0.0.1:<screen_push.port, default 9999> is one sender connection. Peer messages:
 * 'C' name (online), 'V' "w h" (share video; again: share anew), 'R' "w h" (new resolution), 'F' H.264 access unit,
 * 'A' PCM, 'P'/'D' player created/destroyed, 'S' stop video. Requests from the app go back to the
 * peer as text lines: "OPT op", "ENC res fps gop rc rate", "PFU". */
#include "loopback.h"

#define MAX_CH 4
#define MAX_CONN 16
#define QMAX 64

typedef struct { unsigned char *data[QMAX]; int len[QMAX]; int head, tail; } queue_t;
typedef struct { int fd, id, vid; char name[64]; } conn_t;

static jclass g_cls;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *vbuf[MAX_CH], *abuf;
static int vsize[MAX_CH], asize, channels = 1, listen_fd = -1, next_id, online;
static volatile int running;
static queue_t vq[MAX_CH], aq;
static conn_t *conns[MAX_CONN];
static pthread_t accept_thr;

static void q_clear(queue_t *q) {
    while (q->head != q->tail) { free(q->data[q->head]); q->head = (q->head + 1) % QMAX; }
}

static void q_put(queue_t *q, unsigned char *d, int len) {
    pthread_mutex_lock(&mu);
    if ((q->tail + 1) % QMAX == q->head) { free(q->data[q->head]); q->head = (q->head + 1) % QMAX; }
    q->data[q->tail] = d; q->len[q->tail] = len; q->tail = (q->tail + 1) % QMAX;
    pthread_mutex_unlock(&mu);
}

static int q_take(queue_t *q, unsigned char *dst, int size) {
    int n = 0;
    pthread_mutex_lock(&mu);
    if (q->head != q->tail && dst != NULL) {
        n = q->len[q->head] < size ? q->len[q->head] : size;
        memcpy(dst, q->data[q->head], n);
        free(q->data[q->head]);
        q->head = (q->head + 1) % QMAX;
    }
    pthread_mutex_unlock(&mu);
    return n;
}

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list ap;
    jmethodID m = (*env)->GetStaticMethodID(env, g_cls, name, sig);
    if (m == NULL) { check(env); return; }
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, g_cls, m, ap);
    va_end(ap);
    check(env);
}

static conn_t *owner(int vid) {
    for (int i = 0; i < MAX_CONN; i++) if (conns[i] && conns[i]->vid == vid) return conns[i];
    return NULL;
}

static conn_t *by_id(int id) {
    for (int i = 0; i < MAX_CONN; i++) if (conns[i] && conns[i]->id == id) return conns[i];
    return NULL;
}

static void stop_video(JNIEnv *env, conn_t *c) {
    int vid = c->vid;
    if (vid < 0) return;
    pthread_mutex_lock(&mu);
    c->vid = -1;
    q_clear(&vq[vid]);
    pthread_mutex_unlock(&mu);
    if (running) call(env, "onVideoStatus", "(III)V", c->id, vid, 4);
}

static void *reader(void *arg) {
    conn_t *c = arg;
    JNIEnv *env = attach();
    unsigned char *p;
    int len, type, w, h;
    while (running && (type = read_msg(c->fd, &p, &len)) >= 0) {
        switch (type) {
        case 'C':
            snprintf(c->name, sizeof c->name, "%s", p);
            call(env, "OnNtfyConnOnlineState", "(Ljava/lang/String;III)V", (*env)->NewStringUTF(env, c->name), c->id, 1, online);
            call(env, "OnNtfyConnDeviceName", "(Ljava/lang/String;II)V", (*env)->NewStringUTF(env, c->name), c->id, 0);
            break;
        case 'V':
            if (c->vid < 0) {
                pthread_mutex_lock(&mu);
                for (int v = 0; v < channels && v < MAX_CH; v++) if (!owner(v)) { c->vid = v; break; }
                pthread_mutex_unlock(&mu);
                if (c->vid < 0) { send_line(c->fd, "BUSY"); break; }
            }
            call(env, "onVideoStatus", "(III)V", c->id, c->vid, 3);
            /* fall through: the share carries its resolution */
        case 'R':
            if (c->vid >= 0 && sscanf((char *)p, "%d %d", &w, &h) == 2)
                call(env, "OnSetResolution", "(III)V", c->vid, w, h);
            break;
        case 'F':
            if (c->vid >= 0) { q_put(&vq[c->vid], p, len); p = NULL; }
            break;
        case 'A':
            q_put(&aq, p, len); p = NULL;
            break;
        case 'P': call(env, "onCreatePlayer", "(II)V", c->vid, c->id); break;
        case 'D': call(env, "onDestroyPlayer", "()V"); break;
        case 'S': stop_video(env, c); break;
        }
        free(p);
    }
    stop_video(env, c);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_CONN; i++) if (conns[i] == c) conns[i] = NULL;
    online--;
    pthread_mutex_unlock(&mu);
    if (running) call(env, "OnNtfyConnOnlineState", "(Ljava/lang/String;III)V", (*env)->NewStringUTF(env, c->name), c->id, 0, online);
    close(c->fd);
    free(c);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void *acceptor(void *arg) {
    int fd;
    while (running && (fd = accept(listen_fd, NULL, NULL)) >= 0) {
        conn_t *c = calloc(1, sizeof *c);
        pthread_t t;
        c->fd = fd; c->vid = -1;
        pthread_mutex_lock(&mu);
        c->id = next_id++;
        for (int i = 0; i < MAX_CONN; i++) if (!conns[i]) { conns[i] = c; online++; break; }
        pthread_mutex_unlock(&mu);
        pthread_create(&t, NULL, reader, c);
        pthread_detach(t);
    }
    return NULL;
}

#define FN(name) Java_com_peldazo_wirelessdisplay_ScreenPushNative_##name

static void keep_class(JNIEnv *env, jclass cls) {
    if (g_cls == NULL) g_cls = (*env)->NewGlobalRef(env, cls);
}

JNIEXPORT jint JNICALL FN(nativeMAINSetPrintLog)(JNIEnv *env, jclass cls, jint level) { keep_class(env, cls); return 0; }

JNIEXPORT void JNICALL FN(nativeSetVideoDirectBuffer)(JNIEnv *env, jclass cls, jint vid, jobject buf, jint size) {
    if (vid < 0 || vid >= MAX_CH) return;
    vbuf[vid] = (*env)->GetDirectBufferAddress(env, buf);
    vsize[vid] = size;
}

JNIEXPORT void JNICALL FN(nativeSetAudioDirectBuffer)(JNIEnv *env, jclass cls, jobject buf, jint size) {
    abuf = (*env)->GetDirectBufferAddress(env, buf);
    asize = size;
}

JNIEXPORT jint JNICALL FN(nativeMAINInitialize)(JNIEnv *env, jclass cls, jint ch, jint max_conn) {
    keep_class(env, cls);
    channels = ch;
    if (running) return 0;
    listen_fd = listen_loopback(prop_port(env, "screen_push.port", 9999));
    if (listen_fd < 0) return -1;
    running = 1;
    pthread_create(&accept_thr, NULL, acceptor, NULL);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeGetVideoFrame)(JNIEnv *env, jclass cls, jint vid) {
    if (vid < 0 || vid >= MAX_CH) return 0;
    return q_take(&vq[vid], vbuf[vid], vsize[vid]);
}

JNIEXPORT jint JNICALL FN(nativeGetAudioFrame)(JNIEnv *env, jclass cls) { return q_take(&aq, abuf, asize); }

JNIEXPORT jint JNICALL FN(nativeResetConnectEncoder)(JNIEnv *env, jclass cls, jint conn, jint a, jint b, jint c, jint d, jint e) {
    conn_t *k = by_id(conn);
    if (k == NULL) return -1;
    send_line(k->fd, "ENC %d %d %d %d %d", a, b, c, d, e);
    call(env, "OnNtfyResetEncoderResult", "(II)V", conn, 0);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeMAINReqPFU)(JNIEnv *env, jclass cls, jint vid) {
    conn_t *k = owner(vid);
    if (k == NULL) return -1;
    send_line(k->fd, "PFU");
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeMAINConnOpt)(JNIEnv *env, jclass cls, jint conn, jint op) {
    conn_t *k = by_id(conn);
    if (k == NULL) return -1;
    send_line(k->fd, "OPT %d", op);
    if (op == 4) stop_video(env, k);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeMAINStopAllMedia)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    for (int v = 0; v < MAX_CH; v++) q_clear(&vq[v]);
    q_clear(&aq);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeMAINDestroy)(JNIEnv *env, jclass cls) {
    if (!running) return 0;
    running = 0;
    shutdown(listen_fd, SHUT_RDWR);
    close(listen_fd);
    pthread_join(accept_thr, NULL);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_CONN; i++) if (conns[i]) shutdown(conns[i]->fd, SHUT_RDWR);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jstring JNICALL FN(nativeMAINGetVersion)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, "stand-in 1.0"); }

JNIEXPORT jstring JNICALL FN(nativeGetHostName)(JNIEnv *env, jclass cls, jint vid) {
    conn_t *k = owner(vid);
    return (*env)->NewStringUTF(env, k ? k->name : "");
}
