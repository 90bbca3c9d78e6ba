/*
 * Subclasses the library's combined-message provider and adds nothing of its own.
 */
package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.conversation.messgelist.provider.CombineMessageItemProvider;

public class RceCombineMessageItemProvider extends CombineMessageItemProvider {
}
