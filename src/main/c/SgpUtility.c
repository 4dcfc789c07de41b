/*
 * libSgpUtility: native side of com.solrodex.sgp.SgpUtility.
 *
 * Storage: two areas, each a folder holding the id file (fname == NULL) and named files.
 *   app area    (read_or_write == false): Context.getFilesDir()
 *   common area (read_or_write == true) : <Environment.getExternalStorageDirectory()>/.sgp
 * The id file of SVNO n is ".sgpdata<n>"; a named file keeps its name.
 * Read answers NULL for a missing file; write answers 0 on success; delete ignores a missing file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "com_solrodex_sgp_SgpUtility.h"

#define COMMON_DIR "/.sgp"

static jobject callObject(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (mid == NULL) {
		return NULL;
	}
	return (*env)->CallObjectMethod(env, obj, mid);
}

/* absolute path of a java.io.File as a malloc'ed C string */
static char *filePath(JNIEnv *env, jobject file)
{
	jstring jpath;
	const char *path;
	char *ret;

	if (file == NULL) {
		return NULL;
	}
	jpath = (jstring) callObject(env, file, "getAbsolutePath", "()Ljava/lang/String;");
	if (jpath == NULL) {
		return NULL;
	}
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	ret = strdup(path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return ret;
}

/* folder of an area, created if missing */
static char *areaDir(JNIEnv *env, jobject context, jboolean common)
{
	jobject file;
	char *dir;

	if (common) {
		jclass envCls = (*env)->FindClass(env, "android/os/Environment");
		jmethodID mid = (*env)->GetStaticMethodID(env, envCls, "getExternalStorageDirectory", "()Ljava/io/File;");
		file = (*env)->CallStaticObjectMethod(env, envCls, mid);
		(*env)->DeleteLocalRef(env, envCls);
	} else {
		file = callObject(env, context, "getFilesDir", "()Ljava/io/File;");
	}
	dir = filePath(env, file);
	if (dir == NULL) {
		return NULL;
	}
	if (common) {
		char *sub = malloc(strlen(dir) + sizeof(COMMON_DIR));
		sprintf(sub, "%s%s", dir, COMMON_DIR);
		free(dir);
		dir = sub;
	}
	mkdir(dir, 0777);
	return dir;
}

/* full path of (fname, area, svno), malloc'ed */
static char *dataPath(JNIEnv *env, jobject context, jstring fname, jboolean common, jint svno)
{
	char name[64];
	const char *cname = NULL;
	char *dir = areaDir(env, context, common);
	char *path;

	if (dir == NULL) {
		return NULL;
	}
	if (fname == NULL) {
		snprintf(name, sizeof(name), ".sgpdata%d", (int) svno);
		cname = name;
	} else {
		cname = (*env)->GetStringUTFChars(env, fname, NULL);
	}
	path = malloc(strlen(dir) + strlen(cname) + 2);
	sprintf(path, "%s/%s", dir, cname);
	if (fname != NULL) {
		(*env)->ReleaseStringUTFChars(env, fname, cname);
	}
	free(dir);
	return path;
}

/* String from UTF-8 bytes through new String(byte[], "UTF-8") */
static jstring utf8String(JNIEnv *env, const char *data, size_t len)
{
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring ret;

	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) data);
	ret = (jstring) (*env)->NewObject(env, strCls, ctor, bytes, charset);
	(*env)->DeleteLocalRef(env, bytes);
	(*env)->DeleteLocalRef(env, charset);
	(*env)->DeleteLocalRef(env, strCls);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass cls, jobject context)
{
	static const char *paths[] = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
		"/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", NULL
	};
	int i;

	for (i = 0; paths[i] != NULL; i++) {
		if (access(paths[i], F_OK) == 0) {
			return 1;
		}
	}
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass cls, jobject context)
{
	jstring pkg = (jstring) callObject(env, context, "getPackageName", "()Ljava/lang/String;");
	jobject pm = callObject(env, context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
	jstring version = NULL;
	const char *cpkg;
	const char *cver = "";
	char agent[512];

	if (pkg == NULL) {
		return (*env)->NewStringUTF(env, "SgpApp");
	}
	if (pm != NULL) {
		jclass pmCls = (*env)->GetObjectClass(env, pm);
		jmethodID mid = (*env)->GetMethodID(env, pmCls, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
		jobject info = (*env)->CallObjectMethod(env, pm, mid, pkg, 0);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			info = NULL;
		}
		if (info != NULL) {
			jclass infoCls = (*env)->GetObjectClass(env, info);
			jfieldID fid = (*env)->GetFieldID(env, infoCls, "versionName", "Ljava/lang/String;");
			version = (jstring) (*env)->GetObjectField(env, info, fid);
		}
	}
	cpkg = (*env)->GetStringUTFChars(env, pkg, NULL);
	if (version != NULL) {
		cver = (*env)->GetStringUTFChars(env, version, NULL);
	}
	snprintf(agent, sizeof(agent), "SgpApp/%s (%s)", cver, cpkg);
	(*env)->ReleaseStringUTFChars(env, pkg, cpkg);
	if (version != NULL) {
		(*env)->ReleaseStringUTFChars(env, version, cver);
	}
	return (*env)->NewStringUTF(env, agent);
}

JNIEXPORT jstring JNICALL Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass cls, jobject context,
		jstring fname, jboolean read_or_write, jint svno)
{
	char *path = dataPath(env, context, fname, read_or_write, svno);
	FILE *fp;
	char *data;
	long len;
	jstring ret;

	if (path == NULL) {
		return NULL;
	}
	fp = fopen(path, "rb");
	free(path);
	if (fp == NULL) {
		return NULL;
	}
	fseek(fp, 0, SEEK_END);
	len = ftell(fp);
	fseek(fp, 0, SEEK_SET);
	data = malloc(len + 1);
	len = (long) fread(data, 1, len, fp);
	fclose(fp);
	ret = utf8String(env, data, len);
	free(data);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass cls, jobject context,
		jstring fname, jboolean read_or_write, jint svno, jstring data)
{
	char *path = dataPath(env, context, fname, read_or_write, svno);
	jclass strCls;
	jmethodID getBytes;
	jstring charset;
	jbyteArray bytes;
	jsize len;
	jbyte *buf;
	FILE *fp;
	int ret = 0;

	if (path == NULL || data == NULL) {
		free(path);
		return -1;
	}
	strCls = (*env)->GetObjectClass(env, data);
	getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
	charset = (*env)->NewStringUTF(env, "UTF-8");
	bytes = (jbyteArray) (*env)->CallObjectMethod(env, data, getBytes, charset);
	len = (*env)->GetArrayLength(env, bytes);
	buf = (*env)->GetByteArrayElements(env, bytes, NULL);

	fp = fopen(path, "wb");
	free(path);
	if (fp == NULL) {
		ret = -1;
	} else {
		if (fwrite(buf, 1, len, fp) != (size_t) len) {
			ret = -2;
		}
		if (fclose(fp) != 0) {
			ret = -3;
		}
	}
	(*env)->ReleaseByteArrayElements(env, bytes, buf, JNI_ABORT);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass cls, jobject context,
		jstring fname, jboolean read_or_write, jint svno)
{
	char *path = dataPath(env, context, fname, read_or_write, svno);
	int ret;

	if (path == NULL) {
		return -1;
	}
	ret = unlink(path);
	free(path);
	return ret == 0 ? 0 : -1;
}
