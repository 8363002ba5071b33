// Stand-in for the native library CATJWSApiCppJni of the C++ side: gives Java the process
// environment, and makes a C++ component a record of its class id and interface id, whose address
// is the handle Java keeps until it frees it.
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

extern char **environ;

typedef struct
{
    char *clsid;
    char *iid;
} Component;

static char *copy(JNIEnv *env, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

static jlong instantiate(JNIEnv *env, jstring clsid, jstring iid)
{
    Component *component = malloc(sizeof(Component));
    component->clsid = copy(env, clsid);
    component->iid = copy(env, iid);
    return (jlong)(intptr_t)component;
}

static void release(jlong handle)
{
    Component *component = (Component *)(intptr_t)handle;
    if (component == NULL)
        return;
    free(component->clsid);
    free(component->iid);
    free(component);
}

// Lines NAME=value; in a value, a backslash is written "\\" and a line break "\n".
JNIEXPORT jstring JNICALL
Java_com_lanvebex_catjwsinfra_jnibridge_CppEnvironmentJni_getNativeEnvironment(JNIEnv *env, jclass cls)
{
    size_t size = 1;
    for (char **v = environ; *v != NULL; v++)
        size += 2 * strlen(*v) + 1;
    char *text = malloc(size), *out = text;
    for (char **v = environ; *v != NULL; v++)
    {
        const char *c = *v, *equal = strchr(c, '=');
        for (; *c != '\0'; c++)
        {
            if (equal != NULL && c > equal && (*c == '\\' || *c == '\n'))
            {
                *out++ = '\\';
                *out++ = *c == '\n' ? 'n' : '\\';
            }
            else
                *out++ = *c;
        }
        *out++ = '\n';
    }
    *out = '\0';
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jlong JNICALL
Java_com_lanvebex_catjwsinfra_jnibridge_JniStubBase__1instantiate(JNIEnv *env, jclass cls, jstring clsid, jstring iid)
{
    return instantiate(env, clsid, iid);
}

JNIEXPORT void JNICALL
Java_com_lanvebex_catjwsinfra_jnibridge_JniStubBase__1release(JNIEnv *env, jclass cls, jlong v5Interface)
{
    release(v5Interface);
}

JNIEXPORT void JNICALL
Java_com_lanvebex_catjwsinfra_jnibridge_ServerStub__1instantiate(JNIEnv *env, jobject stub, jstring clsid, jstring iid)
{
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stub), "_cpphandle", "J");
    (*env)->SetLongField(env, stub, handle, instantiate(env, clsid, iid));
}

JNIEXPORT void JNICALL
Java_com_lanvebex_catjwsinfra_jnibridge_ServerStub__1destroy(JNIEnv *env, jobject stub)
{
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stub), "_cpphandle", "J");
    release((*env)->GetLongField(env, stub, handle));
}

// The C++ side has no stub factory of its own to register again.
JNIEXPORT void JNICALL
Java_com_lanvebex_catjwsinfra_catjwsicppdispatcher_ServerListener_reRegisterStubFactory(JNIEnv *env, jclass cls)
{
}
