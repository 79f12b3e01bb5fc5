/*
 * Stand-in for the native navigation engine libArthur (not available): one JNI function for each
 * native method of hr.zalritro.arthur.common.Natives. It draws nothing and answers no API request;
 * it keeps the profile values it is given, returns what lets the Java side go on, and appends each
 * call with its arguments as one line to the trace file named by the Java system property
 * "arthur.engine.trace" (no trace when it is unset).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define FN(name) Java_hr_zalritro_arthur_common_Natives_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char trace_path[4096];
static long long next_screen = 1, next_renderer = 1000;

struct entry { char *section, *key, *value; struct entry *next; };
static struct entry *profile;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "arthur.engine.trace"));
    if (value) {
        const char *path = (*env)->GetStringUTFChars(env, value, NULL);
        strncpy(trace_path, path, sizeof trace_path - 1);
        (*env)->ReleaseStringUTFChars(env, value, path);
    }
    return JNI_VERSION_1_6;
}

static void trace(const char *fmt, ...) {
    if (!trace_path[0]) return;
    pthread_mutex_lock(&lock);
    FILE *f = fopen(trace_path, "a");
    if (f) {
        va_list ap;
        va_start(ap, fmt);
        vfprintf(f, fmt, ap);
        va_end(ap);
        fputc('\n', f);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

/* A Java string as a C string; "null" for null. Free with release(). */
static char *str(JNIEnv *env, jstring s) {
    if (!s) return strdup("null");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static struct entry *find(const char *section, const char *key) {
    for (struct entry *e = profile; e; e = e->next)
        if (!strcmp(e->section, section) && !strcmp(e->key, key)) return e;
    return NULL;
}

static void store(const char *section, const char *key, const char *value) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(section, key);
    if (!e) {
        e = calloc(1, sizeof *e);
        e->section = strdup(section);
        e->key = strdup(key);
        e->next = profile;
        profile = e;
    } else {
        free(e->value);
    }
    e->value = strdup(value);
    pthread_mutex_unlock(&lock);
}

/* The stored value, copied, or NULL. */
static char *lookup(const char *section, const char *key) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(section, key);
    char *value = e ? strdup(e->value) : NULL;
    pthread_mutex_unlock(&lock);
    return value;
}

#define S(x) char *x##_s = str(env, x)
#define R(x) free(x##_s)

JNIEXPORT jint JNICALL FN(architecture)(JNIEnv *env, jclass c) {
    trace("architecture()");
#if defined(__aarch64__)
    return 3;
#elif defined(__x86_64__)
    return 1;
#else
    return 0;
#endif
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass c, jstring app_dir, jstring doc_dir, jstring user_dir, jstring sdcard_dir, jstring native_lib_dir, jobject assets) {
    S(app_dir); S(doc_dir); S(user_dir); S(sdcard_dir); S(native_lib_dir);
    trace("init(%s, %s, %s, %s, %s)", app_dir_s, doc_dir_s, user_dir_s, sdcard_dir_s, native_lib_dir_s);
    R(app_dir); R(doc_dir); R(user_dir); R(sdcard_dir); R(native_lib_dir);
}

JNIEXPORT void JNICALL FN(setVehicleInfo)(JNIEnv *env, jclass c, jstring vin, jstring emb) {
    S(vin); S(emb); trace("setVehicleInfo(%s, %s)", vin_s, emb_s); R(vin); R(emb);
}

JNIEXPORT void JNICALL FN(setInfoResult)(JNIEnv *env, jclass c, jboolean success, jstring title, jstring header,
        jstring description, jstring product, jdouble price, jstring currency) {
    S(title); S(header); S(description); S(product); S(currency);
    trace("setInfoResult(%d, %s, %s, %s, %s, %g, %s)", success, title_s, header_s, description_s, product_s, price, currency_s);
    R(title); R(header); R(description); R(product); R(currency);
}

