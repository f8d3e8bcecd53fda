/*
 * Classifies a raw URL by its host into a Provider and pairs it with a display label and an
 * optional caveat. detect gets the host from hostOf and tests it against each provider's host list
 * in turn with matchesAny; the first branch that matches wins, and anything else is GENERIC.
 * info(url) passes the result of detect to info(provider). looksLikeUrl and extractUrl work on
 * their own: they pick an http(s) token out of free text, which a caller can then classify.
 */
package com.renravo.easyviddownloader.data.provider

import com.renravo.easyviddownloader.data.db.Provider
import java.net.URI

/**
 * Maps a URL to a provider and its UI labels.
 */
object Providers {

    /** Detect a provider from a raw URL. Never throws. */
    fun detect(url: String): Provider {
        // Input that cannot be parsed, or that has no host, gives GENERIC, so detect never throws.
        val host = hostOf(url) ?: return Provider.GENERIC

        return when {
            host.matchesAny("youtube.com", "m.youtube.com", "youtu.be", "music.youtube.com") ->
                Provider.YOUTUBE
            host.matchesAny("x.com", "twitter.com", "mobile.twitter.com", "t.co") ->
                Provider.X
            host.matchesAny("instagram.com", "instagr.am", "ddinstagram.com") ->
                Provider.INSTAGRAM
            host.matchesAny("t.me", "telegram.me") ->
                Provider.TELEGRAM
            host.matchesAny("tiktok.com", "vt.tiktok.com", "vm.tiktok.com") ->
                Provider.TIKTOK
            host.matchesAny("reddit.com", "v.redd.it", "redd.it") ->
                Provider.REDDIT
            host.matchesAny("facebook.com", "fb.watch", "fb.com") ->
                Provider.FACEBOOK
            else -> Provider.GENERIC
        }
    }

    /**
     * The when covers every Provider with no else branch, so a new Provider value will not compile
     * until it gets a label here.
     */
    fun info(provider: Provider): ProviderInfo = when (provider) {
        Provider.YOUTUBE -> ProviderInfo(
            provider, "YouTube",
            caveat = "YouTube is the hardest source. Bot checks and signature changes break it often.",
        )
        Provider.X -> ProviderInfo(provider, "X")
        Provider.INSTAGRAM -> ProviderInfo(
            provider, "Instagram",
            caveat = "Public posts usually work. Stories and private accounts need a login.",
        )
        Provider.TELEGRAM -> ProviderInfo(
            provider, "Telegram",
            caveat = "Only public channel posts can be reached. Private chats and saved messages cannot.",
        )
        Provider.TIKTOK -> ProviderInfo(provider, "TikTok", caveat = "TikTok breaks upstream regularly.")
        Provider.REDDIT -> ProviderInfo(provider, "Reddit")
        Provider.FACEBOOK -> ProviderInfo(provider, "Facebook")
        Provider.GENERIC -> ProviderInfo(
            provider, "Other site",
            caveat = "Not a site we recognise. yt-dlp will still try.",
        )
    }

    fun info(url: String): ProviderInfo = info(detect(url))

    /** True when the trimmed text is an http(s) URL without inner whitespace. */
    fun looksLikeUrl(text: String): Boolean {
        val t = text.trim()
        if (t.isEmpty() || t.any { it.isWhitespace() }) return false
        return t.startsWith("http://", ignoreCase = true) ||
            t.startsWith("https://", ignoreCase = true)
    }

    /** Pull the first URL out of text that may carry extra words. */
    fun extractUrl(text: String): String? =
        text.split(Regex("\\s+"))
            .map { it.trim() }
            .firstOrNull { looksLikeUrl(it) }

    // --- internals ---------------------------------------------------------

    private fun hostOf(url: String): String? = runCatching {
        val withScheme = if (url.contains("://")) url else "https://$url"
        URI(withScheme).host?.lowercase()?.removePrefix("www.")
    }.getOrNull()

    /**
     * The dot before the suffix stops "notx.com" from matching "x.com", while "api.x.com" still
     * matches.
     */
    private fun String.matchesAny(vararg hosts: String): Boolean =
        hosts.any { this == it || this.endsWith(".$it") }
}
