/*
 * Declares an empty final class with no fields or methods.
 */
package io.rong.imkit.conversation;

public final class MessageReadReceiptRetryManager$$ExternalSyntheticBackportWithForwarding0 {
}
