/*
 * JniCTorg: the native side of JavaCTAPI. It loads a CT-API library with
 * dlopen, looks up its functions and passes the calls of JavaCTAPI on to
 * them. Each loaded library is kept in a small table keyed by its name,
 * which is why every native method is given the library name.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <string.h>

#include <ctapi.h>

#include "ctapi_tcp.h"
#include "com_obdatec_io_ct_jni_ctapi_JavaCTAPI.h"

/* Answer of the TCP functions when the library does not have them. */
#define ERR_NOT_AVAILABLE (-5)

#define MAX_LIBRARIES 8

typedef int8_t ct_init_t(uint16_t ctn, uint16_t pn);
typedef int8_t ct_data_t(uint16_t ctn, uint8_t *dad, uint8_t *sad, uint16_t lc,
	uint8_t *cmd, uint16_t *lr, uint8_t *rsp);
typedef int8_t ct_close_t(uint16_t ctn);

/* One loaded CT-API library; the entry is free while users is 0. */
static struct library {
	char name[256];
	int users;	/* InitIDs calls not yet matched by CloseIDs */
	void *handle;
	ct_init_t *init;
	ct_data_t *data;
	ct_close_t *close;
	CT_setTcp_t *setTcp;
	CT_getTcp_t *getTcp;
	CT_setTcpTime_t *setTcpTime;
	CT_getTcpTime_t *getTcpTime;
} libraries[MAX_LIBRARIES];

/* Returns the table entry of the named library, or NULL if it is not loaded. */
static struct library *lookup(JNIEnv *env, jstring libraryName)
{
	const char *name = (*env)->GetStringUTFChars(env, libraryName, NULL);
	struct library *found = NULL;

	for (int i = 0; i < MAX_LIBRARIES && found == NULL; i++) {
		if (libraries[i].users > 0 && strcmp(libraries[i].name, name) == 0) {
			found = &libraries[i];
		}
	}
	(*env)->ReleaseStringUTFChars(env, libraryName, name);
	return found;
}

/* Looks up the function of the given Java name in the library. */
static void *symbol(JNIEnv *env, void *handle, jstring functionName)
{
	const char *name = (*env)->GetStringUTFChars(env, functionName, NULL);
	void *function = dlsym(handle, name);

	(*env)->ReleaseStringUTFChars(env, functionName, name);
	return function;
}

/* Copies a Java string into a C buffer of the given size, cut to fit. */
static void copyString(JNIEnv *env, jstring from, char *to, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, from, NULL);

	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, from, chars);
}

/* Sets a String field of a Java object. */
static void setString(JNIEnv *env, jobject object, const char *field, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, object);
	jfieldID id = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");

	(*env)->SetObjectField(env, object, id, (*env)->NewStringUTF(env, value));
}

/* Sets an int field of a Java object. */
static void setInt(JNIEnv *env, jobject object, const char *field, int value)
{
	jclass cls = (*env)->GetObjectClass(env, object);

	(*env)->SetIntField(env, object, (*env)->GetFieldID(env, cls, field, "I"), value);
}

/*
 * Loads the library and looks up the three given functions and the
 * optional TCP functions. Returns false if the library or one of the
 * three functions is missing.
 */
JNIEXPORT jboolean JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_InitIDs(JNIEnv *env,
	jclass cls, jstring libraryName, jstring initName, jstring dataName, jstring closeName)
{
	const char *name = (*env)->GetStringUTFChars(env, libraryName, NULL);
	void *handle = dlopen(name, RTLD_NOW);
	struct library loaded = { .users = 1, .handle = handle };

	snprintf(loaded.name, sizeof loaded.name, "%s", name);
	(*env)->ReleaseStringUTFChars(env, libraryName, name);
	if (handle == NULL) {
		return JNI_FALSE;
	}

	loaded.init = (ct_init_t *)symbol(env, handle, initName);
	loaded.data = (ct_data_t *)symbol(env, handle, dataName);
	loaded.close = (ct_close_t *)symbol(env, handle, closeName);
	loaded.setTcp = (CT_setTcp_t *)dlsym(handle, "CT_setTcp");
	loaded.getTcp = (CT_getTcp_t *)dlsym(handle, "CT_getTcp");
	loaded.setTcpTime = (CT_setTcpTime_t *)dlsym(handle, "CT_setTcpTime");
	loaded.getTcpTime = (CT_getTcpTime_t *)dlsym(handle, "CT_getTcpTime");

	/* a library loaded before gets one more user, else a free entry is taken */
	struct library *entry = lookup(env, libraryName);
	if (entry != NULL) {
		loaded.users = entry->users + 1;
	}
	for (int i = 0; i < MAX_LIBRARIES && entry == NULL; i++) {
		if (libraries[i].users == 0) {
			entry = &libraries[i];
		}
	}
	if (loaded.init == NULL || loaded.data == NULL || loaded.close == NULL || entry == NULL) {
		dlclose(handle);
		return JNI_FALSE;
	}
	*entry = loaded;
	return JNI_TRUE;
}

/* Drops one user of the library and unloads it; false if it was not loaded. */
JNIEXPORT jboolean JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CloseIDs(JNIEnv *env,
	jobject self, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);

	if (entry == NULL) {
		return JNI_FALSE;
	}
	entry->users--;
	dlclose(entry->handle);
	return JNI_TRUE;
}

JNIEXPORT jbyte JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtInitP(JNIEnv *env,
	jobject self, jint ctn, jint pn, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);

	return (entry == NULL) ? ERR_HTSI : entry->init((uint16_t)ctn, (uint16_t)pn);
}

