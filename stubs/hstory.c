/*
 * Stand-in for the game core, the native library "hstory" that NativeMain loads; the real core is
 * not part of this project. It is not the game: it lets the Java layer run. Each call into it is
 * reported as one line on Java's System.out ("core: Name(args)", a byte array as its length), and
 * its getters answer the core's settings.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_obsavik_util_NativeMain_##name

static const char *PRODUCTS[] = { "diamonds_100", "diamonds_550", "diamonds_1200" };
static const char *AD_IDS[] = { "revmob-app-id", "chartboost-app-id" };
static const char *PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzKITDb9MEGmYLfhIEYUfrmJSNa4rXOYtubQTgadw7fM/HGrzrjJrBtMdsXdlzBwh0T7Hrny+fE4Bl+mOBUbAexkrIADLZE54RX61w3hzaWIUjJOlR4vz3QPgXdUbsXMzv3FYCJx8etc7ktAWgR+xSlH5mQXV4lqbAuA+ikMINb5xIkR7WKHDUBlWxHabKyVq2NVDKFAN5jNzEty0f2ryeSej3xJtx0M6NdP1DhvdAn0wtx3pc22vqZzaPEhlI8XdhQPBu6V5vCkw64xgcwfdhELRHGjkvaWP+dn1jjCJt4xBuTKHZRNFNhTqipCI9+YnypCSXzQ/lyIzI6ZmV6HkEwIDAQAB";

static void say(JNIEnv *env, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *line = malloc(n + 7);
	snprintf(line, 7, "core: ");
	va_start(ap, fmt);
	vsnprintf(line + 6, n + 1, fmt, ap);
	va_end(ap);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	free(line);
}

/* Say with one Java string, given first to the format (%1$s where it is not the first field); sz is released after the line is out. */
#define SAY_STR(fmt, js, ...) do { const char *sz = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL; 	say(env, fmt, sz ? sz : "null", ##__VA_ARGS__); if (sz) (*env)->ReleaseStringUTFChars(env, js, sz); } while (0)

static int len(JNIEnv *env, jbyteArray a) { return a ? (*env)->GetArrayLength(env, a) : -1; }
static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT void JNICALL FN(Initialize)(JNIEnv *env, jclass c) { say(env, "Initialize()"); }
JNIEXPORT void JNICALL FN(Release)(JNIEnv *env, jclass c) { say(env, "Release()"); }
JNIEXPORT void JNICALL FN(OnPause)(JNIEnv *env, jclass c) { say(env, "OnPause()"); }
JNIEXPORT void JNICALL FN(RenderGame)(JNIEnv *env, jclass c) { say(env, "RenderGame()"); }
JNIEXPORT void JNICALL FN(OnTouchCancel)(JNIEnv *env, jclass c) { say(env, "OnTouchCancel()"); }

JNIEXPORT void JNICALL FN(OnSearchCallback)(JNIEnv *env, jclass c, jboolean ok, jstring name, jstring userId, jint level, jint avatar)
{
	const char *szUserId = userId ? (*env)->GetStringUTFChars(env, userId, NULL) : NULL;
	SAY_STR("OnSearchCallback(%2$d, %1$s, %3$s, %4$d, %5$d)", name, ok, szUserId ? szUserId : "null", level, avatar);
	if (szUserId) (*env)->ReleaseStringUTFChars(env, userId, szUserId);
}

