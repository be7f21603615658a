/*
 * Immutable team header fields, held during loading until members and bans attach.
 */
package com.ralvetix.servernotify;

import java.util.UUID;

record TeamHead(UUID id, String name, UUID creator, UUID owner, long createdAt, String color) { }
