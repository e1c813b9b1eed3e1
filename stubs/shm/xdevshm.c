/*
 * Stand-in for libxdevshm, the native shared memory library of the database server's
 * installation, which the driver's com.cyvodex.shm.SharedMemoryDeviceJNI loads from
 * <installDir>/bin. It implements only the natives the driver calls, for the client side; the
 * server side is the stand-in server's SharedMemorySegment, over the same layout.
 *
 * The segment is the file <installDir>/<shmFileName> ("xdevshm.<job>"), which the server creates
 * before its login reply; both processes map it. Layout (native byte order): the client-to-server
 * ring's write and read positions (64-bit, bytes so far), the server-to-client ring's, a closed
 * flag (32-bit, set by either side), the size of each ring (32-bit), then the two rings. A writer
 * copies its bytes (all that fit, across the ring's end) before it publishes its new position; an
 * empty or full ring is polled with a short sleep. A handle is a pointer to a struct client;
 * getLastError gives the errno of the last failure.
 *
 * Build (stubs/server's build does this):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libxdevshm.so xdevshm.c
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

struct ring {
	int64_t write, read;
};

struct segment {
	struct ring up;   /* client to server */
	struct ring down; /* server to client */
	int32_t closed, size;
	unsigned char data[]; /* up's bytes, then down's */
};

struct client {
	char path[4096];
	struct segment *seg;
	size_t length;
};

static int last_error;

static void pause_briefly(void) {
	struct timespec t = {0, 100000};
	nanosleep(&t, NULL);
}

static struct segment *seg(jlong handle) {
	return ((struct client *) (intptr_t) handle)->seg;
}

/* The segment's file: shmFileName in the install directory, the parent of this library's bin. */
JNIEXPORT jlong JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_InitClientSharedMemory__ILjava_lang_String_2I(
		JNIEnv *env, jobject self, jint pid, jstring shmFileName, jint optionFlags) {
	Dl_info info;
	struct client *c = calloc(1, sizeof *c);
	dladdr((void *) Java_com_cyvodex_shm_SharedMemoryDeviceJNI_InitClientSharedMemory__ILjava_lang_String_2I, &info);
	snprintf(c->path, sizeof c->path, "%s", info.dli_fname);
	*strrchr(c->path, '/') = 0; /* <installDir>/bin */
	const char *name = (*env)->GetStringUTFChars(env, shmFileName, NULL);
	strcpy(strrchr(c->path, '/') + 1, name); /* <installDir>/<shmFileName> */
	(*env)->ReleaseStringUTFChars(env, shmFileName, name);
	return (jlong) (intptr_t) c;
}

/* Maps the segment; it exists from the server's login reply on, so there is nothing to wait for. */
JNIEXPORT jboolean JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_connect(JNIEnv *env, jobject self, jlong handle, jint timeout) {
	struct client *c = (struct client *) (intptr_t) handle;
	struct stat st;
	int fd = open(c->path, O_RDWR);
	if (fd < 0 || fstat(fd, &st) < 0) {
		last_error = errno;
		if (fd >= 0)
			close(fd);
		return JNI_FALSE;
	}
	void *p = mmap(NULL, st.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	close(fd);
	if (p == MAP_FAILED) {
		last_error = errno;
		return JNI_FALSE;
	}
	c->seg = p;
	c->length = st.st_size;
	return JNI_TRUE;
}

/* Waits for the server's bytes and takes all there are, up to len; -1 once the segment is closed
 * and they are all read. */
JNIEXPORT jint JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_read(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint off, jint len) {
	struct segment *s = seg(handle);
	int64_t read = s->down.read, avail;
	for (;;) {
		int closed = __atomic_load_n(&s->closed, __ATOMIC_ACQUIRE);
		avail = __atomic_load_n(&s->down.write, __ATOMIC_ACQUIRE) - read;
		if (avail > 0)
			break;
		if (closed)
			return -1;
		pause_briefly();
	}
	int at = read % s->size;
	int n = avail < len ? avail : len;
	int first = n < s->size - at ? n : s->size - at; /* up to the ring's end, the rest from its start */
	(*env)->SetByteArrayRegion(env, b, off, first, (jbyte *) s->data + s->size + at);
	(*env)->SetByteArrayRegion(env, b, off + first, n - first, (jbyte *) s->data + s->size);
	__atomic_store_n(&s->down.read, read + n, __ATOMIC_RELEASE);
	return n;
}

JNIEXPORT jint JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_available(JNIEnv *env, jobject self, jlong handle) {
	struct segment *s = seg(handle);
	return __atomic_load_n(&s->down.write, __ATOMIC_ACQUIRE) - s->down.read;
}

/* Writes all the bytes, waiting for room; once the segment is closed the rest is dropped. */
JNIEXPORT void JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_write(JNIEnv *env, jobject self, jlong handle, jbyteArray b, jint off, jint len) {
	struct segment *s = seg(handle);
	int64_t write = s->up.write;
	while (len > 0) {
		int room = s->size - (write - __atomic_load_n(&s->up.read, __ATOMIC_ACQUIRE));
		if (room == 0) {
			if (__atomic_load_n(&s->closed, __ATOMIC_ACQUIRE))
				return;
			pause_briefly();
			continue;
		}
		int at = write % s->size;
		int n = len < room ? len : room;
		int first = n < s->size - at ? n : s->size - at;
		(*env)->GetByteArrayRegion(env, b, off, first, (jbyte *) s->data + at);
		(*env)->GetByteArrayRegion(env, b, off + first, n - first, (jbyte *) s->data);
		write += n;
		off += n;
		len -= n;
		__atomic_store_n(&s->up.write, write, __ATOMIC_RELEASE);
	}
}

/* Every write is published at once: nothing to flush. */
JNIEXPORT void JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_flush(JNIEnv *env, jobject self, jlong handle) {
}

/* Marks the segment closed, so that the server sees the end, and unmaps it. */
JNIEXPORT void JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_close(JNIEnv *env, jobject self, jlong handle) {
	struct client *c = (struct client *) (intptr_t) handle;
	if (c->seg != NULL) {
		__atomic_store_n(&c->seg->closed, 1, __ATOMIC_RELEASE);
		munmap(c->seg, c->length);
	}
	free(c);
}

JNIEXPORT jint JNICALL Java_com_cyvodex_shm_SharedMemoryDeviceJNI_getLastError(JNIEnv *env, jobject self, jlong handle) {
	return last_error;
}
