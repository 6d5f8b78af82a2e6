/*
 * Gives the workbench login channel by delegating to CUserHelper's default authorized channel
 * lookup for the current user.
 */
package kd.occ.ocbase.business.b2b;

import kd.occ.ocbase.common.helper.CUserHelper;

public final class B2BUserHelper {
    private B2BUserHelper() {
    }

    /**
     * 工作台用户登录的渠道：用户的默认授权渠道，没有时为 0
     */
    public static long getLoginChannelId() {
        return CUserHelper.getDefaultAuthorizedChannelId();
    }
}
