/*
 * fleet_core: the app's HTTP core behind kr.daldezo.volt.NativeBridge.dispatch.
 *
 * Request (JSON text): {"base_url","session","method","path"[,"body"][,"timeout_ms"]}.
 * Reply (JSON text): {"status": <HTTP status>, "data": <reply body as JSON, or null when empty>};
 * a failure is status 0 with data {"error": code, "message": Korean text}.
 * Safe on several threads: curl is set up once at load, each call has its own easy handle.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>

#define DEFAULT_TIMEOUT_MS 30000L
#define MAX_REPLY_BYTES (16L * 1024 * 1024)

typedef struct {
    char *data;
    size_t len;
} buffer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return curl_global_init(CURL_GLOBAL_DEFAULT) == CURLE_OK ? JNI_VERSION_1_6 : JNI_ERR;
}

/* Collects the reply body; a body over MAX_REPLY_BYTES aborts the transfer. */
static size_t collect(char *chunk, size_t size, size_t count, void *user) {
    buffer *body = user;
    size_t n = size * count;
    if (body->len + n > MAX_REPLY_BYTES) return 0;
    char *grown = realloc(body->data, body->len + n + 1);
    if (grown == NULL) return 0;
    memcpy(grown + body->len, chunk, n);
    body->data = grown;
    body->len += n;
    body->data[body->len] = '\0';
    return n;
}

static cJSON *reply(long status, cJSON *data) {
    cJSON *out = cJSON_CreateObject();
    cJSON_AddNumberToObject(out, "status", (double) status);
    cJSON_AddItemToObject(out, "data", data != NULL ? data : cJSON_CreateNull());
    return out;
}

static cJSON *failure(const char *code, const char *message) {
    cJSON *data = cJSON_CreateObject();
    cJSON_AddStringToObject(data, "error", code);
    cJSON_AddStringToObject(data, "message", message);
    return reply(0, data);
}

static cJSON *perform(const cJSON *request) {
    const char *base = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(request, "base_url"));
    const char *path = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(request, "path"));
    const char *method = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(request, "method"));
    const char *session = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(request, "session"));
    const cJSON *body = cJSON_GetObjectItemCaseSensitive(request, "body");
    const cJSON *timeout = cJSON_GetObjectItemCaseSensitive(request, "timeout_ms");
    if (base == NULL || *base == '\0' || path == NULL) {
        return failure("invalid_request", "요청 형식이 올바르지 않습니다.");
    }
    if (method == NULL || *method == '\0') method = "GET";
    long timeout_ms = cJSON_IsNumber(timeout) && timeout->valuedouble > 0
        ? (long) timeout->valuedouble : DEFAULT_TIMEOUT_MS;

    size_t url_len = strlen(base) + strlen(path) + 1;
    char *url = malloc(url_len);
    char *sent = body != NULL ? cJSON_PrintUnformatted(body) : NULL;
    char *auth = NULL;
    struct curl_slist *headers = curl_slist_append(NULL, "Accept: application/json");
    headers = curl_slist_append(headers, "Expect:");
    if (session != NULL && *session != '\0') {
        auth = malloc(strlen(session) + sizeof "Authorization: Bearer ");
        if (auth != NULL) {
            strcpy(auth, "Authorization: Bearer ");
            strcat(auth, session);
            headers = curl_slist_append(headers, auth);
        }
    }
    // A POST without a body still sends Content-Length: 0, and then no Content-Type.
    int posting = sent != NULL || strcmp(method, "GET") != 0;
    if (posting) headers = curl_slist_append(headers, sent != NULL ? "Content-Type: application/json" : "Content-Type:");

    buffer received = {NULL, 0};
    long status = 0;
    CURLcode code = CURLE_OUT_OF_MEMORY;
    CURL *curl = curl_easy_init();
    if (curl != NULL && url != NULL && (body == NULL || sent != NULL)) {
        snprintf(url, url_len, "%s%s", base, path);
        curl_easy_setopt(curl, CURLOPT_URL, url);
        curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, method);
        curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
        curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
        curl_easy_setopt(curl, CURLOPT_TIMEOUT_MS, timeout_ms);
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, &received);
        if (posting) curl_easy_setopt(curl, CURLOPT_POSTFIELDS, sent != NULL ? sent : "");
        code = curl_easy_perform(curl);
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    }
    curl_easy_cleanup(curl);
    curl_slist_free_all(headers);
    free(auth);
    free(sent);
    free(url);

    cJSON *out;
    if (code == CURLE_OPERATION_TIMEDOUT) {
        out = failure("broker_timeout", "브로커 응답 시간이 초과되었습니다.");
    } else if (code == CURLE_WRITE_ERROR) {
        out = failure("broker_invalid_response", "브로커 응답을 해석할 수 없습니다.");
    } else if (code != CURLE_OK) {
        out = failure("network_error", "브로커에 연결할 수 없습니다.");
    } else if (received.len == 0) {
        out = reply(status, NULL);
    } else {
        cJSON *data = cJSON_ParseWithLengthOpts(received.data, received.len + 1, NULL, 1);
        out = data != NULL ? reply(status, data)
            : failure("broker_invalid_response", "브로커 응답을 해석할 수 없습니다.");
    }
    free(received.data);
    return out;
}

