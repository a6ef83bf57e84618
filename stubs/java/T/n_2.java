// Stand-in for androidx emoji2's MetadataRepo: a typeface with its metadata table.
package T;

import android.graphics.Typeface;

import metadata.MetadataTable;

public final class n_2 {
    public final Typeface typeface;
    public final MetadataTable table;

    public n_2(Typeface typeface, MetadataTable table) {
        this.typeface = typeface;
        this.table = table;
    }
}
