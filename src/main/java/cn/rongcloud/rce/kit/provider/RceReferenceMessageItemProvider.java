/*
 * Reuses the kit's reference-message item provider unchanged under this package.
 */
package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.feature.reference.ReferenceMessageItemProvider;

public class RceReferenceMessageItemProvider extends ReferenceMessageItemProvider {
}
