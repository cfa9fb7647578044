/*
 * Stand-in for the vendor's contactless EMV kernel library libBW_POS_Kernel_v1.0.so (natives of
 * com.bw.jni.BwKernel). It is no EMV kernel and talks to no card reader: it keeps the parameters
 * it is given and answers each StartKernelFun with an outcome worked out from the transaction's
 * data, called back on the same thread through BwKernel.CallbackProcessEntryPoint.
 *
 * The card in the field is given by the run: the Java system property "bwkernel.card" holds the
 * hex TLV the card would give (4F, 57, 5A, 5F24, 5F34, 9F36, ...). Outcome, by the card's AID
 * matched (as a prefix) against the configured AIDs:
 *   no card                                   -> END APPLICATION
 *   no configured AID matches                 -> TRY ANOTHER INTERFACE
 *   amount >= contactless transaction limit   -> TRY ANOTHER INTERFACE (limit 0 = none)
 *   amount >  contactless floor limit         -> ONLINE REQUEST, ARQC (9F27 80), TVR "exceeds floor limit"
 *   otherwise                                 -> APPROVED offline, TC (9F27 40)
 * CVM: ONLINE PIN (online) or SIGNATURE (offline) above the CVM limit, else NO CVM.
 * The callback (response code 1, KernelFun.KERNEL_CALLBACK_OUTCOME) carries the data record: the
 * card's tags, then the terminal's (9F02 9F03 9A 9F21 9C 9F1A 5F2A 95 9F27 9F26 9F36 9F37 9F34)
 * and the outcome parameter set under DF8129. 9F26 is a plain checksum of the data, not a MAC.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_AIDS 64
#define MAX_TLVS 64
#define REC_MAX 2048

typedef struct {
    unsigned char aid[16];
    int aid_len;
    long long floor_limit;   /* 9F14 contactless floor limit */
    long long trans_limit;   /* 9F13 contactless transaction limit */
    long long cvm_limit;     /* 9F15 contactless CVM limit */
} aid_t;

typedef struct {
    unsigned int tag;
    const unsigned char *val;
    int len;
} tlv_t;

static aid_t g_aids[MAX_AIDS];
static int g_aid_count = 0;
static int g_capk_count = 0;
static unsigned char g_country[2] = {0, 0};
static unsigned char g_currency[2] = {0, 0};
static unsigned int g_unpredictable = 0x12345678;

/* Splits a flat BER-TLV buffer into its top-level items; returns how many. */
static int tlv_parse(const unsigned char *p, int n, tlv_t *out, int max)
{
    int i = 0, count = 0;
    while (i < n && count < max) {
        unsigned int tag;
        int len;
        if (p[i] == 0x00 || p[i] == 0xFF) { i++; continue; }
        tag = p[i++];
        if ((tag & 0x1F) == 0x1F) {
            do {
                if (i >= n) return count;
                tag = (tag << 8) | p[i];
            } while (p[i++] & 0x80);
        }
        if (i >= n) return count;
        len = p[i++];
        if (len & 0x80) {
            int k = len & 0x7F;
            len = 0;
            while (k-- > 0) {
                if (i >= n) return count;
                len = (len << 8) | p[i++];
            }
        }
        if (len < 0 || i + len > n) return count;
        out[count].tag = tag;
        out[count].val = p + i;
        out[count].len = len;
        count++;
        i += len;
    }
    return count;
}

static const tlv_t *tlv_find(const tlv_t *t, int count, unsigned int tag)
{
    int i;
    for (i = 0; i < count; i++)
        if (t[i].tag == tag) return &t[i];
    return NULL;
}

/* BCD digits as a decimal number ("1000" packed as 10 00 is 1000). */
static long long bcd_value(const tlv_t *t)
{
    long long v = 0;
    int i;
    if (t == NULL) return 0;
    for (i = 0; i < t->len; i++)
        v = v * 100 + ((t->val[i] >> 4) & 0x0F) * 10 + (t->val[i] & 0x0F);
    return v;
}

/* ASCII decimal digits, as StartKernel writes the amounts. */
static long long ascii_value(const tlv_t *t)
{
    long long v = 0;
    int i;
    if (t == NULL) return 0;
    for (i = 0; i < t->len; i++)
        if (t->val[i] >= '0' && t->val[i] <= '9') v = v * 10 + (t->val[i] - '0');
    return v;
}

