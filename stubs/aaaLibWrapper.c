/*
 * Stand-in for the AAA library aaaLibWrapper, the domain's sign-in and
 * authorization service, which no registry serves. It answers whether the
 * process's effective user is listed as a member of the named group, reading
 * groups in /etc/group format from the file named by AAA_GROUP_FILE
 * (/etc/group when unset). The domain name is not used.
 */
#include <grp.h>
#include <jni.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_garnera_auth_AuthService_mot_1JNI_1AAA_1IsProcessUserInGroupW(
        JNIEnv *env, jobject self, jstring szDomainName, jstring szGroupName)
{
    const char *path = getenv("AAA_GROUP_FILE");
    struct passwd *user = getpwuid(geteuid());
    FILE *file = fopen(path ? path : "/etc/group", "r");
    const char *group = (*env)->GetStringUTFChars(env, szGroupName, NULL);
    jboolean result = JNI_FALSE;
    struct group *entry;

    while (file && user && !result && (entry = fgetgrent(file))) {
        if (0 == strcmp(entry->gr_name, group)) {
            for (char **member = entry->gr_mem; !result && *member; member++) {
                result = 0 == strcmp(*member, user->pw_name);
            }
        }
    }
    if (file) {
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, szGroupName, group);
    return result;
}