JNIEXPORT void JNICALL FN(setPaymentResult)(JNIEnv *env, jclass c, jboolean success, jstring data, jstring signature,
        jstring algorithm, jstring payload) {
    S(data); S(signature); S(algorithm); S(payload);
    trace("setPaymentResult(%d, %s, %s, %s, %s)", success, data_s, signature_s, algorithm_s, payload_s);
    R(data); R(signature); R(algorithm); R(payload);
}

JNIEXPORT void JNICALL FN(setProfileInt)(JNIEnv *env, jclass c, jstring section, jstring key, jint value) {
    S(section); S(key);
    char text[16];
    snprintf(text, sizeof text, "%d", value);
    store(section_s, key_s, text);
    trace("setProfileInt(%s, %s, %d)", section_s, key_s, value);
    R(section); R(key);
}

JNIEXPORT void JNICALL FN(setProfileString)(JNIEnv *env, jclass c, jstring section, jstring key, jstring value) {
    S(section); S(key); S(value);
    store(section_s, key_s, value_s);
    trace("setProfileString(%s, %s, %s)", section_s, key_s, value_s);
    R(section); R(key); R(value);
}

JNIEXPORT jstring JNICALL FN(getProfileString)(JNIEnv *env, jclass c, jstring section, jstring key, jstring def) {
    S(section); S(key);
    char *value = lookup(section_s, key_s);
    trace("getProfileString(%s, %s)", section_s, key_s);
    R(section); R(key);
    if (!value) return def;
    jstring result = (*env)->NewStringUTF(env, value);
    free(value);
    return result;
}

JNIEXPORT jint JNICALL FN(getProfileInt)(JNIEnv *env, jclass c, jstring section, jstring key, jint def) {
    S(section); S(key);
    char *value = lookup(section_s, key_s);
    trace("getProfileInt(%s, %s, %d)", section_s, key_s, def);
    R(section); R(key);
    if (!value) return def;
    jint result = atoi(value);
    free(value);
    return result;
}

