/*
 * Stands in for the IM client SDK (not served): a public-service (app) account as its conversation shows it.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class PublicServiceProfile {

    private String targetId;
    private String name;
    private Uri portraitUri;
    private String introduction;
    private Conversation.ConversationType publicServiceType;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(Uri portraitUri) {
        this.portraitUri = portraitUri;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public Conversation.ConversationType getPublicServiceType() {
        return publicServiceType;
    }

    public void setPublicServiceType(Conversation.ConversationType publicServiceType) {
        this.publicServiceType = publicServiceType;
    }
}
