package cn.rongcloud.common.net.client;

/**
 * Reply of IUserService.getUserBaseInfo. No caller reads its fields.
 */
public class User {
}
