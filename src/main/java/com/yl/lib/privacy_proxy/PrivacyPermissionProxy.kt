/*
 * Static entry points that write each runtime permission request to a file log through
 * PrivacyProxyUtil and then pass it on to the receiver. The super variant always forwards by
 * reflection. The virtual variant calls Activity or Fragment directly and falls back to reflection
 * for any other receiver.
 */
package com.yl.lib.privacy_proxy

import android.app.Activity
import androidx.fragment.app.Fragment
import com.yl.lib.sentry.hook.util.PrivacyProxyUtil
import com.yl.lib.sentry.hook.util.ReflectUtils
import java.util.Arrays

class PrivacyPermissionProxy {

    object Proxy {
        /**
         * 拦截子类调用父类请求 权限
         */
        @JvmStatic
        fun requestPermissionsSuper(obj: Any, permissions: Array<String>, requestCode: Int) {
            // The log entry is the receiver's class name, a call-kind tag and the permission
            // array, for example [android.permission.CAMERA].
            val log: String =
                obj.javaClass.getName() + "-INVOKESPECIAL-请求权限，权限列表：" +
                        Arrays.toString(permissions)
            PrivacyProxyUtil.Util.doFilePrinter("requestPermissions", log)
            // Int::class.javaPrimitiveType is int.class, so the lookup matches a
            // requestPermissions(String[], int) signature and not one taking Integer.
            ReflectUtils.Utils.invokeMethod(
                obj,
                "requestPermissions",
                arrayOf(Array<String>::class.java, Int::class.javaPrimitiveType),
                arrayOf<Any>(permissions, requestCode)
            )

        }

        @JvmStatic
        fun requestPermissions(any: Any, permissions: Array<String>, requestCode: Int) {
            val log: String =
                any.javaClass.getName() + "-INVOKEVIRTUAL-请求权限，权限列表：" +
                        Arrays.toString(permissions)
            PrivacyProxyUtil.Util.doFilePrinter("requestPermissions", log)

            if (any is Activity) {
                any.requestPermissions(permissions, requestCode)
            } else if (any is Fragment) {
                any.requestPermissions(permissions, requestCode)
            } else {
                //非 Activity/Fragment 的对象通过反射调用 requestPermissions
                ReflectUtils.Utils.invokeMethod(
                    any,
                    "requestPermissions",
                    arrayOf(Array<String>::class.java, Int::class.javaPrimitiveType),
                    arrayOf<Any>(permissions, requestCode)
                )
            }
        }
    }
}
