package me.targa.iptvbr.utils;

import java.net.URI;

/**
 * Resolves a link against the URL of the list it came from: an absolute link stays as it is, a
 * relative one takes the list's scheme, host and folder.
 */
public class LinkResolver {

    public static String resolve(String path, String base) {
        try {
            return URI.create(base).resolve(path.replace(" ", "%20")).toString();
        } catch (IllegalArgumentException e) {
            return path;
        }
    }
}
