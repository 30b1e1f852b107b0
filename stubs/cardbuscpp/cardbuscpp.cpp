// Stand-in for the cardbuscpp native library and the CardBus card behind it, which can't be had
// here. It simulates card 0 so that pritano.PritaNo runs: in memory space a 256-byte window of
// 32-bit registers; in IO space one 8-bit data port at address 0, looped back to itself through a
// 16-byte transmit FIFO into a 4 KiB receive buffer.
#include <jni.h>
#include <string>

static const int MEM_SIZE = 256, IO_SIZE = 1, FIFO_SIZE = 16, RX_SIZE = 4096;
static bool handleOpen = false;
static jbyte mem[MEM_SIZE];
static jbyte rx[RX_SIZE];
static int rxStart = 0, rxCount = 0;

// Fills the three message strings (method, what went wrong, offending value); gives back status.
static jint fail(JNIEnv *env, jobjectArray msgs, jint status, const char *method, const char *what,
                 const std::string &value) {
    const char *texts[3] = { method, what, value.c_str() };
    for (int i = 0; msgs != nullptr && i < 3 && i < env->GetArrayLength(msgs); i++) {
        env->SetObjectArrayElement(msgs, i, env->NewStringUTF(texts[i]));
    }
    return status;
}

// Checks a transfer's parameters; 0 when it may go on, else the status. Reads have base -1,
// writes -12.
static jint check(JNIEnv *env, const char *method, jint base, jint address, jint count,
                  jbyteArray buf, jobjectArray msgs, int space, bool words) {
    if (!handleOpen) {
        return fail(env, msgs, -10, method, "no handle open", "card 0");
    }
    if (buf == nullptr) {
        return fail(env, msgs, base, method, "buffer is null", "null");
    }
    if (count < 0 || count > env->GetArrayLength(buf)) {
        return fail(env, msgs, base - 1, method, "byte count out of range", std::to_string(count));
    }
    if (address < 0 || address >= space || (words && address % 4 != 0)) {
        return fail(env, msgs, base - 2, method, "address outside the space", std::to_string(address));
    }
    if (words && count % 4 != 0) {
        return fail(env, msgs, base - 3, method, "byte count not a multiple of 4", std::to_string(count));
    }
    return 0;
}

extern "C" {

JNIEXPORT jint JNICALL Java_pritano_PritaNo_openHandle(JNIEnv *, jobject, jint device_number) {
    if (device_number != 0) {
        return -1;
    }
    handleOpen = true;
    rxStart = rxCount = 0;
    return 1;
}

JNIEXPORT void JNICALL Java_pritano_PritaNo_closeHandle(JNIEnv *, jobject) {
    handleOpen = false;
}

// Every word of the buffer gets the value of the one register at address.
JNIEXPORT jint JNICALL Java_pritano_PritaNo_readMemory32bitFixAddr(
        JNIEnv *env, jobject, jint address, jint count, jbyteArray buf, jobjectArray msgs) {
    jint status = check(env, "readMemory32bitFixAddr", -1, address, count, buf, msgs, MEM_SIZE, true);
    if (status != 0) {
        return status;
    }
    for (jint i = 0; i < count; i += 4) {
        env->SetByteArrayRegion(buf, i, 4, &mem[address]);
    }
    return count;
}

// Every word of the buffer goes to the one register at address, so the last one stays.
JNIEXPORT jint JNICALL Java_pritano_PritaNo_writeMem32bitFixAddr(
        JNIEnv *env, jobject, jint address, jint count, jbyteArray buf, jobjectArray msgs) {
    jint status = check(env, "writeMem32bitFixAddr", -12, address, count, buf, msgs, MEM_SIZE, true);
    if (status != 0) {
        return status;
    }
    for (jint i = 0; i < count; i += 4) {
        env->GetByteArrayRegion(buf, i, 4, &mem[address]);
    }
    return count;
}

// Takes up to count bytes from the receive buffer; 0 when it is empty.
JNIEXPORT jint JNICALL Java_pritano_PritaNo_readIo8bitFixAddr(
        JNIEnv *env, jobject, jint address, jint count, jbyteArray buf, jobjectArray msgs) {
    jint status = check(env, "readIo8bitFixAddr", -1, address, count, buf, msgs, IO_SIZE, false);
    if (status != 0) {
        return status;
    }
    jint n = count < rxCount ? count : rxCount;
    for (jint i = 0; i < n; i++) {
        env->SetByteArrayRegion(buf, i, 1, &rx[rxStart]);
        rxStart = (rxStart + 1) % RX_SIZE;
        rxCount--;
    }
    return n;
}

// Sends at most one FIFO of bytes, which loop back into the receive buffer; those that find it
// full are lost.
JNIEXPORT jint JNICALL Java_pritano_PritaNo_writeIo8bitFixAddr(
        JNIEnv *env, jobject, jint address, jint count, jbyteArray buf, jobjectArray msgs) {
    jint status = check(env, "writeIo8bitFixAddr", -12, address, count, buf, msgs, IO_SIZE, false);
    if (status != 0) {
        return status;
    }
    jint n = count < FIFO_SIZE ? count : FIFO_SIZE;
    jbyte fifo[FIFO_SIZE];
    env->GetByteArrayRegion(buf, 0, n, fifo);
    for (jint i = 0; i < n && rxCount < RX_SIZE; i++) {
        rx[(rxStart + rxCount++) % RX_SIZE] = fifo[i];
    }
    return n;
}

}