static void to_n12(long long v, unsigned char *out)
{
    int i;
    for (i = 5; i >= 0; i--) {
        out[i] = (unsigned char)((v % 10) | (((v / 10) % 10) << 4));
        v /= 100;
    }
}

static int put_tlv(unsigned char *rec, int pos, unsigned int tag, const unsigned char *val, int len)
{
    int need = (tag > 0xFFFF ? 3 : tag > 0xFF ? 2 : 1) + (len > 255 ? 3 : len > 127 ? 2 : 1) + len;
    if (pos + need > REC_MAX) return pos;
    if (tag > 0xFFFF) rec[pos++] = (unsigned char)(tag >> 16);
    if (tag > 0xFF) rec[pos++] = (unsigned char)(tag >> 8);
    rec[pos++] = (unsigned char)tag;
    if (len > 255) {
        rec[pos++] = 0x82;
        rec[pos++] = (unsigned char)(len >> 8);
    } else if (len > 127) {
        rec[pos++] = 0x81;
    }
    rec[pos++] = (unsigned char)len;
    memcpy(rec + pos, val, len);
    return pos + len;
}

static int hex_nibble(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* The card's data from the system property bwkernel.card; returns its length (0: no card). */
static int read_card(JNIEnv *env, unsigned char *card, int max)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get;
    jstring key, value;
    const char *hex;
    int n = 0, i;
    if (sys == NULL) return 0;
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = (*env)->NewStringUTF(env, "bwkernel.card");
    value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    if (value == NULL) return 0;
    hex = (*env)->GetStringUTFChars(env, value, NULL);
    for (i = 0; hex[i] && hex[i + 1] && n < max; i += 2) {
        int hi = hex_nibble(hex[i]), lo = hex_nibble(hex[i + 1]);
        if (hi < 0 || lo < 0) break;
        card[n++] = (unsigned char)((hi << 4) | lo);
    }
    (*env)->ReleaseStringUTFChars(env, value, hex);
    return n;
}

static int copy_in(JNIEnv *env, jbyteArray buf, jint len, unsigned char **out)
{
    jsize n;
    if (buf == NULL) return 0;
    n = (*env)->GetArrayLength(env, buf);
    if (len < n) n = len;
    if (n <= 0) return 0;
    *out = malloc(n);
    (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)*out);
    return n;
}

#define ACCEPT(name) \
    JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_##name(JNIEnv *env, jclass cls, jint len, jbyteArray buf) \
    { (void)env; (void)cls; (void)len; (void)buf; return 0; }

ACCEPT(InitialEntryFun)
ACCEPT(InitialKernelConfigFun)
ACCEPT(InitialQvsdcParameterFun)
ACCEPT(InitialQpbocParameterFun)
ACCEPT(InitialAmexParameterFun)
ACCEPT(InitialMirParameterFun)
ACCEPT(InitialRuPayParameterFun)
ACCEPT(InitialMastrtParameterFun)
ACCEPT(InitialDiscoverParameterFun)
ACCEPT(InitialExceptionFilesFun)
ACCEPT(InitialPublicRevocationFun)

/* A country or currency code, as 2 BCD bytes or 4 ASCII digits ("0840"), into 2 BCD bytes. */
static void code_of(const tlv_t *t, unsigned char *out)
{
    if (t == NULL) return;
    if (t->len == 2) {
        memcpy(out, t->val, 2);
    } else if (t->len == 4) {
        out[0] = (unsigned char)(((t->val[0] & 0x0F) << 4) | (t->val[1] & 0x0F));
        out[1] = (unsigned char)(((t->val[2] & 0x0F) << 4) | (t->val[3] & 0x0F));
    }
}

