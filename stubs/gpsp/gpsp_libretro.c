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

#include "core_loader.h"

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

static struct core_api mgba;
static void *handle;

/* Loads mGBA if it is not loaded yet; false if it cannot be. */
static bool load(void)
{
    if (handle)
        return true;
    char err[PATH_MAX + 128];
    void *h = dlopen_private_copy(MGBA_PATH, err, sizeof err);
    if (!h || !load_core_api(h, &mgba, err, sizeof err)) {
        fprintf(stderr, "[gpsp stand-in] %s: %s\n", MGBA_PATH, err);
        if (h)
            dlclose(h);
        return false;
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
