/*
 * Kinds of notification recipient: named targets, joined players, everyone or new players.
 */
package com.ralvetix.servernotify;

public enum NotificationAudience { DIRECT, JOINED, EVERYONE, NEWCOMERS }