/* Java strings cross as UTF-16 so that characters outside the BMP and bad bytes survive. */
static char *utf8_from(JNIEnv *env, jstring text) {
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *units = (*env)->GetStringChars(env, text, NULL);
    char *out = units != NULL ? malloc((size_t) n * 3 + 1) : NULL;
    size_t len = 0;
    for (jsize i = 0; out != NULL && i < n; i++) {
        unsigned long c = units[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && units[i + 1] >= 0xDC00 && units[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (units[++i] - 0xDC00);
        } else if (c >= 0xD800 && c < 0xE000) {
            c = 0xFFFD;
        }
        if (c < 0x80) {
            out[len++] = (char) c;
        } else if (c < 0x800) {
            out[len++] = (char) (0xC0 | c >> 6);
            out[len++] = (char) (0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            out[len++] = (char) (0xE0 | c >> 12);
            out[len++] = (char) (0x80 | ((c >> 6) & 0x3F));
            out[len++] = (char) (0x80 | (c & 0x3F));
        } else {
            out[len++] = (char) (0xF0 | c >> 18);
            out[len++] = (char) (0x80 | ((c >> 12) & 0x3F));
            out[len++] = (char) (0x80 | ((c >> 6) & 0x3F));
            out[len++] = (char) (0x80 | (c & 0x3F));
        }
    }
    if (out != NULL) out[len] = '\0';
    if (units != NULL) (*env)->ReleaseStringChars(env, text, units);
    return out;
}

static jstring utf8_to(JNIEnv *env, const char *text) {
    const unsigned char *s = (const unsigned char *) text;
    size_t n = strlen(text), len = 0;
    jchar *units = malloc((n + 1) * sizeof(jchar));
    if (units == NULL) return NULL;
    for (size_t i = 0; i < n;) {
        unsigned long c = s[i];
        int extra = c < 0x80 ? 0 : c < 0xC2 ? -1 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : c < 0xF5 ? 3 : -1;
        // The terminating NUL stops a truncated sequence before the end of the text.
        if (extra > 0) c &= 0x3F >> extra;
        for (int k = 1; k <= extra; k++) {
            if ((s[i + k] & 0xC0) != 0x80) { extra = -1; break; }
            c = c << 6 | (s[i + k] & 0x3F);
        }
        if (extra < 0 || (extra == 2 && (c < 0x800 || (c >= 0xD800 && c < 0xE000))) ||
            (extra == 3 && (c < 0x10000 || c > 0x10FFFF))) {
            units[len++] = 0xFFFD;
            i++;
            continue;
        }
        if (c >= 0x10000) {
            units[len++] = (jchar) (0xD800 + ((c - 0x10000) >> 10));
            units[len++] = (jchar) (0xDC00 + ((c - 0x10000) & 0x3FF));
        } else {
            units[len++] = (jchar) c;
        }
        i += (size_t) extra + 1;
    }
    jstring out = (*env)->NewString(env, units, (jsize) len);
    free(units);
    return out;
}

JNIEXPORT jstring JNICALL
Java_kr_daldezo_volt_NativeBridge_dispatch(JNIEnv *env, jobject self, jstring request) {
    (void) self;
    char *text = request != NULL ? utf8_from(env, request) : NULL;
    cJSON *parsed = text != NULL ? cJSON_Parse(text) : NULL;
    cJSON *out = cJSON_IsObject(parsed) ? perform(parsed)
        : failure("invalid_request", "요청 형식이 올바르지 않습니다.");
    char *printed = cJSON_PrintUnformatted(out);
    jstring result = printed != NULL ? utf8_to(env, printed) : NULL;
    free(printed);
    cJSON_Delete(out);
    cJSON_Delete(parsed);
    free(text);
    return result;
}
