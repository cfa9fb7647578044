/*
 * Stand-in for the vendor's print rasteriser libbw_printer_collecter.so: the natives of
 * com.tormerix.print.DataCollecter. Plain stand-in, no real fonts: it turns the bytes it is given
 * (GB18030 text, '\n' ends a line) into rows of 384 dots, 48 bytes a row, MSB the leftmost dot,
 * 1 black. Every character is a cell as high as the font (format 0/1/2 = 16/24/32 dots,
 * 10/11/12 the same in bold), half as wide for a one-byte character; its dots are a pattern
 * computed from the character's bytes (a space stays blank). Lines wrap at 384 dots and are
 * aligned left/centre/right (align 0/1/2); linespace blank rows follow each line, except after
 * the last one in the NoFeed variant. zoom and fontType are taken and not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define DOTS 384
#define ROW_BYTES 48

typedef struct {
    unsigned char *buf;
    int rows;
    int cap;
} raster;

static int add_rows(raster *r, int n)
{
    if (n <= 0)
        return 0;
    if (r->rows + n > r->cap) {
        int cap = r->cap ? r->cap : 64;
        while (cap < r->rows + n)
            cap *= 2;
        unsigned char *p = realloc(r->buf, (size_t)cap * ROW_BYTES);
        if (!p)
            return -1;
        memset(p + (size_t)r->cap * ROW_BYTES, 0, (size_t)(cap - r->cap) * ROW_BYTES);
        r->buf = p;
        r->cap = cap;
    }
    r->rows += n;
    return 0;
}

static void set_dot(raster *r, int row, int x)
{
    if (x >= 0 && x < DOTS)
        r->buf[(size_t)row * ROW_BYTES + x / 8] |= (unsigned char)(0x80 >> (x % 8));
}

/* Length in bytes of the GB18030 character at p (1, 2 or 4). */
static int char_len(const unsigned char *p, int left)
{
    if (p[0] < 0x81 || p[0] == 0xFF || left < 2)
        return 1;
    if (p[1] >= 0x30 && p[1] <= 0x39 && left >= 4)
        return 4;
    return 2;
}

/* Width in dots of a character of n bytes; control characters take none. */
static int char_width(const unsigned char *p, int n, int h)
{
    if (n == 1)
        return p[0] < 0x20 ? 0 : h / 2;
    return h;
}

static void draw_char(raster *r, int top, int x, int h, int w, const unsigned char *p, int n, int bold)
{
    unsigned code = 0;
    int i, row, col;
    if (n == 1 && p[0] <= ' ')
        return;
    for (i = 0; i < n; i++)
        code = code * 31 + p[i];
    code = (code ^ (code >> 8)) & 0xFF;
    if (code == 0)
        code = 0x5A;
    for (row = 2; row < h - 2; row++) {
        for (col = 1; col < w - 1; col++) {
            if (code & (1u << ((row * 3 + col) % 8))) {
                set_dot(r, top + row, x + col);
                if (bold)
                    set_dot(r, top + row, x + col + 1);
            }
        }
    }
}

/* Lays out one line (bytes [s, e)) at the current end of the raster. */
static int put_line(raster *r, const unsigned char *s, const unsigned char *e, int h, int bold, int align)
{
    int width = 0, x, top = r->rows;
    const unsigned char *p;
    for (p = s; p < e;) {
        int n = char_len(p, (int)(e - p));
        width += char_width(p, n, h);
        p += n;
    }
    if (add_rows(r, h) < 0)
        return -1;
    x = align == 1 ? (DOTS - width) / 2 : align == 2 ? DOTS - width : 0;
    for (p = s; p < e;) {
        int n = char_len(p, (int)(e - p));
        int w = char_width(p, n, h);
        draw_char(r, top, x, h, w, p, n, bold);
        x += w;
        p += n;
    }
    return 0;
}

static jbyteArray to_java(JNIEnv *env, raster *r)
{
    jbyteArray out;
    if (r->rows == 0 && add_rows(r, 1) < 0)
        return NULL;
    out = (*env)->NewByteArray(env, r->rows * ROW_BYTES);
    if (out)
        (*env)->SetByteArrayRegion(env, out, 0, r->rows * ROW_BYTES, (const jbyte *)r->buf);
    free(r->buf);
    return out;
}

