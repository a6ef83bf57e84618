/*
 * Supplies Function1 callbacks chosen by kind. Kind 0 is the predicate
 * HttpResponseWriter.writeHeaders uses to strip framing headers, and the other kinds format a byte
 * as hex, as GatewayHandler does when building its token.
 */
package app.gateway;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.Pair;

public final class HeaderFilterFunction implements Function1 {

    // Selects which operation invoke performs
    public final int kind;

    public HeaderFilterFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:

                Pair pair = (Pair) obj;
                String name = (String) pair.getFirst();
                // Matching ignores case, so a caller's "content-length" is removed too.
                return StringsKt.equals(name, "Content-Length", true) || StringsKt.equals(name, "Transfer-Encoding", true) || StringsKt.equals(name, "Connection", true);
            case 1:

                // Two-digit lowercase hex of a single byte
                Object[] args = new Object[1];
                args[0] = (Byte) obj;
                // A negative byte such as -1 prints as "ff", because %x formats a Byte as its
                // unsigned value.
                String format = String.format("%02x", Arrays.copyOf(args, 1));
                return format;
            default:

                Object[] args2 = new Object[1];
                args2[0] = (Byte) obj;
                String format2 = String.format("%02x", Arrays.copyOf(args2, 1));
                return format2;
        }
    }
}
