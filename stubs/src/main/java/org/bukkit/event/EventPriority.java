/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.event;

/** Handlers run in this order, LOWEST first. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
