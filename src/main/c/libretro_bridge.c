/*
 * libretro_bridge.c - the JNI bridge between LibretroEmulator and a libretro core.
 *
 * Each emulator instance lives in a slot and loads its own private copy of the
 * core, so two instances in one JVM never share the core's globals.  Every call
 * into a core holds the slot's mutex and sets the thread-local "current"
 * instance, which is how the context-free libretro callbacks find their owner.
 *
 * Video is kept as XRGB8888 bytes (B,G,R,X) with rows FB_STRIDE pixels apart,
 * audio as the last frame's interleaved stereo s16 little-endian samples.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <libretro.h>

#include "netpacket.h"
#include "core_loader.h"

#include <dlfcn.h>
#include <errno.h>
#include <libgen.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>


#define MAX_INSTANCES 16
#define FB_STRIDE 640   /* pixels per row of the video buffer (GBAScreen.FB_STRIDE) */

/* nativeInit's failure codes (nativeGetLastError says more). */
enum {
    ERR_ARGS = -1,      /* core or ROM path missing */
    ERR_SLOTS = -2,     /* all MAX_INSTANCES slots in use */
    ERR_MEMORY = -3,
    ERR_CORE = -4,      /* core missing, dlopen failed, symbols or API version wrong */
    ERR_GAME = -5,      /* retro_load_game failed (or the ROM could not be read) */
};

/* A packet the core sent, waiting for nativeTakeNetpacketSendData. */
struct packet {
    struct packet *next;
    size_t len;
    unsigned char data[];
};

struct slot;

/* One running core with its game. */
struct instance {
    struct slot *slot;
    void *handle;                   /* dlopen handle of the private core copy */
    struct core_api core;
    bool inited;                    /* retro_init was called */
    bool game_loaded;               /* retro_load_game succeeded */
    char *rom_dir;                  /* answer to GET_SYSTEM/SAVE_DIRECTORY */
    void *rom_data;                 /* the ROM, when the core wants data */

    enum retro_pixel_format pixel_format;
    unsigned char *video;           /* last frame, FB_STRIDE * video_h * 4 bytes */
    size_t video_cap;
    unsigned video_w, video_h;

    unsigned char *audio;           /* this frame's samples, 4 bytes per stereo frame */
    size_t audio_frames, audio_cap;
    double sample_rate;

    struct retro_netpacket_callback net;
    bool has_net;                   /* the core registered a netpacket interface */
    bool net_started;
    uint16_t net_client_id;
    struct packet *send_head, *send_tail;
};

/* A fixed place for an instance; the id handed to Java is the slot index. */
struct slot {
    pthread_mutex_t lock;           /* guards inst and every call into its core */
    bool claimed;                   /* guarded by slots_lock */
    int input;                      /* libretro joypad bits, read/written atomically */
    struct instance *inst;
};

static struct slot slots[MAX_INSTANCES];
static pthread_mutex_t slots_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t slots_once = PTHREAD_ONCE_INIT;

static char last_error[1024];
static pthread_mutex_t error_lock = PTHREAD_MUTEX_INITIALIZER;

/* The instance whose core this thread is calling right now. */
static __thread struct instance *current;

/* libretro joypad ids for the GBA KEYINPUT bits 0..9. */
static const unsigned gba_key_to_retro[10] = {
    RETRO_DEVICE_ID_JOYPAD_A, RETRO_DEVICE_ID_JOYPAD_B,
    RETRO_DEVICE_ID_JOYPAD_SELECT, RETRO_DEVICE_ID_JOYPAD_START,
    RETRO_DEVICE_ID_JOYPAD_RIGHT, RETRO_DEVICE_ID_JOYPAD_LEFT,
    RETRO_DEVICE_ID_JOYPAD_UP, RETRO_DEVICE_ID_JOYPAD_DOWN,
    RETRO_DEVICE_ID_JOYPAD_R, RETRO_DEVICE_ID_JOYPAD_L,
};

/* ---- Helpers ---- */

static void init_slots(void)
{
    for (int i = 0; i < MAX_INSTANCES; i++)
        pthread_mutex_init(&slots[i].lock, NULL);
}