JNIEXPORT jbyte JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtCloseP(JNIEnv *env,
	jobject self, jint ctn, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);

	return (entry == NULL) ? ERR_HTSI : entry->close((uint16_t)ctn);
}

/*
 * Calls ct_data. dad, sad and lr are one-element arrays: their values go
 * in, and the values returned by the library are written back, together
 * with the response bytes.
 */
JNIEXPORT jbyte JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtDataP(JNIEnv *env,
	jobject self, jint ctn, jbyteArray dad, jbyteArray sad, jint lc, jbyteArray cmd,
	jintArray lr, jbyteArray rsp, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);
	if (entry == NULL) {
		return ERR_HTSI;
	}

	jbyte destination, source;
	jint length;
	(*env)->GetByteArrayRegion(env, dad, 0, 1, &destination);
	(*env)->GetByteArrayRegion(env, sad, 0, 1, &source);
	(*env)->GetIntArrayRegion(env, lr, 0, 1, &length);

	uint8_t dadByte = (uint8_t)destination, sadByte = (uint8_t)source;
	uint16_t responseLength = (uint16_t)length;
	uint8_t command[lc > 0 ? lc : 1];
	uint8_t response[responseLength > 0 ? responseLength : 1];
	(*env)->GetByteArrayRegion(env, cmd, 0, lc, (jbyte *)command);

	int8_t rc = entry->data((uint16_t)ctn, &dadByte, &sadByte, (uint16_t)lc, command,
		&responseLength, response);

	destination = (jbyte)dadByte;
	source = (jbyte)sadByte;
	length = responseLength;
	(*env)->SetByteArrayRegion(env, dad, 0, 1, &destination);
	(*env)->SetByteArrayRegion(env, sad, 0, 1, &source);
	(*env)->SetIntArrayRegion(env, lr, 0, 1, &length);
	if (rc == OK) {
		(*env)->SetByteArrayRegion(env, rsp, 0, length, (jbyte *)response);
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtSetTcpP(JNIEnv *env,
	jobject self, jint pn, jstring ipAddress, jint tcpPort, jstring userName, jstring password,
	jboolean encrypted, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);
	if (entry == NULL) {
		return ERR_HTSI;
	}
	if (entry->setTcp == NULL) {
		return ERR_NOT_AVAILABLE;
	}

	CT_TCP_PARAMETER parameter = { .tcp_port = tcpPort, .encrypted = encrypted };
	copyString(env, ipAddress, parameter.ip_address, sizeof parameter.ip_address);
	copyString(env, userName, parameter.user_name, sizeof parameter.user_name);
	copyString(env, password, parameter.password, sizeof parameter.password);
	return entry->setTcp((uint16_t)pn, &parameter);
}

/* Fills the given TCP_Parameter with what the library holds for pn. */
JNIEXPORT jint JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtGetTcpP(JNIEnv *env,
	jobject self, jint pn, jobject result, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);
	if (entry == NULL) {
		return ERR_HTSI;
	}
	if (entry->getTcp == NULL) {
		return ERR_NOT_AVAILABLE;
	}

	CT_TCP_PARAMETER parameter;
	int rc = entry->getTcp((uint16_t)pn, &parameter);
	if (rc == OK) {
		jclass cls = (*env)->GetObjectClass(env, result);
		setInt(env, result, "pn", pn);
		setString(env, result, "ipAddress", parameter.ip_address);
		setInt(env, result, "tcpPort", parameter.tcp_port);
		setString(env, result, "userName", parameter.user_name);
		setString(env, result, "password", parameter.password);
		(*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, cls, "isEncrypted", "Z"),
			parameter.encrypted ? JNI_TRUE : JNI_FALSE);
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtSetTcpTimeP(JNIEnv *env,
	jobject self, jint pn, jint keepaliveTimeout, jint keepaliveConnectionTimeout,
	jstring keepaliveProgram, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);
	if (entry == NULL) {
		return ERR_HTSI;
	}
	if (entry->setTcpTime == NULL) {
		return ERR_NOT_AVAILABLE;
	}

	CT_TCP_TIMEOUT timeout = { .keepalive_timeout = keepaliveTimeout,
		.keepalive_connection_timeout = keepaliveConnectionTimeout };
	copyString(env, keepaliveProgram, timeout.keepalive_program, sizeof timeout.keepalive_program);
	return entry->setTcpTime((uint16_t)pn, &timeout);
}

/* Fills the given TCP_Timeout with what the library holds for pn. */
JNIEXPORT jint JNICALL Java_com_obdatec_io_ct_jni_ctapi_JavaCTAPI_CtGetTcpTimeP(JNIEnv *env,
	jobject self, jint pn, jobject result, jstring libraryName)
{
	struct library *entry = lookup(env, libraryName);
	if (entry == NULL) {
		return ERR_HTSI;
	}
	if (entry->getTcpTime == NULL) {
		return ERR_NOT_AVAILABLE;
	}

	CT_TCP_TIMEOUT timeout;
	int rc = entry->getTcpTime((uint16_t)pn, &timeout);
	if (rc == OK) {
		setInt(env, result, "keepalive_timeout", timeout.keepalive_timeout);
		setInt(env, result, "keepalive_connection_timeout", timeout.keepalive_connection_timeout);
		setString(env, result, "keepalive_program_path_and_name", timeout.keepalive_program);
	}
	return rc;
}
