// Stand-in for androidx emoji2's font request config: holds its loader.
package androidx.emoji2.text;

public final class r_2 {
    public final q_2 loader;

    public r_2(q_2 loader) {
        this.loader = loader;
    }
}