static void set_error(const char *fmt, ...)
{
    va_list ap;
    pthread_mutex_lock(&error_lock);
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    pthread_mutex_unlock(&error_lock);
}

/* Locks the slot and returns its instance, or NULL (unlocked) if there is none. */
static struct instance *acquire(jint id)
{
    if (id < 0 || id >= MAX_INSTANCES)
        return NULL;
    pthread_once(&slots_once, init_slots);
    pthread_mutex_lock(&slots[id].lock);
    if (!slots[id].inst) {
        pthread_mutex_unlock(&slots[id].lock);
        return NULL;
    }
    current = slots[id].inst;
    return current;
}

static void release(struct instance *in)
{
    current = NULL;
    pthread_mutex_unlock(&in->slot->lock);
}

/* Reads a whole file into malloc'd memory; NULL with errno set on failure. */
static void *read_file(const char *path, size_t *size)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    struct stat st;
    if (fstat(fileno(f), &st) != 0) {
        fclose(f);
        return NULL;
    }
    size_t len = (size_t)st.st_size;
    void *buf = malloc(len ? len : 1);
    if (!buf || fread(buf, 1, len, f) != len) {
        int err = buf ? EIO : ENOMEM;
        free(buf);
        fclose(f);
        errno = err;
        return NULL;
    }
    fclose(f);
    *size = len;
    return buf;
}

static void clear_packets(struct instance *in)
{
    while (in->send_head) {
        struct packet *p = in->send_head;
        in->send_head = p->next;
        free(p);
    }
    in->send_tail = NULL;
}

/* Stops netplay, unloads the game, deinits and closes the core, frees everything. */
static void destroy_instance(struct instance *in)
{
    if (in->net_started && in->has_net && in->net.stop)
        in->net.stop();
    if (in->game_loaded)
        in->core.unload_game();
    if (in->inited)
        in->core.deinit();
    if (in->handle)
        dlclose(in->handle);
    clear_packets(in);
    free(in->rom_dir);
    free(in->rom_data);
    free(in->video);
    free(in->audio);
    free(in);
}

/* ---- libretro callbacks (they find their instance through `current`) ---- */

static void RETRO_CALLCONV log_printf(enum retro_log_level level, const char *fmt, ...)
{
    static const char *names[] = { "DEBUG", "INFO", "WARN", "ERROR" };
    if (level < RETRO_LOG_WARN)
        return;   /* mGBA logs every DMA at INFO */
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "[libretro %s] ", level <= RETRO_LOG_ERROR ? names[level] : "?");
    vfprintf(stderr, fmt, ap);
    va_end(ap);
}

static void RETRO_CALLCONV net_send(int flags, const void *buf, size_t len, uint16_t client_id)
{
    struct instance *in = current;
    (void)flags;
    (void)client_id;   /* there is only one peer */
    if (!in || !buf || len == 0)
        return;
    struct packet *p = malloc(sizeof *p + len);
    if (!p)
        return;
    p->next = NULL;
    p->len = len;
    memcpy(p->data, buf, len);
    if (in->send_tail)
        in->send_tail->next = p;
    else
        in->send_head = p;
    in->send_tail = p;
}

static void RETRO_CALLCONV net_poll_receive(void)
{
    /* Nothing to do: nativePushNetpacketRecvData delivers packets as they come. */
}

static bool RETRO_CALLCONV environment(unsigned cmd, void *data)
{
    struct instance *in = current;
    if (!in)
        return false;

    switch (cmd) {
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT: {
        enum retro_pixel_format fmt = *(const enum retro_pixel_format *)data;
        if (fmt != RETRO_PIXEL_FORMAT_0RGB1555 && fmt != RETRO_PIXEL_FORMAT_XRGB8888
                && fmt != RETRO_PIXEL_FORMAT_RGB565)
            return false;
        in->pixel_format = fmt;
        return true;
    }
    case RETRO_ENVIRONMENT_GET_CAN_DUPE:
        *(bool *)data = true;
        return true;
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
    case RETRO_ENVIRONMENT_GET_SAVE_DIRECTORY:
        *(const char **)data = in->rom_dir;
        return true;
    case RETRO_ENVIRONMENT_GET_LOG_INTERFACE:
        ((struct retro_log_callback *)data)->log = log_printf;
        return true;
    case RETRO_ENVIRONMENT_GET_VARIABLE:
        return false;
    case RETRO_ENVIRONMENT_SET_NETPACKET_INTERFACE:
        if (data) {
            in->net = *(const struct retro_netpacket_callback *)data;
            in->has_net = true;
        } else {
            memset(&in->net, 0, sizeof in->net);
            in->has_net = false;
        }
        return true;
    default:
        return false;
    }
}

