// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig: only the constructor the bundled code calls.
package androidx.emoji2.text;

public final class FontRequestEmojiCompatConfig {
    public FontRequestEmojiCompatConfig(FontRequestMetadataLoader loader) {
    }
}
