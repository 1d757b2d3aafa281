/*
 * Builds service URLs by taking the matching template from the app config and putting URL-encoded
 * values in place of its brace placeholders. The config must already be loaded when any of these
 * is called.
 */
package com.telvenia.radioxdevel.utils;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Fills the config's service URL templates with URL-encoded values */
public class UrlBuilder {
    public static String songInfoUrl(String artist, String title) {
        return fill(config().getSongInfoUrl(), "{artist}", artist, "{title}", title);
    }

    public static String shareUrl(String id, String title, String artist, String coverUrl) {
        return fill(config().getShareUrl(), "{id}", id, "{title}", title, "{artist}", artist, "{cover}", coverUrl);
    }

    public static String shortUrl(String encoded) {
        return fill(config().getShortenerUrl(), "{url}", encoded);
    }

    private static AppConfig config() {
        return RadioTelveniaApplication.getAppConfig();
    }

    /** Replaces each placeholder (even arguments) by its encoded value (the argument after it) */
    private static String fill(String template, String... pairs) {
        try {
            // The arguments must come in placeholder and value pairs. An odd count makes pairs[i +
            // 1] go out of range and throws.
            for (int i = 0; i < pairs.length; i += 2) {
                // String.replace swaps every occurrence. A null value becomes empty, and
                // URLEncoder uses form encoding, so "A B&C" becomes "A+B%26C". A template without
                // the placeholder is returned unchanged.
                template = template.replace(pairs[i], URLEncoder.encode(pairs[i + 1] != null ? pairs[i + 1] : "", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this exception is not expected.
            throw new IllegalStateException(e);
        }
        return template;
    }
}
