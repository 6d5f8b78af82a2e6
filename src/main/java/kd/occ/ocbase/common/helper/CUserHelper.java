/*
 * Looks up the current user's enabled channel authorizations and turns them into either the
 * default channel id or an id filter for channel pickers. Both queries share the user-and-enabled
 * condition built by getUserFilter, so disabled authorization rows never count.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.Enable;

/**
 * 当前用户的渠道授权（ocdbd_channelauthorize：用户、渠道、是否默认、启用）
 */
public final class CUserHelper {
    private static final String ENTITY_CHANNELAUTHORIZE = "ocdbd_channelauthorize";

    private CUserHelper() {
    }

    /**
     * 当前用户的默认授权渠道，没有时返回 0
     */
    public static long getDefaultAuthorizedChannelId() {
        // Narrows the shared user condition to the row marked default; queryOne yields at most one
        // row.
        QFilter filter = getUserFilter().and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_CHANNELAUTHORIZE, "channel", filter.toArray());
        return row == null ? 0L : row.getLong("channel");
    }

    /**
     * 渠道 F7 过滤：id 属于当前用户已授权的渠道，没有授权时只匹配 id 0
     */
    public static QFilter getAuthorizedChannelFilter() {
        List<Long> channelIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_CHANNELAUTHORIZE, "channel", getUserFilter().toArray())) {
            long channelId = row.getLong("channel");
            // Drops zero ids and repeats so each authorized channel appears once in the in-list.
            if (channelId != 0L && !channelIds.contains(channelId)) {
                channelIds.add(channelId);
            }
        }
        // Keeps the in-list from being empty when the user has no authorizations.
        if (channelIds.isEmpty()) {
            channelIds.add(0L);
        }
        return new QFilter("id", "in", channelIds);
    }

    private static QFilter getUserFilter() {
        return new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
                .and(new QFilter("enable", "=", Enable.ENABLE.toString()));
    }
}
