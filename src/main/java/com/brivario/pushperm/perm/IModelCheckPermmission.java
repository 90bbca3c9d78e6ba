/*
 * Declares one auto-start permission check that takes a Context and returns an int.
 */
package com.brivario.pushperm.perm;

import android.content.Context;

interface IModelCheckPermmission {
    int checkAutoStartPermission(Context context);
}
