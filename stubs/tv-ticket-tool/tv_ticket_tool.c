/*
 * Stand-in for the native library tv-ticket-tool, which can't be had. It is not the real ticket
 * scheme: a ticket here is hex(text XOR key, the key repeated), where the client ticket's text is
 * "vuid|random|time" and the server ticket's text is "vuid|skey". The login server stand-in
 * (stubs/login-server) reads and writes the same format.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static jstring xor_to_hex(JNIEnv *env, const char *text, const char *key) {
    size_t n = strlen(text), k = strlen(key);
    char *hex = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char) (text[i] ^ key[i % k]));
    hex[2 * n] = '\0';
    jstring s = (*env)->NewStringUTF(env, hex);
    free(hex);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_getSecureRandString(JNIEnv *env, jclass cls) {
    unsigned char b[16];
    char hex[33] = "";
    FILE *f = fopen("/dev/urandom", "rb");
    if (f && fread(b, 1, sizeof b, f) == sizeof b)
        for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", b[i]);
    if (f) fclose(f);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_getBigTicket(JNIEnv *env, jclass cls, jlong vuid,
        jstring jkey, jstring jrandom, jint sysTime) {
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    const char *random = (*env)->GetStringUTFChars(env, jrandom, NULL);
    char text[512];
    snprintf(text, sizeof text, "%lld|%s|%lld", (long long) vuid, random,
             sysTime != 0 ? (long long) sysTime : (long long) time(NULL));
    jstring ticket = xor_to_hex(env, text, key);
    (*env)->ReleaseStringUTFChars(env, jrandom, random);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return ticket;
}

JNIEXPORT jstring JNICALL Java_com_LanmeVan_LanmeVan_decServerTicket(JNIEnv *env, jclass cls, jstring jticket,
        jstring jkey, jlong vuid) {
    const char *hex = (*env)->GetStringUTFChars(env, jticket, NULL);
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    size_t n = strlen(hex) / 2, k = strlen(key);
    char *text = calloc(n + 1, 1), *bar, *end;
    const char *skey = "";
    int ok = k > 0 && strlen(hex) % 2 == 0;
    for (size_t i = 0; ok && i < n; i++) {
        unsigned int byte;
        ok = sscanf(hex + 2 * i, "%2x", &byte) == 1;
        text[i] = (char) (byte ^ key[i % k]);
    }
    /* decoded by length: a 0 byte from the XOR makes the ticket invalid */
    if (ok && strlen(text) == n && (bar = strchr(text, '|')) != NULL
            && strtoll(text, &end, 10) == vuid && end == bar)
        skey = bar + 1;
    jstring result = (*env)->NewStringUTF(env, skey);
    free(text);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    (*env)->ReleaseStringUTFChars(env, jticket, hex);
    return result;
}
