package cn.rongcloud.rce.kit.provider;

import io.rong.imkit.conversation.messgelist.provider.VoiceMessageItemProvider;

/**
 * Uses the library voice-message provider unchanged, under this package's own class.
 */
public class RceVoiceMessageItemProvider extends VoiceMessageItemProvider {
}
