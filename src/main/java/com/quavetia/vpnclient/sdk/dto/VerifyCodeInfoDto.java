package com.quavetia.vpnclient.sdk.dto;

/**
 * Answer of oauthext/get_verification_code_info. No caller reads its fields yet, so none are
 * modelled: the call only tells whether the request id is known.
 */
public class VerifyCodeInfoDto {
}
