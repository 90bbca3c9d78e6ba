/*
 * Stands in for the IM client SDK (not served): the public-service profile as the public-service part of the
 * SDK names it; the same account data as io.rong.imlib.model.PublicServiceProfile.
 */
package io.rong.imlib.publicservice.model;

public class PublicServiceProfile extends io.rong.imlib.model.PublicServiceProfile {
}