/* Expands an n-bit colour channel to 8 bits. */
static inline unsigned char expand5(unsigned v) { return (unsigned char)((v << 3) | (v >> 2)); }
static inline unsigned char expand6(unsigned v) { return (unsigned char)((v << 2) | (v >> 4)); }

static void RETRO_CALLCONV video_refresh(const void *data, unsigned width, unsigned height,
        size_t pitch)
{
    struct instance *in = current;
    if (!in || !data || data == RETRO_HW_FRAME_BUFFER_VALID)
        return;   /* a dupe frame: keep the previous one */

    size_t need = (size_t)FB_STRIDE * height * 4;
    if (need > in->video_cap) {
        unsigned char *buf = realloc(in->video, need);
        if (!buf)
            return;
        in->video = buf;
        in->video_cap = need;
    }
    in->video_w = width;
    in->video_h = height;

    unsigned w = width < FB_STRIDE ? width : FB_STRIDE;
    for (unsigned y = 0; y < height; y++) {
        const unsigned char *row = (const unsigned char *)data + y * pitch;
        const uint32_t *row32 = (const uint32_t *)row;
        const uint16_t *row16 = (const uint16_t *)row;
        unsigned char *out = in->video + (size_t)y * FB_STRIDE * 4;
        for (unsigned x = 0; x < w; x++, out += 4) {
            switch (in->pixel_format) {
            case RETRO_PIXEL_FORMAT_XRGB8888:
                out[0] = row32[x] & 0xFF;
                out[1] = (row32[x] >> 8) & 0xFF;
                out[2] = (row32[x] >> 16) & 0xFF;
                break;
            case RETRO_PIXEL_FORMAT_RGB565:
                out[0] = expand5(row16[x] & 0x1F);
                out[1] = expand6((row16[x] >> 5) & 0x3F);
                out[2] = expand5((row16[x] >> 11) & 0x1F);
                break;
            default:   /* 0RGB1555 */
                out[0] = expand5(row16[x] & 0x1F);
                out[1] = expand5((row16[x] >> 5) & 0x1F);
                out[2] = expand5((row16[x] >> 10) & 0x1F);
                break;
            }
            out[3] = 0xFF;
        }
    }
}

static size_t RETRO_CALLCONV audio_sample_batch(const int16_t *data, size_t frames)
{
    struct instance *in = current;
    if (!in || !data)
        return 0;
    size_t need = in->audio_frames + frames;
    if (need > in->audio_cap) {
        size_t cap = in->audio_cap ? in->audio_cap * 2 : 2048;
        while (cap < need)
            cap *= 2;
        unsigned char *buf = realloc(in->audio, cap * 4);
        if (!buf)
            return 0;
        in->audio = buf;
        in->audio_cap = cap;
    }
    unsigned char *out = in->audio + in->audio_frames * 4;
    for (size_t i = 0; i < frames * 2; i++) {
        uint16_t s = (uint16_t)data[i];
        *out++ = s & 0xFF;
        *out++ = s >> 8;
    }
    in->audio_frames = need;
    return frames;
}

static void RETRO_CALLCONV audio_sample(int16_t left, int16_t right)
{
    int16_t frame[2] = { left, right };
    audio_sample_batch(frame, 1);
}

static void RETRO_CALLCONV input_poll(void)
{
    /* Input is set by nativeSetInput. */
}

