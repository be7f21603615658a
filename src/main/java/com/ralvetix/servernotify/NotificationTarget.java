/*
 * Addresses one notification target by UUID, or by canonical name when the UUID is unknown.
 */
package com.ralvetix.servernotify;

import java.util.UUID;

public record NotificationTarget(UUID uuid, String name, boolean future) {
    public String key() { return uuid == null ? "name:" + TextUtil.canonicalName(name) : "uuid:" + uuid; }
}
