// Stand-in for androidx emoji2's MetadataRepo: only the constructor the bundled loader calls.
package androidx.emoji2.text;

import android.graphics.Typeface;

import metadata.MetadataTable;

public final class MetadataRepo {
    public MetadataRepo(Typeface typeface, MetadataTable table) {
    }
}
