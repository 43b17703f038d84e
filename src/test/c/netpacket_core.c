/*
 * netpacket_core.c - a minimal libretro core for testing the bridge's netplay path.
 *
 * It accepts any game path (need_fullpath, the file is never read), shows a
 * plain 240x160 XRGB8888 frame, plays 546 silent stereo frames per retro_run at
 * 32768 Hz, and registers a netpacket interface (environment 78) in
 * retro_set_environment.  Once started, every retro_run sends one packet: a
 * little-endian uint32 counter starting at 0.  stop stops sending.
 *
 * Save RAM (RETRO_MEMORY_SAVE_RAM, 4096 bytes) records what receive got:
 *   bytes 0..3   uint32 LE: number of record bytes that follow (starts at 0)
 *   bytes 4..    one record per received packet, in arrival order:
 *                  uint16 LE length, uint16 LE client_id passed to receive,
 *                  then the packet's bytes.
 * A packet whose record does not fit any more is dropped.
 */
#include <libretro.h>

#include <stdint.h>
#include <string.h>

#include "netpacket.h"

#define WIDTH 240
#define HEIGHT 160
#define SAMPLE_RATE 32768
#define AUDIO_FRAMES 546        /* about 32768 / 60 */
#define SAVE_SIZE 4096

static retro_environment_t environ_cb;
static retro_video_refresh_t video_cb;
static retro_audio_sample_batch_t audio_batch_cb;
static retro_input_poll_t input_poll_cb;

static uint32_t framebuffer[WIDTH * HEIGHT];
static int16_t silence[AUDIO_FRAMES * 2];
static uint8_t save_ram[SAVE_SIZE];

static retro_netpacket_send_t send_fn;
static uint16_t own_client_id;
static uint32_t packet_counter;

/* ---- Netpacket callbacks ---- */

static void RETRO_CALLCONV net_start(uint16_t client_id, retro_netpacket_send_t send,
        retro_netpacket_poll_receive_t poll_receive)
{
    (void)poll_receive;
    own_client_id = client_id;
    send_fn = send;
    packet_counter = 0;
}

static void RETRO_CALLCONV net_receive(const void *buf, size_t len, uint16_t client_id)
{
    uint32_t used = save_ram[0] | save_ram[1] << 8 | save_ram[2] << 16
            | (uint32_t)save_ram[3] << 24;
    if (len > 0xFFFF || 4 + used + 4 + len > SAVE_SIZE)
        return;
    uint8_t *rec = save_ram + 4 + used;
    rec[0] = len & 0xFF;
    rec[1] = len >> 8;
    rec[2] = client_id & 0xFF;
    rec[3] = client_id >> 8;
    memcpy(rec + 4, buf, len);
    used += 4 + (uint32_t)len;
    save_ram[0] = used & 0xFF;
    save_ram[1] = (used >> 8) & 0xFF;
    save_ram[2] = (used >> 16) & 0xFF;
    save_ram[3] = used >> 24;
}

static void RETRO_CALLCONV net_stop(void)
{
    send_fn = NULL;
}

static const struct retro_netpacket_callback net_callback = {
    .start = net_start,
    .receive = net_receive,
    .stop = net_stop,
    .protocol_version = "netpacket_test_1",
};

/* ---- libretro API ---- */

void retro_set_environment(retro_environment_t cb)
{
    environ_cb = cb;
    environ_cb(RETRO_ENVIRONMENT_SET_NETPACKET_INTERFACE, (void *)&net_callback);
}

void retro_set_video_refresh(retro_video_refresh_t cb) { video_cb = cb; }
void retro_set_audio_sample(retro_audio_sample_t cb) { (void)cb; }
void retro_set_audio_sample_batch(retro_audio_sample_batch_t cb) { audio_batch_cb = cb; }
void retro_set_input_poll(retro_input_poll_t cb) { input_poll_cb = cb; }
void retro_set_input_state(retro_input_state_t cb) { (void)cb; }

void retro_init(void)
{
    for (int i = 0; i < WIDTH * HEIGHT; i++)
        framebuffer[i] = 0x00336699;
}

void retro_deinit(void) { send_fn = NULL; }

unsigned retro_api_version(void) { return RETRO_API_VERSION; }

void retro_get_system_info(struct retro_system_info *info)
{
    memset(info, 0, sizeof *info);
    info->library_name = "netpacket-test";
    info->library_version = "1";
    info->need_fullpath = true;
}

void retro_get_system_av_info(struct retro_system_av_info *info)
{
    memset(info, 0, sizeof *info);
    info->geometry.base_width = WIDTH;
    info->geometry.base_height = HEIGHT;
    info->geometry.max_width = WIDTH;
    info->geometry.max_height = HEIGHT;
    info->geometry.aspect_ratio = (float)WIDTH / HEIGHT;
    info->timing.fps = 60.0;
    info->timing.sample_rate = SAMPLE_RATE;
}

void retro_set_controller_port_device(unsigned port, unsigned device) { (void)port; (void)device; }
void retro_reset(void) { packet_counter = 0; }

void retro_run(void)
{
    if (input_poll_cb)
        input_poll_cb();
    video_cb(framebuffer, WIDTH, HEIGHT, WIDTH * sizeof framebuffer[0]);
    audio_batch_cb(silence, AUDIO_FRAMES);
    if (send_fn) {
        uint8_t packet[4] = {
            packet_counter & 0xFF, (packet_counter >> 8) & 0xFF,
            (packet_counter >> 16) & 0xFF, packet_counter >> 24,
        };
        send_fn(RETRO_NETPACKET_RELIABLE, packet, sizeof packet, own_client_id == 0 ? 1 : 0);
        packet_counter++;
    }
}

size_t retro_serialize_size(void) { return 0; }
bool retro_serialize(void *data, size_t size) { (void)data; (void)size; return false; }
bool retro_unserialize(const void *data, size_t size) { (void)data; (void)size; return false; }
void retro_cheat_reset(void) {}
void retro_cheat_set(unsigned index, bool enabled, const char *code)
{
    (void)index; (void)enabled; (void)code;
}

bool retro_load_game(const struct retro_game_info *game)
{
    (void)game;
    enum retro_pixel_format fmt = RETRO_PIXEL_FORMAT_XRGB8888;
    if (!environ_cb(RETRO_ENVIRONMENT_SET_PIXEL_FORMAT, &fmt))
        return false;
    memset(save_ram, 0, sizeof save_ram);
    packet_counter = 0;
    return true;
}

bool retro_load_game_special(unsigned type, const struct retro_game_info *info, size_t num)
{
    (void)type; (void)info; (void)num;
    return false;
}

void retro_unload_game(void) { send_fn = NULL; }
unsigned retro_get_region(void) { return RETRO_REGION_NTSC; }

void *retro_get_memory_data(unsigned id) { return id == RETRO_MEMORY_SAVE_RAM ? save_ram : NULL; }
size_t retro_get_memory_size(unsigned id) { return id == RETRO_MEMORY_SAVE_RAM ? SAVE_SIZE : 0; }
