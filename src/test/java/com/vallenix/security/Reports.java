/*
 * Collects the messages Robolectric's ShadowLog captured under StatReporter's tag whose text
 * starts with name=<name> and a space. The space keeps a name from matching longer names that
 * begin with it, so named("scan") skips a message starting "name=scan_done ".
 */
package com.vallenix.security;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.StatReporter;

/** The stat events reported so far, as StatReporter logs them. */
public final class Reports {
    private Reports() {
    }

    public static List<String> named(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatReporter.TAG)) {
            if (item.msg.startsWith("name=" + name + " ")) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
