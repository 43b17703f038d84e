/*
 * private_copy.h - dlopen of a private copy of a shared library, so that its
 * globals belong to the caller alone; shared by the bridge and the gpSP stand-in.
 */
#ifndef PRIVATE_COPY_H
#define PRIVATE_COPY_H

#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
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

#endif