/* Terminal info: 9F02 country code, 9F07 currency code (TerminalInfoKernel). */
JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_InitialTerminalInfoFun(JNIEnv *env, jclass cls, jint len, jbyteArray buf)
{
    unsigned char *p = NULL;
    tlv_t t[MAX_TLVS];
    int n = copy_in(env, buf, len, &p), count;
    (void)cls;
    count = tlv_parse(p, n, t, MAX_TLVS);
    code_of(tlv_find(t, count, 0x9F02), g_country);
    code_of(tlv_find(t, count, 0x9F07), g_currency);
    free(p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_ClearAidFun(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_aid_count = 0;
    return 0;
}

/* A batch of AIDs, each an AidKernel TLV under 9F06: 9F01 AID, 9F13/9F14/9F15 limits in BCD. */
JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_InitialAidListFun(JNIEnv *env, jclass cls, jint len, jbyteArray buf)
{
    unsigned char *p = NULL;
    tlv_t outer[MAX_AIDS], in[MAX_TLVS];
    int n = copy_in(env, buf, len, &p), count, i;
    (void)cls;
    count = tlv_parse(p, n, outer, MAX_AIDS);
    for (i = 0; i < count && g_aid_count < MAX_AIDS; i++) {
        int c;
        const tlv_t *aid;
        aid_t *a = &g_aids[g_aid_count];
        if (outer[i].tag != 0x9F06) continue;
        c = tlv_parse(outer[i].val, outer[i].len, in, MAX_TLVS);
        aid = tlv_find(in, c, 0x9F01);
        if (aid == NULL || aid->len == 0 || aid->len > 16) continue;
        memcpy(a->aid, aid->val, aid->len);
        a->aid_len = aid->len;
        a->trans_limit = bcd_value(tlv_find(in, c, 0x9F13));
        a->floor_limit = bcd_value(tlv_find(in, c, 0x9F14));
        a->cvm_limit = bcd_value(tlv_find(in, c, 0x9F15));
        g_aid_count++;
    }
    free(p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_ClearCapkFun(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_capk_count = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_AddCapkFun(JNIEnv *env, jclass cls, jint len, jbyteArray buf)
{
    (void)env; (void)cls; (void)buf;
    if (len <= 0) return -1;
    g_capk_count++;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_StartKernelFun(JNIEnv *env, jclass cls, jint len, jbyteArray trans, jbyteArray out)
{
    unsigned char *p = NULL, card[1024], rec[REC_MAX], n12[6], tvr[5] = {0, 0, 0, 0, 0};
    unsigned char ops[8] = {0xF0, 0xF0, 0xF0, 0xF0, 0x00, 0xF0, 0xF0, 0x00};
    unsigned char cid = 0x00, cvmr[3] = {0x3F, 0x00, 0x00}, ac[8], un[4], atc[2];
    tlv_t t[MAX_TLVS], c[MAX_TLVS];
    const tlv_t *f, *card_aid;
    const aid_t *a = NULL;
    int n = copy_in(env, trans, len, &p), count, card_len, card_count = 0, pos = 0, i;
    long long amount, other;
    unsigned long long sum = 1469598103934665603ULL;
    jmethodID cb;
    jbyteArray data;
    (void)out;

    count = tlv_parse(p, n, t, MAX_TLVS);
    amount = ascii_value(tlv_find(t, count, 0x9F02));
    other = ascii_value(tlv_find(t, count, 0x9F03));
    card_len = read_card(env, card, sizeof(card));
    card_count = tlv_parse(card, card_len, c, MAX_TLVS);

    card_aid = tlv_find(c, card_count, 0x4F);
    if (card_aid == NULL) card_aid = tlv_find(c, card_count, 0x84);
    for (i = 0; card_aid != NULL && i < g_aid_count; i++) {
        if (g_aids[i].aid_len <= card_aid->len && memcmp(g_aids[i].aid, card_aid->val, g_aids[i].aid_len) == 0) {
            a = &g_aids[i];
            break;
        }
    }

    if (card_count == 0) {
        ops[0] = 0x40;                                   /* END APPLICATION */
    } else if (a == NULL || (a->trans_limit > 0 && amount >= a->trans_limit)) {
        ops[0] = 0x60;                                   /* TRY ANOTHER INTERFACE */
    } else {
        if (amount > a->floor_limit) {
            ops[0] = 0x30;                               /* ONLINE REQUEST */
            cid = 0x80;                                  /* ARQC */
            tvr[3] |= 0x80;                              /* transaction exceeds floor limit */
        } else {
            ops[0] = 0x10;                               /* APPROVED */
            cid = 0x40;                                  /* TC */
        }
        if (amount > a->cvm_limit) {
            ops[3] = ops[0] == 0x30 ? 0x20 : 0x10;        /* ONLINE PIN : SIGNATURE */
            cvmr[0] = ops[0] == 0x30 ? 0x02 : 0x1E;
            cvmr[1] = 0x03;
        } else {
            ops[3] = 0x00;                               /* NO CVM */
            cvmr[0] = 0x1F;
            cvmr[1] = 0x03;
        }
        cvmr[2] = 0x02;
        ops[4] = 0x20;                                   /* data record present */
    }

    /* the card's own tags first */
    for (i = 0; i < card_count; i++)
        pos = put_tlv(rec, pos, c[i].tag, c[i].val, c[i].len);
    to_n12(amount, n12);
    pos = put_tlv(rec, pos, 0x9F02, n12, 6);
    to_n12(other, n12);
    pos = put_tlv(rec, pos, 0x9F03, n12, 6);
    if ((f = tlv_find(t, count, 0x9A)) != NULL) pos = put_tlv(rec, pos, 0x9A, f->val, f->len);
    if ((f = tlv_find(t, count, 0x9F21)) != NULL) pos = put_tlv(rec, pos, 0x9F21, f->val, f->len);
    if ((f = tlv_find(t, count, 0x9C)) != NULL) pos = put_tlv(rec, pos, 0x9C, f->val, f->len);
    pos = put_tlv(rec, pos, 0x9F1A, g_country, 2);
    pos = put_tlv(rec, pos, 0x5F2A, g_currency, 2);
    if (card_count > 0 && a != NULL && ops[0] != 0x60) {
        if ((f = tlv_find(c, card_count, 0x9F36)) != NULL && f->len == 2) {
            memcpy(atc, f->val, 2);
        } else {
            long long counter = ascii_value(tlv_find(t, count, 0x9F72));
            atc[0] = (unsigned char)(counter >> 8);
            atc[1] = (unsigned char)counter;
        }
        g_unpredictable = g_unpredictable * 1103515245u + (unsigned int)time(NULL);
        for (i = 0; i < 4; i++) un[i] = (unsigned char)(g_unpredictable >> (8 * i));
        /* checksum over the record so far (FNV-1a), standing for the card's cryptogram */
        for (i = 0; i < pos; i++) sum = (sum ^ rec[i]) * 1099511628211ULL;
        for (i = 0; i < 4; i++) sum = (sum ^ un[i]) * 1099511628211ULL;
        for (i = 0; i < 8; i++) ac[i] = (unsigned char)(sum >> (8 * (7 - i)));
        pos = put_tlv(rec, pos, 0x95, tvr, 5);
        pos = put_tlv(rec, pos, 0x9F27, &cid, 1);
        pos = put_tlv(rec, pos, 0x9F26, ac, 8);
        pos = put_tlv(rec, pos, 0x9F36, atc, 2);
        pos = put_tlv(rec, pos, 0x9F37, un, 4);
        pos = put_tlv(rec, pos, 0x9F34, cvmr, 3);
    }
    pos = put_tlv(rec, pos, 0xDF8129, ops, 8);
    free(p);

    cb = (*env)->GetStaticMethodID(env, cls, "CallbackProcessEntryPoint", "(I[BI)Ljava/lang/String;");
    if (cb == NULL) return -1;
    data = (*env)->NewByteArray(env, pos);
    (*env)->SetByteArrayRegion(env, data, 0, pos, (const jbyte *)rec);
    (*env)->CallStaticObjectMethod(env, cls, cb, (jint)1, data, (jint)pos);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, data);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_CleanKernelFun(JNIEnv *env, jclass cls, jint len, jbyteArray trans, jbyteArray out)
{
    (void)env; (void)cls; (void)len; (void)trans; (void)out;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bw_jni_BwKernel_GetVersion(JNIEnv *env, jclass cls, jbyteArray buf)
{
    const char *version = "BW_POS_Kernel stand-in v1.0";
    int n = (int)strlen(version);
    (void)cls;
    if (buf == NULL) return -1;
    if (n > (*env)->GetArrayLength(env, buf)) n = (*env)->GetArrayLength(env, buf);
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)version);
    return n;
}
