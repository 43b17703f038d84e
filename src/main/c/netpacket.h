/*
 * netpacket.h - the libretro netpacket interface (environment 78), which
 * Debian's libretro.h 1.14 lacks; shared by the bridge and the test core.
 */
#ifndef NETPACKET_H
#define NETPACKET_H

#include <libretro.h>
#include <stdint.h>

#ifndef RETRO_ENVIRONMENT_SET_NETPACKET_INTERFACE
#define RETRO_ENVIRONMENT_SET_NETPACKET_INTERFACE 78
#define RETRO_NETPACKET_RELIABLE (1 << 0)

typedef void (RETRO_CALLCONV *retro_netpacket_send_t)(int flags, const void *buf,
        size_t len, uint16_t client_id);
typedef void (RETRO_CALLCONV *retro_netpacket_poll_receive_t)(void);
typedef void (RETRO_CALLCONV *retro_netpacket_start_t)(uint16_t client_id,
        retro_netpacket_send_t send_fn, retro_netpacket_poll_receive_t poll_receive_fn);
typedef void (RETRO_CALLCONV *retro_netpacket_receive_t)(const void *buf, size_t len,
        uint16_t client_id);
typedef void (RETRO_CALLCONV *retro_netpacket_stop_t)(void);
typedef void (RETRO_CALLCONV *retro_netpacket_poll_t)(void);
typedef bool (RETRO_CALLCONV *retro_netpacket_connected_t)(uint16_t client_id);
typedef void (RETRO_CALLCONV *retro_netpacket_disconnected_t)(uint16_t client_id);

struct retro_netpacket_callback {
    retro_netpacket_start_t start;
    retro_netpacket_receive_t receive;
    retro_netpacket_stop_t stop;                 /* optional */
    retro_netpacket_poll_t poll;                 /* optional */
    retro_netpacket_connected_t connected;       /* optional */
    retro_netpacket_disconnected_t disconnected; /* optional */
    const char *protocol_version;                /* optional */
};
#endif

#endif