JNIEXPORT void JNICALL FN(SetAdSize)(JNIEnv *env, jclass c, jint height, jint width) { say(env, "SetAdSize(%d, %d)", height, width); }
JNIEXPORT void JNICALL FN(SetScreenResolution)(JNIEnv *env, jclass c, jint w, jint h) { say(env, "SetScreenResolution(%d, %d)", w, h); }
JNIEXPORT void JNICALL FN(OnFetchFile)(JNIEnv *env, jclass c, jboolean ok, jbyteArray data) { say(env, "OnFetchFile(%d, %d)", ok, len(env, data)); }
JNIEXPORT void JNICALL FN(SetInternalStoragePath)(JNIEnv *env, jclass c, jstring path) { SAY_STR("SetInternalStoragePath(%s)", path); }
JNIEXPORT void JNICALL FN(OnFetchSelfServerData)(JNIEnv *env, jclass c, jboolean ok, jbyteArray data) { say(env, "OnFetchSelfServerData(%d, %d)", ok, len(env, data)); }
JNIEXPORT void JNICALL FN(OnUserInput)(JNIEnv *env, jclass c, jboolean ok, jstring msg) { SAY_STR("OnUserInput(%2$d, %1$s)", msg, ok); }
JNIEXPORT void JNICALL FN(SetResourcePath)(JNIEnv *env, jclass c, jstring path, jint assetNum) { SAY_STR("SetResourcePath(%s, %d)", path, assetNum); }
JNIEXPORT void JNICALL FN(SetResourceParam)(JNIEnv *env, jclass c, jint index, jint offset, jint length) { say(env, "SetResourceParam(%d, %d, %d)", index, offset, length); }
JNIEXPORT void JNICALL FN(OnTouchBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { say(env, "OnTouchBegin(%d, %.1f, %.1f)", id, x, y); }
JNIEXPORT void JNICALL FN(OnTouchEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { say(env, "OnTouchEnd(%d, %.1f, %.1f)", id, x, y); }
JNIEXPORT void JNICALL FN(OnTouchMove)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { say(env, "OnTouchMove(%d, %.1f, %.1f)", id, x, y); }
JNIEXPORT void JNICALL FN(SendTourRequestCallback)(JNIEnv *env, jclass c, jstring data) { SAY_STR("SendTourRequestCallback(%s)", data); }

JNIEXPORT void JNICALL FN(ConsumePurchase)(JNIEnv *env, jclass c, jstring json, jstring signature)
{
	const char *szSig = signature ? (*env)->GetStringUTFChars(env, signature, NULL) : NULL;
	SAY_STR("ConsumePurchase(%s, %s)", json, szSig ? szSig : "null");
	if (szSig) (*env)->ReleaseStringUTFChars(env, signature, szSig);
}

JNIEXPORT void JNICALL FN(OnReceiveRewardParam)(JNIEnv *env, jclass c, jstring type, jint value, jint removeAd, jbyteArray data)
{
	SAY_STR("OnReceiveRewardParam(%s, %d, %d, %d)", type, value, removeAd, len(env, data));
}

/* The core asks the Java side to check the purchase's signature and payload against its key. */
JNIEXPORT jboolean JNICALL FN(VerifyPurchase)(JNIEnv *env, jclass c, jstring json, jstring signature)
{
	jclass billing = (*env)->FindClass(env, "com/obsavik/util/GooglePlayBillingManager");
	jmethodID verify = (*env)->GetStaticMethodID(env, billing, "Verify", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
	return (*env)->CallStaticBooleanMethod(env, billing, verify, json, signature, str(env, PUBLIC_KEY));
}

JNIEXPORT jstring JNICALL FN(GetGooglePlayPublicKey)(JNIEnv *env, jclass c) { return str(env, PUBLIC_KEY); }
JNIEXPORT jint JNICALL FN(GetGooglePlayItemNum)(JNIEnv *env, jclass c) { return sizeof(PRODUCTS) / sizeof(PRODUCTS[0]); }
JNIEXPORT jstring JNICALL FN(GetGooglePlayItemString)(JNIEnv *env, jclass c, jint i) { return str(env, PRODUCTS[i]); }
JNIEXPORT jint JNICALL FN(GetAdStartXPos)(JNIEnv *env, jclass c) { return 200; }
JNIEXPORT jstring JNICALL FN(GetTapjoyClientKey)(JNIEnv *env, jclass c) { return str(env, "tapjoy-secret-key"); }
JNIEXPORT jstring JNICALL FN(GetTapjoyAppID)(JNIEnv *env, jclass c) { return str(env, "tapjoy-app-id"); }
JNIEXPORT jstring JNICALL FN(GetLowBatteryWarning)(JNIEnv *env, jclass c) { return str(env, "Low battery!"); }
JNIEXPORT jstring JNICALL FN(GetParseAppID)(JNIEnv *env, jclass c) { return str(env, "HappyHotelAppId"); }
JNIEXPORT jstring JNICALL FN(GetParseClientKey)(JNIEnv *env, jclass c) { return str(env, "HappyHotelClientKey"); }
JNIEXPORT jstring JNICALL FN(GetAdID)(JNIEnv *env, jclass c, jint i) { return str(env, AD_IDS[i % 2]); }