static int16_t RETRO_CALLCONV input_state(unsigned port, unsigned device, unsigned index,
        unsigned id)
{
    struct instance *in = current;
    (void)index;
    if (!in || port != 0 || (device & RETRO_DEVICE_MASK) != RETRO_DEVICE_JOYPAD)
        return 0;
    int bits = __atomic_load_n(&in->slot->input, __ATOMIC_RELAXED);
    if (id == RETRO_DEVICE_ID_JOYPAD_MASK)
        return (int16_t)bits;
    return id < 16 ? (bits >> id) & 1 : 0;
}

/* ---- JNI ---- */

#define JNI(name) Java_com_github_meltelor_juniemugba_emulator_LibretroEmulator_##name

/* Loads core and game into a fresh instance (its slot locked); 0, or an ERR_ code and err. */
static int start_instance(struct instance *in, const char *core_path, const char *rom_path,
        const char *save_path, char *err, size_t errlen)
{
    if (access(core_path, R_OK) != 0) {
        snprintf(err, errlen, "core not found: %s (%s)", core_path, strerror(errno));
        return ERR_CORE;
    }
    in->handle = dlopen_private_copy(core_path, err, errlen);
    if (!in->handle || !load_core_api(in->handle, &in->core, err, errlen))
        return ERR_CORE;
    if (in->core.api_version() != RETRO_API_VERSION) {
        snprintf(err, errlen, "core %s has libretro API %u, expected %u",
                 core_path, in->core.api_version(), RETRO_API_VERSION);
        return ERR_CORE;
    }

    char dir[PATH_MAX];
    snprintf(dir, sizeof dir, "%s", rom_path);
    in->rom_dir = strdup(dirname(dir));
    in->pixel_format = RETRO_PIXEL_FORMAT_0RGB1555;

    in->core.set_environment(environment);
    in->core.set_video_refresh(video_refresh);
    in->core.set_audio_sample(audio_sample);
    in->core.set_audio_sample_batch(audio_sample_batch);
    in->core.set_input_poll(input_poll);
    in->core.set_input_state(input_state);
    in->core.init();
    in->inited = true;

    struct retro_system_info sys = { 0 };
    in->core.get_system_info(&sys);
    struct retro_game_info game = { .path = rom_path };
    if (!sys.need_fullpath) {
        size_t size = 0;
        in->rom_data = read_file(rom_path, &size);
        if (!in->rom_data) {
            snprintf(err, errlen, "retro_load_game failed: cannot read ROM %s (%s)",
                     rom_path, strerror(errno));
            return ERR_GAME;
        }
        game.data = in->rom_data;
        game.size = size;
    }
    if (!in->core.load_game(&game)) {
        snprintf(err, errlen, "retro_load_game failed for ROM %s", rom_path);
        return ERR_GAME;
    }
    in->game_loaded = true;

    struct retro_system_av_info av = { 0 };
    in->core.get_system_av_info(&av);
    in->sample_rate = av.timing.sample_rate;

    /* A non-empty save file goes into the save RAM before the first frame. */
    if (save_path) {
        size_t size = 0;
        unsigned char *save = read_file(save_path, &size);
        unsigned char *ram = in->core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
        size_t ram_size = in->core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
        if (save && size > 0 && ram && ram_size > 0)
            memcpy(ram, save, size < ram_size ? size : ram_size);
        free(save);
    }
    return 0;
}