static jbyteArray text_rows(JNIEnv *env, jint format, jbyteArray data, jint datalen, jint linespace,
                            jint align, int feed)
{
    raster r = {NULL, 0, 0};
    int h = (format % 10) == 0 ? 16 : (format % 10) == 2 ? 32 : 24;
    int bold = format >= 10;
    int len = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *text;
    const unsigned char *p, *line, *end;
    int lines = 0, width = 0;
    if (datalen >= 0 && datalen < len)
        len = datalen;
    if (linespace < 0)
        linespace = 0;
    text = malloc((size_t)len + 1);
    if (!text)
        return NULL;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)text);
    end = text + len;
    line = text;
    for (p = text; p <= end;) {
        int n = p < end ? char_len(p, (int)(end - p)) : 0;
        int w = p < end ? char_width(p, n, h) : 0;
        if (p == end || *p == '\n' || width + w > DOTS) {
            const unsigned char *stop = p;
            if (p < end || p > line || lines == 0) {
                if (lines > 0)
                    add_rows(&r, linespace);
                put_line(&r, line, stop, h, bold, align);
                lines++;
            }
            if (p == end)
                break;
            if (*p == '\n')
                p++;
            line = p;
            width = 0;
            continue;
        }
        width += w;
        p += n;
    }
    if (feed)
        add_rows(&r, linespace);
    free(text);
    return to_java(env, &r);
}

JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintDataByFontType(
    JNIEnv *env, jclass cls, jint format, jbyteArray data, jint datalen, jint linespace, jint align,
    jint zoom, jint fontType)
{
    return text_rows(env, format, data, datalen, linespace, align, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintDataByFontTypeNoFeed(
    JNIEnv *env, jclass cls, jint format, jbyteArray data, jint datalen, jint linespace, jint align,
    jint zoom, jint fontType)
{
    return text_rows(env, format, data, datalen, linespace, align, 0);
}

/* fs is the print mode (0 Chinese, 1 system font, 2 dots); all print as the 24-dot font here. */
JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetPrintData(
    JNIEnv *env, jclass cls, jint fs, jbyteArray data, jint datalen, jint linespace, jint align, jint zoom)
{
    return text_rows(env, 1, data, datalen, linespace, align, 1);
}

/* Reads the bitmap through Bitmap.getWidth/getHeight/getPixel; dark opaque pixels print black. */
JNIEXPORT jbyteArray JNICALL Java_com_tormerix_print_DataCollecter_GetBitmapPrintData(
    JNIEnv *env, jclass cls, jobject bmp, jint linespace, jint align)
{
    raster r = {NULL, 0, 0};
    jclass bc;
    jmethodID gw, gh, gp;
    int w, h, x, y, lm;
    if (!bmp)
        return NULL;
    bc = (*env)->GetObjectClass(env, bmp);
    gw = (*env)->GetMethodID(env, bc, "getWidth", "()I");
    gh = (*env)->GetMethodID(env, bc, "getHeight", "()I");
    gp = (*env)->GetMethodID(env, bc, "getPixel", "(II)I");
    if (!gw || !gh || !gp)
        return NULL;
    w = (*env)->CallIntMethod(env, bmp, gw);
    h = (*env)->CallIntMethod(env, bmp, gh);
    if (w > DOTS)
        w = DOTS;
    lm = align == 1 ? (DOTS - w) / 2 : align == 2 ? DOTS - w : 0;
    if (add_rows(&r, h) < 0)
        return NULL;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            unsigned pix = (unsigned)(*env)->CallIntMethod(env, bmp, gp, x, y);
            int gray = (int)(((pix >> 16) & 0xFF) * 30 + ((pix >> 8) & 0xFF) * 59 + (pix & 0xFF) * 11) / 100;
            if ((pix >> 24) != 0 && gray <= 95)
                set_dot(&r, y, lm + x);
        }
    }
    add_rows(&r, linespace);
    return to_java(env, &r);
}
