/*
 * Stand-in for the IAB Open Measurement SDK (partner build "vrtcal"), which no registry serves.
 * Only the members the SDK calls; it keeps the session state and logs events, it measures nothing.
 */
package com.iab.omid.library.vrtcal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern HEAD_OR_HTML = Pattern.compile("<head[^>]*>|<html[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Puts the script in a script tag at the top of the head (or html) element, else before the markup. */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || html == null) {
            throw new IllegalArgumentException("Script content and HTML cannot be null");
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        Matcher matcher = HEAD_OR_HTML.matcher(html);
        if (matcher.find()) {
            return html.substring(0, matcher.end()) + tag + html.substring(matcher.end());
        }
        return tag + html;
    }
}
