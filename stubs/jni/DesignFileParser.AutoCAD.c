/*
 * Stand-in for the native DWG content parser library "DesignFileParser.AutoCAD" that
 * com.evrinex.jni.DWGExtractor loads with System.loadLibrary (libDesignFileParser.AutoCAD.so here).
 * It implements the three native methods the Java class declares:
 *   start(Log)             keeps the Log callback and reports "started" through it;
 *   extract(String,Holder) reads the DWG file's version tag (its first 6 bytes, e.g. AC1018) and
 *                          puts a placeholder Atom entry into the Holder (xml, errorStatus 0):
 *                          id, title, updated, a text <content> and an <a:design-file> block
 *                          (title, product, product-version); errorStatus 1 and a level-2 log
 *                          message when the file cannot be read;
 *   stop()                 drops the Log callback.
 * No drawing geometry or text is parsed. Build: make -C stubs/jni (see the Makefile).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static jobject logger = NULL;

static void message_log(JNIEnv *env, jint level, const char *text, jint status)
{
    if (logger == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, logger);
    jmethodID m = (*env)->GetMethodID(env, cls, "messageLog", "(ILjava/lang/String;I)V");
    if (m == NULL) return;
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, logger, m, level, s, status);
    (*env)->DeleteLocalRef(env, s);
}

/* Appends text to buf with the XML special characters escaped. */
static void append_escaped(char *buf, size_t size, const char *text)
{
    size_t n = strlen(buf);
    for (; *text && n + 7 < size; text++) {
        const char *r = NULL;
        switch (*text) {
        case '&': r = "&amp;"; break;
        case '<': r = "&lt;"; break;
        case '>': r = "&gt;"; break;
        case '"': r = "&quot;"; break;
        }
        if (r) { strcpy(buf + n, r); n += strlen(r); }
        else buf[n++] = *text;
    }
    buf[n] = '\0';
}

JNIEXPORT void JNICALL Java_com_evrinex_jni_DWGExtractor_start(JNIEnv *env, jobject self, jobject log)
{
    if (logger != NULL) (*env)->DeleteGlobalRef(env, logger);
    logger = log != NULL ? (*env)->NewGlobalRef(env, log) : NULL;
    message_log(env, 4, "DWG parser stand-in started", 0);
}

JNIEXPORT void JNICALL Java_com_evrinex_jni_DWGExtractor_extract(JNIEnv *env, jobject self, jstring fileName, jobject holder)
{
    jclass hcls = (*env)->GetObjectClass(env, holder);
    jmethodID setXml = (*env)->GetMethodID(env, hcls, "setXml", "(Ljava/lang/String;)V");
    jmethodID setStatus = (*env)->GetMethodID(env, hcls, "setErrorStatus", "(I)V");
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);

    char version[7] = "";
    struct stat st;
    FILE *f = fopen(path, "rb");
    if (f == NULL || stat(path, &st) != 0) {
        char msg[1200];
        snprintf(msg, sizeof msg, "cannot read DWG file %.1000s", path);
        message_log(env, 2, msg, 1);
        (*env)->CallVoidMethod(env, holder, setStatus, 1);
        if (f) fclose(f);
        (*env)->ReleaseStringUTFChars(env, fileName, path);
        return;
    }
    size_t got = fread(version, 1, 6, f);
    fclose(f);
    version[got] = '\0';
    for (size_t i = 0; i < got; i++)
        if (!((version[i] >= 'A' && version[i] <= 'Z') || (version[i] >= '0' && version[i] <= '9'))) version[i] = '?';

    const char *name = strrchr(path, '/');
    name = name ? name + 1 : path;
    char updated[32];
    strftime(updated, sizeof updated, "%Y-%m-%dT%H:%M:%SZ", gmtime(&st.st_mtime));

    size_t size = 4 * strlen(path) + 2048;
    char *xml = calloc(size, 1);
    strcat(xml, "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:a=\"urn:schemas-autodesk-com:partatom\">\n<id>");
    append_escaped(xml, size, name);
    strcat(xml, "</id>\n<title>");
    append_escaped(xml, size, name);
    strcat(xml, "</title>\n<updated>");
    strcat(xml, updated);
    /* The caller wraps the body of <content> in CDATA itself, so it goes in unescaped. */
    strcat(xml, "</updated>\n<content type=\"text\">Drawing ");
    strncat(xml, name, 1000);
    strcat(xml, " (DWG version ");
    strcat(xml, version);
    strcat(xml, "): placeholder text from the DWG parser stand-in</content>\n<a:design-file>\n<a:title>");
    append_escaped(xml, size, name);
    strcat(xml, "</a:title>\n<a:product>AutoCAD</a:product>\n<a:product-version>");
    strcat(xml, version);
    strcat(xml, "</a:product-version>\n</a:design-file>\n</entry>\n");

    jstring result = (*env)->NewStringUTF(env, xml);
    (*env)->CallVoidMethod(env, holder, setXml, result);
    (*env)->CallVoidMethod(env, holder, setStatus, 0);
    free(xml);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

JNIEXPORT void JNICALL Java_com_evrinex_jni_DWGExtractor_stop(JNIEnv *env, jobject self)
{
    message_log(env, 4, "DWG parser stand-in stopped", 0);
    if (logger != NULL) (*env)->DeleteGlobalRef(env, logger);
    logger = NULL;
}