JNIEXPORT jint JNICALL JNI(nativeInit)(JNIEnv *env, jclass cls, jint requested_id,
        jstring core_str, jstring rom_str, jstring save_str, jstring options_str)
{
    (void)requested_id;   /* ids are slot indexes chosen here */
    (void)options_str;    /* no core options: GET_VARIABLE answers false */
    pthread_once(&slots_once, init_slots);

    if (!core_str || !rom_str) {
        set_error("nativeInit: core path and ROM path are required");
        return ERR_ARGS;
    }

    int id = -1;
    pthread_mutex_lock(&slots_lock);
    for (int i = 0; i < MAX_INSTANCES && id < 0; i++) {
        if (!slots[i].claimed) {
            slots[i].claimed = true;
            id = i;
        }
    }
    pthread_mutex_unlock(&slots_lock);
    if (id < 0) {
        set_error("nativeInit: all %d instance slots are in use", MAX_INSTANCES);
        return ERR_SLOTS;
    }

    struct instance *in = calloc(1, sizeof *in);
    if (!in) {
        set_error("nativeInit: out of memory");
        pthread_mutex_lock(&slots_lock);
        slots[id].claimed = false;
        pthread_mutex_unlock(&slots_lock);
        return ERR_MEMORY;
    }
    struct slot *slot = &slots[id];
    in->slot = slot;

    const char *core_path = (*env)->GetStringUTFChars(env, core_str, NULL);
    const char *rom_path = (*env)->GetStringUTFChars(env, rom_str, NULL);
    const char *save_path = save_str ? (*env)->GetStringUTFChars(env, save_str, NULL) : NULL;

    char err[1024] = "";
    pthread_mutex_lock(&slot->lock);
    __atomic_store_n(&slot->input, 0, __ATOMIC_RELAXED);
    current = in;
    int rc = start_instance(in, core_path, rom_path, save_path, err, sizeof err);
    if (rc == 0)
        slot->inst = in;
    else
        destroy_instance(in);
    current = NULL;
    pthread_mutex_unlock(&slot->lock);

    (*env)->ReleaseStringUTFChars(env, core_str, core_path);
    (*env)->ReleaseStringUTFChars(env, rom_str, rom_path);
    if (save_path)
        (*env)->ReleaseStringUTFChars(env, save_str, save_path);

    if (rc != 0) {
        set_error("%s", err);
        pthread_mutex_lock(&slots_lock);
        slot->claimed = false;
        pthread_mutex_unlock(&slots_lock);
        return rc;
    }
    return id;
}

JNIEXPORT jstring JNICALL JNI(nativeGetLastError)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&error_lock);
    jstring s = (*env)->NewStringUTF(env, last_error);
    pthread_mutex_unlock(&error_lock);
    return s;
}

JNIEXPORT void JNICALL JNI(nativeRunFrame)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return;
    in->audio_frames = 0;   /* the audio buffer holds this frame's samples only */
    in->core.run();
    release(in);
}

/* A new Java byte[] holding len bytes of data (NULL if the JVM is out of memory). */
static jbyteArray new_byte_array(JNIEnv *env, const void *data, jsize len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    return arr;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeGetVideoBuffer)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return NULL;
    jbyteArray arr = NULL;
    if (in->video && in->video_h > 0) {
        jsize len = FB_STRIDE * in->video_h * 4;
        arr = new_byte_array(env, in->video, len);
    }
    release(in);
    return arr;
}

JNIEXPORT jint JNICALL JNI(nativeGetVideoWidth)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return 0;
    jint w = (jint)in->video_w;
    release(in);
    return w;
}

JNIEXPORT jint JNICALL JNI(nativeGetVideoHeight)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return 0;
    jint h = (jint)in->video_h;
    release(in);
    return h;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeGetAudioBuffer)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return NULL;
    jbyteArray arr = NULL;
    if (in->audio_frames > 0) {
        jsize len = (jsize)(in->audio_frames * 4);
        arr = new_byte_array(env, in->audio, len);
    }
    release(in);
    return arr;
}

JNIEXPORT jint JNICALL JNI(nativeGetAudioFrames)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return 0;
    jint frames = (jint)in->audio_frames;
    release(in);
    return frames;
}

JNIEXPORT jdouble JNICALL JNI(nativeGetAudioSampleRate)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return 0;
    jdouble rate = in->sample_rate;
    release(in);
    return rate;
}

JNIEXPORT void JNICALL JNI(nativeSetInput)(JNIEnv *env, jclass cls, jint id, jint mask)
{
    if (id < 0 || id >= MAX_INSTANCES)
        return;
    int bits = 0;
    for (int i = 0; i < 10; i++) {
        if (mask & (1 << i))
            bits |= 1 << gba_key_to_retro[i];
    }
    /* No lock: the core may be in retro_run on the frame thread. */
    __atomic_store_n(&slots[id].input, bits, __ATOMIC_RELAXED);
}

JNIEXPORT jbyteArray JNICALL JNI(nativeGetSaveRAM)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return NULL;
    jbyteArray arr = NULL;
    void *ram = in->core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
    size_t size = in->core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
    if (ram && size > 0) {
        arr = new_byte_array(env, ram, (jsize)size);
    }
    release(in);
    return arr;
}

