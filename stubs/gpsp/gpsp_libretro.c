/* Stand-in for the gpSP libretro core: hands every libretro call on to Debian's mGBA core. */
/*
 * mGBA is /usr/lib/<multiarch>/libretro/mgba_libretro.so (build with
 * -DMULTIARCH="$(gcc -print-multiarch)").  It is loaded lazily on the first
 * retro_* call, from a private copy (copied to a temp file, dlopened, unlinked),
 * so each copy of this stub that a frontend loads drives its own mGBA state.
 * retro_deinit closes mGBA; a later call loads a fresh copy.
 */
#define _GNU_SOURCE
#include <libretro.h>

#include "private_copy.h"

#include <dlfcn.h>
#include <limits.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef MULTIARCH
#error "build with -DMULTIARCH=\"$(gcc -print-multiarch)\""
#endif
#define MGBA_PATH "/usr/lib/" MULTIARCH "/libretro/mgba_libretro.so"

/* mGBA's libretro API. */
static struct mgba_api {
    void (*set_environment)(retro_environment_t);
    void (*set_video_refresh)(retro_video_refresh_t);
    void (*set_audio_sample)(retro_audio_sample_t);
    void (*set_audio_sample_batch)(retro_audio_sample_batch_t);
    void (*set_input_poll)(retro_input_poll_t);
    void (*set_input_state)(retro_input_state_t);
    void (*init)(void);
    void (*deinit)(void);
    unsigned (*api_version)(void);
    void (*get_system_info)(struct retro_system_info *);
    void (*get_system_av_info)(struct retro_system_av_info *);
    void (*set_controller_port_device)(unsigned, unsigned);
    void (*reset)(void);
    void (*run)(void);
    size_t (*serialize_size)(void);
    bool (*serialize)(void *, size_t);
    bool (*unserialize)(const void *, size_t);
    void (*cheat_reset)(void);
    void (*cheat_set)(unsigned, bool, const char *);
    bool (*load_game)(const struct retro_game_info *);
    bool (*load_game_special)(unsigned, const struct retro_game_info *, size_t);
    void (*unload_game)(void);
    unsigned (*get_region)(void);
    void *(*get_memory_data)(unsigned);
    size_t (*get_memory_size)(unsigned);
} mgba;

static const struct { const char *name; size_t offset; } symbols[] = {
#define SYM(field) { "retro_" #field, offsetof(struct mgba_api, field) }
    SYM(set_environment), SYM(set_video_refresh), SYM(set_audio_sample),
    SYM(set_audio_sample_batch), SYM(set_input_poll), SYM(set_input_state),
    SYM(init), SYM(deinit), SYM(api_version), SYM(get_system_info),
    SYM(get_system_av_info), SYM(set_controller_port_device), SYM(reset), SYM(run),
    SYM(serialize_size), SYM(serialize), SYM(unserialize), SYM(cheat_reset),
    SYM(cheat_set), SYM(load_game), SYM(load_game_special), SYM(unload_game),
    SYM(get_region), SYM(get_memory_data), SYM(get_memory_size),
#undef SYM
};

static void *handle;

/* Loads mGBA if it is not loaded yet; false if it cannot be. */
static bool load(void)
{
    if (handle)
        return true;
    char err[PATH_MAX + 128];
    void *h = dlopen_private_copy(MGBA_PATH, err, sizeof err);
    if (!h) {
        fprintf(stderr, "[gpsp stand-in] %s\n", err);
        return false;
    }
    for (size_t i = 0; i < sizeof symbols / sizeof symbols[0]; i++) {
        void *fn = dlsym(h, symbols[i].name);
        if (!fn) {
            fprintf(stderr, "[gpsp stand-in] %s lacks %s\n", MGBA_PATH, symbols[i].name);
            dlclose(h);
            return false;
        }
        memcpy((char *)&mgba + symbols[i].offset, &fn, sizeof fn);
    }
    handle = h;
    return true;
}

static void unload(void)
{
    if (handle)
        dlclose(handle);
    handle = NULL;
    memset(&mgba, 0, sizeof mgba);
}

__attribute__((destructor)) static void on_unload(void)
{
    unload();
}

/* ---- The libretro API, forwarded ---- */

void retro_set_environment(retro_environment_t cb) { if (load()) mgba.set_environment(cb); }
void retro_set_video_refresh(retro_video_refresh_t cb) { if (load()) mgba.set_video_refresh(cb); }
void retro_set_audio_sample(retro_audio_sample_t cb) { if (load()) mgba.set_audio_sample(cb); }
void retro_set_audio_sample_batch(retro_audio_sample_batch_t cb)
{
    if (load())
        mgba.set_audio_sample_batch(cb);
}
void retro_set_input_poll(retro_input_poll_t cb) { if (load()) mgba.set_input_poll(cb); }
void retro_set_input_state(retro_input_state_t cb) { if (load()) mgba.set_input_state(cb); }

void retro_init(void) { if (load()) mgba.init(); }

void retro_deinit(void)
{
    if (handle)
        mgba.deinit();
    unload();
}

unsigned retro_api_version(void) { return load() ? mgba.api_version() : RETRO_API_VERSION; }

void retro_get_system_info(struct retro_system_info *info)
{
    if (load()) {
        mgba.get_system_info(info);
    } else {
        memset(info, 0, sizeof *info);
        info->library_name = "gpSP stand-in (mGBA missing)";
        info->library_version = "0";
    }
}

void retro_get_system_av_info(struct retro_system_av_info *info)
{
    if (load())
        mgba.get_system_av_info(info);
    else
        memset(info, 0, sizeof *info);
}

void retro_set_controller_port_device(unsigned port, unsigned device)
{
    if (load())
        mgba.set_controller_port_device(port, device);
}

void retro_reset(void) { if (load()) mgba.reset(); }
void retro_run(void) { if (load()) mgba.run(); }

size_t retro_serialize_size(void) { return load() ? mgba.serialize_size() : 0; }
bool retro_serialize(void *data, size_t size) { return load() && mgba.serialize(data, size); }
bool retro_unserialize(const void *data, size_t size)
{
    return load() && mgba.unserialize(data, size);
}

void retro_cheat_reset(void) { if (load()) mgba.cheat_reset(); }
void retro_cheat_set(unsigned index, bool enabled, const char *code)
{
    if (load())
        mgba.cheat_set(index, enabled, code);
}

bool retro_load_game(const struct retro_game_info *game) { return load() && mgba.load_game(game); }

bool retro_load_game_special(unsigned type, const struct retro_game_info *info, size_t num)
{
    return load() && mgba.load_game_special(type, info, num);
}

void retro_unload_game(void) { if (load()) mgba.unload_game(); }
unsigned retro_get_region(void) { return load() ? mgba.get_region() : RETRO_REGION_NTSC; }
void *retro_get_memory_data(unsigned id) { return load() ? mgba.get_memory_data(id) : NULL; }
size_t retro_get_memory_size(unsigned id) { return load() ? mgba.get_memory_size(id) : 0; }
