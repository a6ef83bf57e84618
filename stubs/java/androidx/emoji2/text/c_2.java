// Stand-in for androidx emoji2's API 28+ signature reader.
package androidx.emoji2.text;

public final class c_2 extends signing.SignatureReader {
    public c_2(int flags) {
        super(flags);
    }
}
