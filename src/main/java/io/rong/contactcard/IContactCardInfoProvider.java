package io.rong.contactcard;

import io.rong.imlib.model.UserInfo;

import java.util.List;

/**
 * Gives the user info a contact card shows: the card of one picked user, or of every user that can
 * be picked. Answers go to the callback, with null when nothing was found.
 */
public interface IContactCardInfoProvider {

    /**
     * The card info of one user. name and portraitUrl are what the picker knew of them; sex (here
     * named requestCode by callers) picks the generated default portrait.
     */
    void getContactAppointedInfoProvider(String userId, String name, int requestCode, String portraitUrl,
                                         IContactCardInfoCallback contactInfoCallback);

    /**
     * The card info of every user that can be picked.
     */
    void getContactAllInfoProvider(IContactCardInfoCallback contactInfoCallback);

    interface IContactCardInfoCallback {
        void getContactCardInfoCallback(List<? extends UserInfo> list);
    }
}
