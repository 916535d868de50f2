/*
 * Receives either a list of string results or a text message.
 */
package me.targa.iptvbr.utils;

import java.util.List;

public interface ResultListener {

    void onResults(List<String> results);

    void onMessage(String message);
}