JNIEXPORT jboolean JNICALL FN(imageValid)(JNIEnv *env, jclass c, jstring name) {
    S(name); trace("imageValid(%s)", name_s); R(name);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(satelliteData)(JNIEnv *env, jclass c, jbooleanArray vis, jfloatArray snr, jfloatArray elev,
        jintArray prn, jfloatArray azi) {
    trace("satelliteData(%d)", prn ? (*env)->GetArrayLength(env, prn) : 0);
}

JNIEXPORT jint JNICALL FN(background)(JNIEnv *env, jclass c, jboolean on) {
    trace("background(%d)", on);
    return 0;
}

JNIEXPORT void JNICALL FN(hibernate)(JNIEnv *env, jclass c, jboolean on) { trace("hibernate(%d)", on); }

JNIEXPORT jboolean JNICALL FN(svgImage)(JNIEnv *env, jclass c, jint type, jobject image, jstring symbol, jstring color) {
    S(symbol); S(color); trace("svgImage(%d, %s, %s)", type, symbol_s, color_s); R(symbol); R(color);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(lanesImage)(JNIEnv *env, jclass c, jobject image, jintArray sizes, jintArray colors, jstring lanes) {
    S(lanes); trace("lanesImage(%s)", lanes_s); R(lanes);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(junctionImage)(JNIEnv *env, jclass c, jobject image) {
    trace("junctionImage()");
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(backgroundFrame)(JNIEnv *env, jclass c) { trace("backgroundFrame()"); return 0; }

JNIEXPORT jboolean JNICALL FN(isBackground)(JNIEnv *env, jclass c) { trace("isBackground()"); return JNI_FALSE; }

JNIEXPORT jint JNICALL FN(lockedOrientation)(JNIEnv *env, jclass c) { trace("lockedOrientation()"); return 0; }

JNIEXPORT void JNICALL FN(setNetworkState)(JNIEnv *env, jclass c, jint state) { trace("setNetworkState(%d)", state); }

JNIEXPORT jboolean JNICALL FN(routeActive)(JNIEnv *env, jclass c) { trace("routeActive()"); return JNI_FALSE; }

JNIEXPORT void JNICALL FN(recreateWindow)(JNIEnv *env, jclass c, jlong renderer, jobject surface) {
    trace("recreateWindow(%lld)", (long long) renderer);
}

JNIEXPORT void JNICALL FN(makeScreenshots)(JNIEnv *env, jclass c) { trace("makeScreenshots()"); }

JNIEXPORT void JNICALL FN(exit)(JNIEnv *env, jclass c) { trace("exit()"); }

JNIEXPORT void JNICALL FN(onShutdown)(JNIEnv *env, jclass c) { trace("onShutdown()"); }

JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jclass c) { trace("start()"); return 0; }

JNIEXPORT jint JNICALL FN(processInputs)(JNIEnv *env, jclass c) { trace("processInputs()"); return 0; }

JNIEXPORT void JNICALL FN(mtrace)(JNIEnv *env, jclass c, jint level, jstring text) {
    S(text); trace("mtrace(%d, %s)", level, text_s); R(text);
}

JNIEXPORT void JNICALL FN(carStateChanged)(JNIEnv *env, jclass c, jint state, jint value) {
    trace("carStateChanged(%d, %d)", state, value);
}

JNIEXPORT void JNICALL FN(sizeChanged)(JNIEnv *env, jclass c, jlong screen, jobject surface) {
    trace("sizeChanged(%lld)", (long long) screen);
}

JNIEXPORT void JNICALL FN(touchEvent)(JNIEnv *env, jclass c, jlong screen, jlong time, jint count, jlongArray ids,
        jintArray x, jintArray y, jint mask) {
    jint xs[1] = {0}, ys[1] = {0};
    if (x && (*env)->GetArrayLength(env, x) > 0) (*env)->GetIntArrayRegion(env, x, 0, 1, xs);
    if (y && (*env)->GetArrayLength(env, y) > 0) (*env)->GetIntArrayRegion(env, y, 0, 1, ys);
    trace("touchEvent(%lld, %lld, %d, %d, %d, %d)", (long long) screen, (long long) time, count, xs[0], ys[0], mask);
}

JNIEXPORT jint JNICALL FN(paintFrame)(JNIEnv *env, jclass c, jlong renderer, jboolean force, jobject s) {
    trace("paintFrame(%lld, %d)", (long long) renderer, force);
    return 0;
}

JNIEXPORT void JNICALL FN(finishRestore)(JNIEnv *env, jclass c) { trace("finishRestore()"); }

JNIEXPORT void JNICALL FN(clearWrapper)(JNIEnv *env, jclass c) { trace("clearWrapper()"); }

JNIEXPORT void JNICALL FN(dispatchState)(JNIEnv *env, jclass c, jlong handle, jshort state, jbyteArray data, jint length) {
    trace("dispatchState(%lld, %d, %d)", (long long) handle, state, length);
}

JNIEXPORT jboolean JNICALL FN(initialized)(JNIEnv *env, jclass c) { trace("initialized()"); return JNI_TRUE; }

JNIEXPORT jboolean JNICALL FN(allApiProcessed)(JNIEnv *env, jclass c) { trace("allApiProcessed()"); return JNI_TRUE; }

JNIEXPORT jboolean JNICALL FN(key)(JNIEnv *env, jclass c, jlong screen, jint scanCode, jint metaState, jboolean pressed) {
    trace("key(%lld, %d, %d, %d)", (long long) screen, scanCode, metaState, pressed);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL FN(createScreen)(JNIEnv *env, jclass c, jobject s) {
    pthread_mutex_lock(&lock);
    long long id = next_screen++;
    pthread_mutex_unlock(&lock);
    trace("createScreen() = %lld", id);
    return id;
}

JNIEXPORT void JNICALL FN(destroyScreen)(JNIEnv *env, jclass c, jlong screen) { trace("destroyScreen(%lld)", (long long) screen); }

JNIEXPORT jlong JNICALL FN(createRenderer)(JNIEnv *env, jclass c, jlong screen, jobject target, jint flags) {
    pthread_mutex_lock(&lock);
    long long id = next_renderer++;
    pthread_mutex_unlock(&lock);
    trace("createRenderer(%lld, %d) = %lld", (long long) screen, flags, id);
    return id;
}

JNIEXPORT void JNICALL FN(destroyRenderer)(JNIEnv *env, jclass c, jlong renderer) {
    trace("destroyRenderer(%lld)", (long long) renderer);
}

JNIEXPORT jint JNICALL FN(threadPaintFrame)(JNIEnv *env, jclass c, jlong renderer, jobject s) {
    trace("threadPaintFrame(%lld)", (long long) renderer);
    return 0;
}

JNIEXPORT jstring JNICALL FN(expandMacro)(JNIEnv *env, jclass c, jstring text) {
    S(text); trace("expandMacro(%s)", text_s); R(text);
    return text;
}

JNIEXPORT void JNICALL FN(configure_1logging)(JNIEnv *env, jclass c, jint size, jint count, jint main_level,
        jint file_level, jint console_level, jboolean timestamp, jboolean to_main, jstring dir) {
    S(dir);
    trace("configure_logging(%d, %d, %d, %d, %d, %d, %d, %s)", size, count, main_level, file_level, console_level,
          timestamp, to_main, dir_s);
    R(dir);
}

JNIEXPORT void JNICALL FN(pauseScreen)(JNIEnv *env, jclass c, jlong screen, jboolean pause) {
    trace("pauseScreen(%lld, %d)", (long long) screen, pause);
}

JNIEXPORT void JNICALL FN(initWrapper)(JNIEnv *env, jclass c, jobject wrapper) { trace("initWrapper()"); }

JNIEXPORT jstring JNICALL FN(processRequest)(JNIEnv *env, jclass c, jstring method, jstring args, jlong id) {
    S(method); S(args);
    trace("processRequest(%s, %s, %lld)", method_s, args_s, (long long) id);
    R(method); R(args);
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(webViewCheckUrl)(JNIEnv *env, jclass c, jstring url, jlong ticket) {
    S(url); trace("webViewCheckUrl(%s, %lld)", url_s, (long long) ticket); R(url);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(initBilling)(JNIEnv *env, jclass c, jobject billing) { trace("initBilling()"); }

JNIEXPORT void JNICALL FN(setCloudStatus)(JNIEnv *env, jclass c, jint status, jstring token) {
    S(token); trace("setCloudStatus(%d, %s)", status, token_s); R(token);
}

JNIEXPORT void JNICALL FN(setLocation)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jlong time, jfloat accuracy,
        jfloat speed, jfloat heading, jdouble altitude, jfloat vertical) {
    trace("setLocation(%.6f, %.6f, %lld, %g, %g, %g, %g, %g)", lat, lon, (long long) time, accuracy, speed, heading,
          altitude, vertical);
}

JNIEXPORT void JNICALL FN(setResamplingFormat)(JNIEnv *env, jclass c, jint rate, jint alignment, jint format) {
    trace("setResamplingFormat(%d, %d, %d)", rate, alignment, format);
}

JNIEXPORT void JNICALL FN(setGpsStatus)(JNIEnv *env, jclass c, jboolean enabled) { trace("setGpsStatus(%d)", enabled); }

JNIEXPORT void JNICALL FN(nmeaStringReceived)(JNIEnv *env, jclass c, jstring text) {
    S(text); trace("nmeaStringReceived(%s)", text_s); R(text);
}

JNIEXPORT jboolean JNICALL FN(introFinished)(JNIEnv *env, jclass c) { trace("introFinished()"); return JNI_TRUE; }

JNIEXPORT void JNICALL FN(enableDeadReckoningHelper)(JNIEnv *env, jclass c, jboolean enable, jstring user) {
    S(user); trace("enableDeadReckoningHelper(%d, %s)", enable, user_s); R(user);
}

JNIEXPORT void JNICALL FN(setMessagingDeviceToken)(JNIEnv *env, jclass c, jint type, jstring token) {
    S(token); trace("setMessagingDeviceToken(%d, %s)", type, token_s); R(token);
}