JNIEXPORT jboolean JNICALL JNI(nativeSetSaveRAM)(JNIEnv *env, jclass cls, jint id,
        jbyteArray data)
{
    if (!data)
        return JNI_FALSE;
    struct instance *in = acquire(id);
    if (!in)
        return JNI_FALSE;
    bool ok = false;
    void *ram = in->core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
    size_t size = in->core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
    size_t len = (size_t)(*env)->GetArrayLength(env, data);
    if (ram && size > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, (jsize)(len < size ? len : size), ram);
        ok = true;
    }
    release(in);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(nativeSaveSaveFile)(JNIEnv *env, jclass cls, jint id, jstring path_str)
{
    if (!path_str)
        return;
    struct instance *in = acquire(id);
    if (!in)
        return;
    const char *path = (*env)->GetStringUTFChars(env, path_str, NULL);
    void *ram = in->core.get_memory_data(RETRO_MEMORY_SAVE_RAM);
    size_t size = in->core.get_memory_size(RETRO_MEMORY_SAVE_RAM);
    if (ram && size > 0) {
        FILE *f = fopen(path, "wb");
        bool ok = f && fwrite(ram, 1, size, f) == size;
        if (f && fclose(f) != 0)
            ok = false;
        if (!ok) {
            set_error("cannot write save file %s: %s", path, strerror(errno));
            fprintf(stderr, "[libretro-bridge] cannot write save file %s: %s\n",
                    path, strerror(errno));
        }
    }
    (*env)->ReleaseStringUTFChars(env, path_str, path);
    release(in);
}

JNIEXPORT void JNICALL JNI(nativeDestroy)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return;
    struct slot *slot = in->slot;
    destroy_instance(in);
    slot->inst = NULL;
    current = NULL;
    pthread_mutex_unlock(&slot->lock);

    pthread_mutex_lock(&slots_lock);
    slot->claimed = false;
    pthread_mutex_unlock(&slots_lock);
}

JNIEXPORT jboolean JNICALL JNI(nativeStartNetplay)(JNIEnv *env, jclass cls, jint id,
        jint client_id)
{
    struct instance *in = acquire(id);
    if (!in)
        return JNI_FALSE;
    bool ok = false;
    if (in->has_net && in->net.start) {
        if (in->net_started && in->net.stop)
            in->net.stop();
        clear_packets(in);
        in->net_client_id = (uint16_t)client_id;
        in->net_started = true;
        in->net.start((uint16_t)client_id, net_send, net_poll_receive);
        ok = true;
    }
    release(in);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeTakeNetpacketSendData)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return NULL;
    jbyteArray arr = NULL;
    struct packet *p = in->send_head;
    if (p) {
        arr = new_byte_array(env, p->data, (jsize)p->len);
        if (arr) {
            in->send_head = p->next;
            if (!in->send_head)
                in->send_tail = NULL;
            free(p);
        }
    }
    release(in);
    return arr;
}

JNIEXPORT void JNICALL JNI(nativePushNetpacketRecvData)(JNIEnv *env, jclass cls, jint id,
        jbyteArray data)
{
    if (!data)
        return;
    jsize len = (*env)->GetArrayLength(env, data);
    if (len <= 0)
        return;   /* an empty keepalive: nothing for the core */
    struct instance *in = acquire(id);
    if (!in)
        return;
    if (in->net_started && in->has_net && in->net.receive) {
        jbyte *buf = malloc((size_t)len);
        if (buf) {
            (*env)->GetByteArrayRegion(env, data, 0, len, buf);
            uint16_t peer = in->net_client_id == 0 ? 1 : 0;
            in->net.receive(buf, (size_t)len, peer);
            free(buf);
        }
    }
    release(in);
}

JNIEXPORT void JNICALL JNI(nativeStopNetplay)(JNIEnv *env, jclass cls, jint id)
{
    struct instance *in = acquire(id);
    if (!in)
        return;
    if (in->net_started) {
        if (in->has_net && in->net.stop)
            in->net.stop();
        in->net_started = false;
        clear_packets(in);
    }
    release(in);
}
