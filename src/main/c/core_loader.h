/*
 * core_loader.h - loads a libretro core from a private copy of its file, so
 * that its globals belong to the caller alone, and finds its entry points;
 * shared by the bridge and the gpSP stand-in.
 */
#ifndef CORE_LOADER_H
#define CORE_LOADER_H

#include <dlfcn.h>
#include <libgen.h>
#include <libretro.h>
#include <limits.h>
#include <stddef.h>
#include <stdbool.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/statvfs.h>
#include <unistd.h>

static bool copy_to_fd(const char *src, int fd)
{
    FILE *in = fopen(src, "rb");
    if (!in)
        return false;
    char buf[65536];
    size_t n;
    bool ok = true;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0)
        ok = write(fd, buf, n) == (ssize_t)n;
    if (ferror(in))
        ok = false;
    fclose(in);
    return ok;
}

/*
 * dlopens a private copy of the library at path: the file is copied to a temp
 * file, loaded and unlinked, so its globals belong to this caller alone.  The
 * copy goes to $TMPDIR, else /tmp, else the library's own folder, skipping
 * folders mounted noexec (a library there cannot be mapped).
 */
static void *dlopen_private_copy(const char *path, char *err, size_t errlen)
{
    char srcdir[PATH_MAX];
    snprintf(srcdir, sizeof srcdir, "%s", path);
    const char *dirs[] = { getenv("TMPDIR"), "/tmp", dirname(srcdir) };

    for (size_t i = 0; i < sizeof dirs / sizeof dirs[0]; i++) {
        struct statvfs vfs;
        if (!dirs[i] || !*dirs[i] || statvfs(dirs[i], &vfs) != 0 || (vfs.f_flag & ST_NOEXEC))
            continue;
        char tmp[PATH_MAX];
        snprintf(tmp, sizeof tmp, "%s/libretro-core-XXXXXX", dirs[i]);
        int fd = mkstemp(tmp);
        if (fd < 0)
            continue;
        bool copied = copy_to_fd(path, fd);
        int copy_errno = errno;
        close(fd);
        void *handle = NULL;
        if (!copied)
            snprintf(err, errlen, "cannot copy %s into %s: %s", path, dirs[i],
                     strerror(copy_errno));
        else if (!(handle = dlopen(tmp, RTLD_NOW | RTLD_LOCAL)))
            snprintf(err, errlen, "dlopen of %s failed: %s", path, dlerror());
        unlink(tmp);
        return handle;
    }
    snprintf(err, errlen, "no writable, exec-mounted temp folder for a copy of %s", path);
    return NULL;
}

/* A core's libretro API. */
struct core_api {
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
};

/* Finds the core's entry points; false (with the missing name in err) if one lacks. */
static bool load_core_api(void *handle, struct core_api *api, char *err, size_t errlen)
{
    static const struct { const char *name; size_t offset; } syms[] = {
#define SYM(field) { "retro_" #field, offsetof(struct core_api, field) }
        SYM(set_environment), SYM(set_video_refresh), SYM(set_audio_sample),
        SYM(set_audio_sample_batch), SYM(set_input_poll), SYM(set_input_state),
        SYM(init), SYM(deinit), SYM(api_version), SYM(get_system_info),
        SYM(get_system_av_info), SYM(set_controller_port_device), SYM(reset), SYM(run),
        SYM(serialize_size), SYM(serialize), SYM(unserialize), SYM(cheat_reset),
        SYM(cheat_set), SYM(load_game), SYM(load_game_special), SYM(unload_game),
        SYM(get_region), SYM(get_memory_data), SYM(get_memory_size),
#undef SYM
    };
    for (size_t i = 0; i < sizeof syms / sizeof syms[0]; i++) {
        void *fn = dlsym(handle, syms[i].name);
        if (!fn) {
            snprintf(err, errlen, "core lacks %s", syms[i].name);
            return false;
        }
        memcpy((char *)api + syms[i].offset, &fn, sizeof fn);
    }
    return true;
}

#endif
