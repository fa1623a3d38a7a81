/*
 * Stand-in for libSG, the game's native engine (System.loadLibrary("SG")). The real libSG is not
 * part of this repository and is not rebuilt. This stand-in only logs each call: every native
 * method declared by the Java code writes exactly one line to android.util.Log.i under tag "SG",
 *
 *     <SimpleClassName>.<methodName>(<args>)
 *
 * with the arguments separated by ", ": ints as decimal, floats as %.2f, booleans as true/false,
 * strings raw in double quotes, objects as their class name (getClass().getName()), arrays in
 * full as [a, b, c], and null for any null reference.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Growable text buffer; on out-of-memory it keeps what it has and drops further text. */
typedef struct {
    char *p;
    size_t len, cap;
} Buf;

static void put_raw(Buf *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 128;
        while (cap < b->len + n + 1)
            cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p)
            return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = '\0';
}

static void put(Buf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void put(Buf *b, const char *fmt, ...)
{
    char small[64];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(small, sizeof small, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    if ((size_t)n < sizeof small) {
        put_raw(b, small, (size_t)n);
        return;
    }
    char *big = malloc((size_t)n + 1);
    if (!big)
        return;
    va_start(ap, fmt);
    vsnprintf(big, (size_t)n + 1, fmt, ap);
    va_end(ap);
    put_raw(b, big, (size_t)n);
    free(big);
}

/* Starts a line: "<Class>.<method>(". */
static Buf begin(const char *name)
{
    Buf b = { NULL, 0, 0 };
    put(&b, "%s(", name);
    return b;
}

static void put_bool(Buf *b, jboolean v)
{
    put(b, "%s", v ? "true" : "false");
}

/* A string in double quotes, not escaped (modified UTF-8, which NewStringUTF takes back as is). */
static void put_str(JNIEnv *env, Buf *b, jstring s)
{
    if (!s) {
        put(b, "null");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c)
        return;
    put(b, "\"");
    put_raw(b, c, strlen(c));
    put(b, "\"");
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* An object as its class name, o.getClass().getName(). */
static void put_obj(JNIEnv *env, Buf *b, jobject o)
{
    if (!o) {
        put(b, "null");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, o);
    jclass classClass = (*env)->GetObjectClass(env, cls);
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    jstring name = (jstring)(*env)->CallObjectMethod(env, cls, getName);
    const char *c = name && !(*env)->ExceptionCheck(env)
            ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    if (c) {
        put_raw(b, c, strlen(c));
        (*env)->ReleaseStringUTFChars(env, name, c);
    }
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, classClass);
    (*env)->DeleteLocalRef(env, cls);
}

static void put_ints(JNIEnv *env, Buf *b, jintArray a)
{
    if (!a) {
        put(b, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jint *v = (*env)->GetIntArrayElements(env, a, NULL);
    put(b, "[");
    for (jsize i = 0; v && i < n; i++)
        put(b, "%s%d", i ? ", " : "", (int)v[i]);
    put(b, "]");
    if (v)
        (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static void put_longs(JNIEnv *env, Buf *b, jlongArray a)
{
    if (!a) {
        put(b, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jlong *v = (*env)->GetLongArrayElements(env, a, NULL);
    put(b, "[");
    for (jsize i = 0; v && i < n; i++)
        put(b, "%s%lld", i ? ", " : "", (long long)v[i]);
    put(b, "]");
    if (v)
        (*env)->ReleaseLongArrayElements(env, a, v, JNI_ABORT);
}

static void put_floats(JNIEnv *env, Buf *b, jfloatArray a)
{
    if (!a) {
        put(b, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
    put(b, "[");
    for (jsize i = 0; v && i < n; i++)
        put(b, "%s%.2f", i ? ", " : "", (double)v[i]);
    put(b, "]");
    if (v)
        (*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

/* Closes the line, logs it with Log.i("SG", line) and frees the buffer. If android.util.Log
 * cannot be found, the pending exception is left for the Java caller. */
static void finish(JNIEnv *env, Buf *b)
{
    put(b, ")");
    if (b->p) {
        jclass log = (*env)->FindClass(env, "android/util/Log");
        jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i",
                "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
        if (i) {
            jstring tag = (*env)->NewStringUTF(env, "SG");
            jstring msg = (*env)->NewStringUTF(env, b->p);
            if (tag && msg)
                (*env)->CallStaticIntMethod(env, log, i, tag, msg);
            (*env)->DeleteLocalRef(env, msg);
            (*env)->DeleteLocalRef(env, tag);
        }
        (*env)->DeleteLocalRef(env, log);
    }
    free(b->p);
}

#define FN(cls, m) JNIEXPORT void JNICALL Java_com_selmelia_mengine_lib_##cls##_##m

/* ---- com.obrara.christmas.litny.MainActivity ---- */

JNIEXPORT void JNICALL Java_com_obrara_christmas_litny_MainActivity_nativeMainActivityInit(
        JNIEnv *env, jclass c, jobject activity)
{
    Buf b = begin("MainActivity.nativeMainActivityInit");
    put_obj(env, &b, activity);
    finish(env, &b);
}

JNIEXPORT void JNICALL Java_com_obrara_christmas_litny_MainActivity_nativeMainActivityDestroy(
        JNIEnv *env, jclass c)
{
    Buf b = begin("MainActivity.nativeMainActivityDestroy");
    finish(env, &b);
}

/* ---- MEngineActivity ---- */

FN(MEngineActivity, nativeMEngineActivityInit)(JNIEnv *env, jclass c, jobject activity)
{
    Buf b = begin("MEngineActivity.nativeMEngineActivityInit");
    put_obj(env, &b, activity);
    finish(env, &b);
}

FN(MEngineActivity, nativeGameCenterCallback)(JNIEnv *env, jobject o, jstring key, jint result)
{
    Buf b = begin("MEngineActivity.nativeGameCenterCallback");
    put_str(env, &b, key);
    put(&b, ", %d", (int)result);
    finish(env, &b);
}

FN(MEngineActivity, nativeShareExtensionCallback)(JNIEnv *env, jobject o)
{
    Buf b = begin("MEngineActivity.nativeShareExtensionCallback");
    finish(env, &b);
}

FN(MEngineActivity, nativeSetProductDetailsData)(JNIEnv *env, jclass c, jstring message)
{
    Buf b = begin("MEngineActivity.nativeSetProductDetailsData");
    put_str(env, &b, message);
    finish(env, &b);
}

FN(MEngineActivity, nativeSetRequestPurchaseData)(JNIEnv *env, jclass c, jstring key, jstring message)
{
    Buf b = begin("MEngineActivity.nativeSetRequestPurchaseData");
    put_str(env, &b, key);
    put(&b, ", ");
    put_str(env, &b, message);
    finish(env, &b);
}

FN(MEngineActivity, nativeMEngineActivityKill)(JNIEnv *env, jclass c)
{
    Buf b = begin("MEngineActivity.nativeMEngineActivityKill");
    finish(env, &b);
}

/* ---- MEngineRenderer ---- */

FN(MEngineRenderer, nativeInit)(JNIEnv *env, jclass c, jint w, jint h)
{
    Buf b = begin("MEngineRenderer.nativeInit");
    put(&b, "%d, %d", (int)w, (int)h);
    finish(env, &b);
}

FN(MEngineRenderer, nativeOnWindowFocusChanged)(JNIEnv *env, jclass c, jboolean hasFocus)
{
    Buf b = begin("MEngineRenderer.nativeOnWindowFocusChanged");
    put_bool(&b, hasFocus);
    finish(env, &b);
}

FN(MEngineRenderer, nativeOnPause)(JNIEnv *env, jclass c)
{
    Buf b = begin("MEngineRenderer.nativeOnPause");
    finish(env, &b);
}

FN(MEngineRenderer, nativeOnResume)(JNIEnv *env, jclass c)
{
    Buf b = begin("MEngineRenderer.nativeOnResume");
    finish(env, &b);
}

FN(MEngineRenderer, nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{
    Buf b = begin("MEngineRenderer.nativeResize");
    put(&b, "%d, %d", (int)w, (int)h);
    finish(env, &b);
}

FN(MEngineRenderer, nativeSetSystemKeys)(JNIEnv *env, jclass c, jint count, jlongArray keyCodes)
{
    Buf b = begin("MEngineRenderer.nativeSetSystemKeys");
    put(&b, "%d, ", (int)count);
    put_longs(env, &b, keyCodes);
    finish(env, &b);
}

FN(MEngineRenderer, nativeRender)(JNIEnv *env, jclass c)
{
    Buf b = begin("MEngineRenderer.nativeRender");
    finish(env, &b);
}

FN(MEngineRenderer, nativeOnEvent)(JNIEnv *env, jclass c, jint count, jintArray ids,
        jintArray actions, jfloatArray x, jfloatArray y, jfloatArray pressure,
        jintArray toolType, jint keyCode)
{
    Buf b = begin("MEngineRenderer.nativeOnEvent");
    put(&b, "%d, ", (int)count);
    put_ints(env, &b, ids);
    put(&b, ", ");
    put_ints(env, &b, actions);
    put(&b, ", ");
    put_floats(env, &b, x);
    put(&b, ", ");
    put_floats(env, &b, y);
    put(&b, ", ");
    put_floats(env, &b, pressure);
    put(&b, ", ");
    put_ints(env, &b, toolType);
    put(&b, ", %d", (int)keyCode);
    finish(env, &b);
}

/* ---- MEngineEditText ---- */

FN(MEngineEditText, nativeTextChanged)(JNIEnv *env, jobject o, jstring text)
{
    Buf b = begin("MEngineEditText.nativeTextChanged");
    put_str(env, &b, text);
    finish(env, &b);
}

FN(MEngineEditText, nativeSelectionChanged)(JNIEnv *env, jobject o, jint start, jint length)
{
    Buf b = begin("MEngineEditText.nativeSelectionChanged");
    put(&b, "%d, %d", (int)start, (int)length);
    finish(env, &b);
}

FN(MEngineEditText, nativeInit)(JNIEnv *env, jobject o)
{
    Buf b = begin("MEngineEditText.nativeInit");
    finish(env, &b);
}

FN(MEngineEditText, nativeDestroy)(JNIEnv *env, jobject o)
{
    Buf b = begin("MEngineEditText.nativeDestroy");
    finish(env, &b);
}

/* ---- MFacebookManager, MLineManager, MSupport ---- */

FN(MFacebookManager, nativeFacebookMessage)(JNIEnv *env, jclass c, jstring message)
{
    Buf b = begin("MFacebookManager.nativeFacebookMessage");
    put_str(env, &b, message);
    finish(env, &b);
}

FN(MLineManager, nativeLineCallback)(JNIEnv *env, jclass c, jint status)
{
    Buf b = begin("MLineManager.nativeLineCallback");
    put(&b, "%d", (int)status);
    finish(env, &b);
}

FN(MSupport, didReceiveUnreadMessages)(JNIEnv *env, jclass c, jint count)
{
    Buf b = begin("MSupport.didReceiveUnreadMessages");
    put(&b, "%d", (int)count);
    finish(env, &b);
}

/* ---- MVideo ---- */

FN(MVideo, nativeOnComplete)(JNIEnv *env, jclass c)
{
    Buf b = begin("MVideo.nativeOnComplete");
    finish(env, &b);
}

FN(MVideo, nativeOnTouchBegin)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
    Buf b = begin("MVideo.nativeOnTouchBegin");
    put(&b, "%.2f, %.2f", (double)x, (double)y);
    finish(env, &b);
}

FN(MVideo, nativeOnTouchEnd)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
    Buf b = begin("MVideo.nativeOnTouchEnd");
    put(&b, "%.2f, %.2f", (double)x, (double)y);
    finish(env, &b);
}

FN(MVideo, nativeOnKeyDown)(JNIEnv *env, jclass c, jint keyCode)
{
    Buf b = begin("MVideo.nativeOnKeyDown");
    put(&b, "%d", (int)keyCode);
    finish(env, &b);
}

FN(MVideo, nativeOnKeyUp)(JNIEnv *env, jclass c, jint keyCode)
{
    Buf b = begin("MVideo.nativeOnKeyUp");
    put(&b, "%d", (int)keyCode);
    finish(env, &b);
}

/* ---- MSubtitle ---- */

FN(MSubtitle, nativeOnComplete)(JNIEnv *env, jobject o)
{
    Buf b = begin("MSubtitle.nativeOnComplete");
    finish(env, &b);
}
