// Stand-in for androidx emoji2's flatbuffer metadata list: the fields the bundled reader fills.
package metadata;

public final class MetadataTable {
    public Object buffer;
    public int start;
    public int end;
    public int count;
}
