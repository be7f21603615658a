/* Stand-in for the Paper API (no registry here serves it): only the members this plugin calls. */
package org.bukkit.event;

public interface Listener { }
