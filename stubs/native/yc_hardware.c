/*
 * Stand-in for libyc_hardware, the reader maker's native library, which can't be had.
 * Serial ports are real: open(2), and raw mode with the baud rate through termios on a tty.
 * UsbSTDInterface's natives are a bridge to the stand-in card reader (Java, stubs/java): the same
 * reader objects that the USB host path reaches. jzzPicProc takes an already decoded ID photo.
 */
#include <jni.h>
#include <fcntl.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static const struct { int rate; speed_t speed; } RATES[] = {
	{ 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 },
	{ 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 },
	{ 4800, B4800 }, { 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 },
	{ 115200, B115200 }, { 230400, B230400 }, { 460800, B460800 }, { 500000, B500000 },
	{ 576000, B576000 }, { 921600, B921600 }, { 1000000, B1000000 }, { 1152000, B1152000 },
	{ 1500000, B1500000 }, { 2000000, B2000000 }, { 2500000, B2500000 }, { 3000000, B3000000 },
	{ 3500000, B3500000 }, { 4000000, B4000000 },
};

JNIEXPORT jobject JNICALL Java_com_yc_stdrfid_hardware_Hardware__1openSerialPort(JNIEnv *env,
		jclass cls, jstring path, jint baudrate) {
	speed_t speed = 0;
	for (size_t i = 0; i < sizeof(RATES) / sizeof(RATES[0]); i++)
		if (RATES[i].rate == baudrate)
			speed = RATES[i].speed;
	if (speed == 0)
		return NULL;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	struct termios cfg;
	if (isatty(fd) && tcgetattr(fd, &cfg) == 0) {
		cfmakeraw(&cfg);
		cfsetispeed(&cfg, speed);
		cfsetospeed(&cfg, speed);
		if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
			close(fd);
			return NULL;
		}
	}
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject fdObject = (*env)->NewObject(env, fdClass,
			(*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fdObject;
}

/* The stream closes the descriptor first and sets it to -1; then there is nothing left to close. */
JNIEXPORT void JNICALL Java_com_yc_stdrfid_hardware_Hardware__1closeSerialPort(JNIEnv *env,
		jclass cls, jobject fdObject) {
	jclass fdClass = (*env)->GetObjectClass(env, fdObject);
	int fd = (*env)->GetIntField(env, fdObject, (*env)->GetFieldID(env, fdClass, "fd", "I"));
	if (fd >= 0)
		close(fd);
}

/* The bridge: StandInReader's static methods, found through the loader of the calling class. */
static jclass reader(JNIEnv *env) {
	return (*env)->FindClass(env, "com/yc/stdrfid/stubs/StandInReader");
}

static jint count(JNIEnv *env) {
	jclass r = reader(env);
	return (*env)->CallStaticIntMethod(env, r, (*env)->GetStaticMethodID(env, r, "count", "()I"));
}

static int devCount = 0;

JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_initUsbInfor(JNIEnv *env,
		jclass cls) {
	devCount = count(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_getDevCount(JNIEnv *env,
		jclass cls) {
	return devCount;
}

JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_freeUsbInfor(JNIEnv *env,
		jclass cls) {
	devCount = 0;
	return 0;
}

/* The handle of the reader at index is index + 1. */
JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_openStdInterfaceDev(
		JNIEnv *env, jobject self, jint index) {
	return index >= 0 && index < count(env) ? index + 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_closeStdInterface(
		JNIEnv *env, jobject self, jint handle) {
	return 0;
}

/* Hands the payload on as a 64-byte report: report id, length, payload, zeros. */
JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_sendBuffer(JNIEnv *env,
		jobject self, jint handle, jint reportId, jbyteArray pdata, jint dataLen) {
	jbyte report[64] = { (jbyte) reportId, (jbyte) dataLen };
	if (dataLen < 0 || dataLen > 62)
		return -1;
	(*env)->GetByteArrayRegion(env, pdata, 0, dataLen, report + 2);
	jbyteArray out = (*env)->NewByteArray(env, 64);
	(*env)->SetByteArrayRegion(env, out, 0, 64, report);
	jclass r = reader(env);
	jboolean sent = (*env)->CallStaticBooleanMethod(env, r,
			(*env)->GetStaticMethodID(env, r, "hostToDevice", "(I[B)Z"), handle - 1, out);
	return sent ? 0 : -1;
}

/* Puts the next reply payload at pdata[offset] and returns its length; 0 when none waits. */
JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_UsbSTDInterface_readBuffer(JNIEnv *env,
		jobject self, jint handle, jbyteArray pdata, jint offset, jintArray len) {
	jclass r = reader(env);
	jbyteArray in = (*env)->CallStaticObjectMethod(env, r,
			(*env)->GetStaticMethodID(env, r, "deviceToHost", "(I)[B"), handle - 1);
	if (in == NULL)
		return 0;
	jbyte report[64];
	(*env)->GetByteArrayRegion(env, in, 0, 64, report);
	jint n = report[1] & 0xFF, room = (*env)->GetArrayLength(env, pdata) - offset;
	(*env)->SetByteArrayRegion(env, pdata, offset, n < room ? n : room, report + 2);
	(*env)->SetIntArrayRegion(env, len, 0, 1, &n);
	return n;
}

/* The photo decoder is the maker's own: this takes a photo already decoded to 102 x 126 RGB. */
JNIEXPORT jint JNICALL Java_com_yc_stdrfid_hardware_ext_StdReader_jzzPicProc(JNIEnv *env,
		jclass cls, jbyteArray inData, jbyteArray picRGBBytes, jintArray picSize) {
	const jint size[2] = { 102, 126 }, bytes = 102 * 126 * 3;
	if ((*env)->GetArrayLength(env, inData) != bytes)
		return -1;
	jbyte *pixels = (*env)->GetByteArrayElements(env, inData, NULL);
	(*env)->SetByteArrayRegion(env, picRGBBytes, 0, bytes, pixels);
	(*env)->ReleaseByteArrayElements(env, inData, pixels, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, picSize, 0, 2, size);
	return 0;
}
