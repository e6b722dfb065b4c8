// Stand-in for building and running the mod here: a plain replacement of authlib, not its code.
package com.mojang.authlib.properties;

/** One named profile property. */
public record Property(String name, String value) {
}
