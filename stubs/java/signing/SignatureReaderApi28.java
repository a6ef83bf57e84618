// Stand-in for androidx emoji2's API 28+ signature reader.
package signing;

public final class SignatureReaderApi28 extends SignatureReader {
    public SignatureReaderApi28(int flags) {
        super(flags);
    }
}
