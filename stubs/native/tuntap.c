/*
 * Stand-in for the native TUN/TAP library that com.elviro.vpn.common.TunTap loads (the product's
 * own library is not available). It opens a Linux TAP device through /dev/net/tun: Ethernet
 * frames without packet information, reads that do not block. One device per process.
 *
 * Build (from the repository root, where TunTap loads the library on 64-bit Linux):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libvpnxcore_x64.so stubs/native/tuntap.c
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <net/if.h>
#include <linux/if_tun.h>

static int tap_fd = -1;
static char tap_name[IFNAMSIZ];
static int log_level = 30000;

/* openTun(byte[] vpnip, int mtu, int maxipflows, byte[] devName, int verbose): devName holds the
 * requested name ("tap" picks the next free tapN) and receives the real one. Returns 0 or -1. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_openTun(JNIEnv *env, jobject self,
        jbyteArray vpnip, jint mtu, jint maxipflows, jbyteArray devName, jint verbose)
{
    struct ifreq ifr;
    jsize len = (*env)->GetArrayLength(env, devName);
    char requested[IFNAMSIZ];
    int fd;

    memset(requested, 0, sizeof(requested));
    (*env)->GetByteArrayRegion(env, devName, 0, len < IFNAMSIZ - 3 ? len : IFNAMSIZ - 3,
            (jbyte *) requested);
    if (requested[0] == 0) {
        strcpy(requested, "tap");
    }
    if (strpbrk(requested, "0123456789") == NULL) {
        strcat(requested, "%d");
    }
    fd = open("/dev/net/tun", O_RDWR);
    if (fd < 0) {
        return -1;
    }
    memset(&ifr, 0, sizeof(ifr));
    ifr.ifr_flags = IFF_TAP | IFF_NO_PI;
    strncpy(ifr.ifr_name, requested, IFNAMSIZ - 1);
    if (ioctl(fd, TUNSETIFF, &ifr) < 0 || fcntl(fd, F_SETFL, O_NONBLOCK) < 0) {
        close(fd);
        return -1;
    }
    if (tap_fd >= 0) {
        close(tap_fd);
    }
    tap_fd = fd;
    memset(tap_name, 0, sizeof(tap_name));
    strncpy(tap_name, ifr.ifr_name, IFNAMSIZ - 1);
    {
        jbyte zero[256];
        jsize n = len < 256 ? len : 256;
        memset(zero, 0, sizeof(zero));
        (*env)->SetByteArrayRegion(env, devName, 0, n, zero);
        (*env)->SetByteArrayRegion(env, devName, 0,
                (jsize) (strlen(tap_name) < (size_t) n ? strlen(tap_name) : (size_t) n),
                (const jbyte *) tap_name);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_elviro_vpn_common_TunTap_closeTun(JNIEnv *env, jobject self,
        jint index)
{
    if (tap_fd >= 0) {
        close(tap_fd);
        tap_fd = -1;
    }
}

/* Copies the device's 6-byte hardware address; maxlen is not used. Returns 6 or -1. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_getMacAddress(JNIEnv *env, jobject self,
        jbyteArray macaddr, jint maxlen)
{
    struct ifreq ifr;
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    int rc;

    if (s < 0 || tap_fd < 0) {
        if (s >= 0) {
            close(s);
        }
        return -1;
    }
    memset(&ifr, 0, sizeof(ifr));
    strncpy(ifr.ifr_name, tap_name, IFNAMSIZ - 1);
    rc = ioctl(s, SIOCGIFHWADDR, &ifr);
    close(s);
    if (rc < 0 || (*env)->GetArrayLength(env, macaddr) < 6) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, macaddr, 0, 6, (const jbyte *) ifr.ifr_hwaddr.sa_data);
    return 6;
}

/* Reads one frame into packet[offset..]. Returns its length, 0 when none is waiting, -1 on error. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_readTun(JNIEnv *env, jobject self,
        jint index, jbyteArray packet, jint offset, jint len)
{
    jbyte buf[65536];
    ssize_t n;

    if (tap_fd < 0) {
        return -1;
    }
    if (len > (jint) sizeof(buf)) {
        len = sizeof(buf);
    }
    n = read(tap_fd, buf, len);
    if (n < 0) {
        return (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) ? 0 : -1;
    }
    (*env)->SetByteArrayRegion(env, packet, offset, (jsize) n, buf);
    return (jint) n;
}

/* Writes one frame. Returns the bytes written or -1 (the real library's -2, a licence error, is
 * never returned here). */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_writeTun(JNIEnv *env, jobject self,
        jint index, jbyteArray packet, jint offset, jint len)
{
    jbyte buf[65536];
    ssize_t n;

    if (tap_fd < 0 || len < 0 || len > (jint) sizeof(buf)) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, packet, offset, len, buf);
    do {
        n = write(tap_fd, buf, len);
    } while (n < 0 && (errno == EAGAIN || errno == EINTR));
    return n < 0 ? -1 : (jint) n;
}

/* Writes a frame from the start of packet; type is not used by a TAP device. */
JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_sendCore(JNIEnv *env, jobject self,
        jbyteArray packet, jint len, jint type)
{
    return Java_com_elviro_vpn_common_TunTap_writeTun(env, self, 0, packet, 0, len);
}

JNIEXPORT jint JNICALL Java_com_elviro_vpn_common_TunTap_setLogLevel(JNIEnv *env, jobject self,
        jint level)
{
    log_level = level;
    return 0;
}
