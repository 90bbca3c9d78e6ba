/*
 * Acts as a plain function that builds a fresh LoginRepository on every invoke.
 */
package cn.rongcloud.rce.kit.ui.login.viewmodel

import cn.rongcloud.rce.kit.ui.login.repository.LoginRepository

internal object LoginRepositoryFactory : () -> LoginRepository {
    override fun invoke() = LoginRepository()
}
