// Stand-in for androidx emoji2's MetadataRepo: only the constructor the bundled loader calls.
package T;

import android.graphics.Typeface;

import metadata.MetadataTable;

public final class n_2 {
    public n_2(Typeface typeface, MetadataTable table) {
    }
}
