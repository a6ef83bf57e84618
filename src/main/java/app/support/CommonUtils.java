package app.support;

import compat.ActionModeCallbackWrapper;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;

import kotlin.Result;
import kotlin.Pair;

import app.routing.ArtifactInfo;
import app.routing.DomainEntry;
import app.routing.Notice;
import app.routing.ProbeResult;
import app.routing.RouteFlavor;
import app.routing.RouteSettings;

import app.gateway.ChunkedInputStream;
import app.gateway.FixedLengthInputStream;
import app.gateway.Headers;
import app.gateway.HttpRequest;

import okio.Buffer;
import okio.ByteString;
import okio.Okio;
import okio.Sink;
import okio.Source;

import metadata.MetadataTable;

import app.bundle.BundleSource;

import signing.SignatureReader;
import signing.SignatureReaderApi28;

import androidx.core.provider.FontRequest;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import suppression.SuppressedExceptions;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import androidx.browser.customtabs.CustomTabsIntent;

import androidx.core.text.PrecomputedTextCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.talsanor.app.App;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.text.InputFilter;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.widget.EdgeEffect;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonUtils {
    public static String urlDecode(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // The input instance is returned unchanged when it has no '%' or '+'. A '+' is not turned
        // into a space below.
        if (StringsKt.indexOf(s, '%', 0, false) < 0 && StringsKt.indexOf(s, '+', 0, false) < 0) {
            return s;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(s.length());
        int index = 0;
        while (index < s.length()) {
            char charAt = s.charAt(index);
            // An escape needs two characters after '%'. A trailing "%4" is kept literally.
            if (charAt != '%' || index + 2 >= s.length()) {
                byteArrayOutputStream.write((byte) charAt);
                index++;
            } else {
                String substring = s.substring(index + 1, index + 3);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                Integer hexValue = StringsKt.toIntOrNull(substring, 16);
                // An invalid escape such as "%zz" keeps the '%' and continues with the next
                // character.
                if (hexValue != null) {
                    byteArrayOutputStream.write(hexValue.intValue());
                    index += 3;
                } else {
                    byteArrayOutputStream.write((byte) charAt);
                    index++;
                }
            }
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        // Bytes are decoded as UTF-8, so "%C3%A9" becomes one character.
        return new String(byteArray, Charsets.UTF_8);
    }

    public static LinkedHashSet unionSets(Set set, Set elements) {
        Intrinsics.checkNotNullParameter(elements, "elements");
        int size = set.size() + elements.size();
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(size));
        // Elements of set come first in iteration order. Duplicates from elements are dropped.
        linkedHashSet.addAll(set);
        CollectionsKt.addAll(linkedHashSet, elements);
        return linkedHashSet;
    }

    public static long traceTag;
    public static Method isTagEnabledMethod;

    public static MetadataTable readMetadataTable(MappedByteBuffer buffer) throws IOException {
        long metaOffset;
        ByteBuffer duplicate = buffer.duplicate();
        duplicate.order(ByteOrder.BIG_ENDIAN);
        // Skips the four-byte font version at the start of the OpenType header.
        duplicate.position(duplicate.position() + 4);
        // Masked to read the table count as an unsigned 16-bit value.
        int tableCount = duplicate.getShort() & 65535;
        // Caps the table count so a corrupt header can't drive a long scan through the mapped
        // file.
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        // Skips the three 16-bit search fields that follow the table count.
        duplicate.position(duplicate.position() + 6);
        int tableIndex = 0;
        while (true) {
            if (tableIndex < tableCount) {
                // Each table record is 16 bytes: tag, a skipped int, the offset, and another
                // skipped int.
                int tag = duplicate.getInt();
                duplicate.position(duplicate.position() + 4);
                metaOffset = duplicate.getInt() & 4294967295L;
                duplicate.position(duplicate.position() + 4);
                // 'meta' table tag
                if (1835365473 == tag) {
                    break;
                }
                tableIndex++;
            } else {
                metaOffset = -1;
                break;
            }
        }
        if (metaOffset == -1) {
            throw new IOException("Cannot read metadata.");
        }
        // Moves to metaOffset, which is absolute from the start of the buffer. The cast limits it
        // to int range.
        duplicate.position((int) (duplicate.position() + (metaOffset - duplicate.position())));
        // Skips 12 bytes of the meta header so that the next int is the number of data-map
        // entries.
        duplicate.position(duplicate.position() + 12);
        long entryCount = duplicate.getInt() & 4294967295L;
        for (int entry = 0; entry < entryCount; entry++) {
            int entryTag = duplicate.getInt();
            // The entry offset is relative to the meta table, so metaOffset is added to it below.
            long entryOffset = duplicate.getInt() & 4294967295L;
            duplicate.getInt();
            // 'Emji' or 'emji' entry tag
            if (1164798569 == entryTag || 1701669481 == entryTag) {
                duplicate.position((int) (entryOffset + metaOffset));
                MetadataTable metadataTable = new MetadataTable();
                // The emoji payload is little endian, unlike the big-endian font tables.
                duplicate.order(ByteOrder.LITTLE_ENDIAN);
                // The first int is an offset from its own position to the table start.
                int start = duplicate.getInt(duplicate.position()) + duplicate.position();
                metadataTable.buffer = duplicate;
                metadataTable.start = start;
                // The int stored at start is subtracted from start to find end. The count is the
                // short read at end.
                metadataTable.end = start - duplicate.getInt(start);
                metadataTable.count = ((ByteBuffer) metadataTable.buffer).getShort(metadataTable.end);
                return metadataTable;
            }
        }
        // Reached when the meta table holds no 'Emji' or 'emji' entry.
        throw new IOException("Cannot read metadata.");
    }

    public static String readAsciiLine(BufferedInputStream bufferedInputStream) throws IOException {
        int read;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
        int count = 0;
        while (true) {
            read = bufferedInputStream.read();
            if (read >= 0) {
                // LF (10) ends the line. CR (13) is dropped wherever it appears.
                if (read != 10) {
                    if (read != 13) {
                        byteArrayOutputStream.write(read);
                    }
                    // The count includes dropped CRs, so the 8193rd byte of a line throws.
                    count++;
                    if (count > 8192) {
                        throw new IOException("line too long");
                    }
                } else {
                    // ISO-8859-1 maps each byte to one char, so every byte value is kept.
                    return byteArrayOutputStream.toString("ISO-8859-1");
                }
            } else if (byteArrayOutputStream.size() == 0) {
                return null;
            } else {
                return byteArrayOutputStream.toString("ISO-8859-1");
            }
        }
    }

    public static String readAssetText(BundleSource source, String path) throws IOException {
        InputStream inputStream = source.open(path);
        if (inputStream != null) {
            String text;
            try {
                // Starts from the stream's available() estimate, but never below 8192 bytes.
                int max = Math.max(8192, inputStream.available());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(max);
                ByteStreamsKt.copyTo(inputStream, byteArrayOutputStream, 8192);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
                text = new String(byteArray, Charsets.UTF_8);
            } catch (Throwable th) {
                // On failure the stream is closed with the original exception, which is then
                // rethrown. On success it is closed below.
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(inputStream, th);
                }
            }
            inputStream.close();
            return text;
        }
        // Null when the source has no stream for the path.
        return null;
    }

    public static void applyTopFontPadding(TextView textView, int height) {
        int top;
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        if (textView.getIncludeFontPadding()) {
            top = fontMetricsInt.top;
        } else {
            top = fontMetricsInt.ascent;
        }
        // top is negative above the baseline. For example, with height 20 and top -15, the top
        // padding becomes 5. If height is not greater than |top|, the padding is left unchanged.
        if (height > Math.abs(top)) {
            textView.setPadding(textView.getPaddingLeft(), height + top, textView.getPaddingRight(), textView.getPaddingBottom());
        }
    }

    public static void applyBottomFontPadding(TextView textView, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        int bottom = textView.getIncludeFontPadding() ? fontMetricsInt.bottom : fontMetricsInt.descent;
        // For example, with height 10 and bottom 4, the bottom padding becomes 6.
        if (height > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - bottom);
        }
    }

    public static void applyLineHeight(TextView textView, int lineHeight) {
        if (lineHeight >= 0) {
            int fontMetricsInt = textView.getPaint().getFontMetricsInt(null);
            // The difference goes into extra spacing. For example, lineHeight 24 over a font
            // height of 19 adds 5, and a smaller lineHeight gives a negative extra.
            if (lineHeight != fontMetricsInt) {
                textView.setLineSpacing(lineHeight - fontMetricsInt, 1.0f);
                return;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    public static Set setOf(Object... elements) {
        // Empty input returns the shared EmptySet, and one element returns an immutable singleton,
        // so callers must not add to the result.
        if (elements.length <= 0) {
            return EmptySet.INSTANCE;
        }
        if (elements.length == 1) {
            Set singleton = Collections.singleton(elements[0]);
            Intrinsics.checkNotNullExpressionValue(singleton, "singleton(...)");
            return singleton;
        }
        // Duplicates collapse, and the first occurrence keeps its place in iteration order.
        LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
        for (Object obj : elements) {
            linkedHashSet.add(obj);
        }
        return linkedHashSet;
    }

    public static final Sink createSocketSink(Socket socket) throws IOException {
        return Okio.sink(socket);
    }

    public static final Source createSocketSource(Socket socket) throws IOException {
        return Okio.source(socket);
    }

    public static List optStringList(JSONArray array) {
        if (array == null) {
            return EmptyList.INSTANCE;
        }
        IntRange range = RangesKt.until(0, array.length());
        ArrayList arrayList = new ArrayList();
        Iterator it = range.iterator();
        while (((IntIterator) it).hasNext()) {
            String optString = array.optString(((IntIterator) it).nextInt());
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            // Entries are trimmed, and blank ones are dropped, so the result may be shorter than
            // the array.
            String trimmed = StringsKt.trim(optString).toString();
            if (trimmed.length() <= 0) {
                trimmed = null;
            }
            if (trimmed != null) {
                arrayList.add(trimmed);
            }
        }
        return arrayList;
    }

    public static final String toHex8(int value) {
        // Zero is handled here because stripping leading zeros would otherwise leave an empty
        // string.
        if (value == 0) {
            return "0";
        }
        char[] digits = "0123456789abcdef".toCharArray();
        char[] chars = {digits[(value >> 28) & 15], digits[(value >> 24) & 15], digits[(value >> 20) & 15], digits[(value >> 16) & 15], digits[(value >> 12) & 15], digits[(value >> 8) & 15], digits[(value >> 4) & 15], digits[value & 15]};
        // Skip leading zeros
        int start = 0;
        while (start < 8 && chars[start] == '0') {
            start++;
        }
        if (start < 0) {
            throw new IndexOutOfBoundsException("startIndex: " + start + ", endIndex: 8, size: 8");
        }
        if (start <= 8) {
            return new String(chars, start, 8 - start);
        }
        throw new IllegalArgumentException("startIndex: " + start + " > endIndex: 8");
    }

    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        // Unwrapping applies from API 26 on, so a wrapper created on 26 or 27 is always removed.
        return (Build.VERSION.SDK_INT >= 26 && (callback instanceof ActionModeCallbackWrapper)) ? ((ActionModeCallbackWrapper) callback).wrapped : callback;
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Wraps only on API 26 and 27. A null or already wrapped callback comes back as given, so
        // repeated calls never nest wrappers.
        if (sdkInt < 26 || sdkInt > 27 || (callback instanceof ActionModeCallbackWrapper) || callback == null) {
            return callback;
        }
        return new ActionModeCallbackWrapper(callback, textView);
    }

    /**
     * offset + length must lie within array. Otherwise an index exception escapes.
     */
    public static final boolean rangeEquals(Object[] array, int offset, int length, List list) {
        if (length != list.size()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (!Intrinsics.areEqual(array[offset + i], list.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static final String joinElements(Object[] array, int offset, int length, Collection collection) {
        StringBuilder sb = new StringBuilder((length * 3) + 2);
        sb.append("[");
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object obj = array[offset + i];
            // A collection that contains itself prints as a placeholder, so toString does not
            // recurse.
            if (obj == collection) {
                sb.append("(this Collection)");
            } else {
                sb.append(obj);
            }
        }
        sb.append("]");
        String result = sb.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    public static void addSuppressedException(Throwable throwable, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(throwable, "<this>");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Throwable.addSuppressed rejects self-suppression, so the same instance is skipped.
            if (throwable != exception) {
                Integer sdkVersion = Integer.valueOf(Build.VERSION.SDK_INT);
                // Below API 19 there is no Throwable.addSuppressed, so the cached reflective
                // method is used. The call is skipped if that method is null. An unknown SDK level
                // takes the direct call.
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    Method method = SuppressedExceptions.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(throwable, exception);
                    }
                    return;
                }
                throwable.addSuppressed(exception);
            }
        } catch (Throwable thrown) {
            // Rethrows whatever the call threw, including checked reflection exceptions, without
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * No bounds checks are made. Both regions must already fit their arrays.
     */
    public static final boolean regionMatches(int aOffset, int bOffset, int byteCount, byte[] a, byte[] b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    public static ArtifactInfo parseUpdateInfo(JSONObject object, boolean longVersionKey) {
        if (object == null) {
            return null;
        }
        List urls = optStringList(object.optJSONArray("urls"));
        // An entry with no usable URLs is treated as absent.
        if (urls.isEmpty()) {
            return null;
        }
        String version = object.optString(longVersionKey ? "version" : "ver", "");
        Intrinsics.checkNotNull(version);
        int versionCode = object.optInt("versionCode", 0);
        String sha256 = object.optString("sha256", "");
        Intrinsics.checkNotNullExpressionValue(sha256, "optString(...)");
        // The digest is lowercased so comparisons against lowercase hex don't depend on case.
        String lowerCase = sha256.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return new ArtifactInfo(version, versionCode, lowerCase, urls, object.optBoolean("force", false), object.optString("notes", ""), object.optInt("minVersionCode", 0));
    }

    // Encodes the sorted byte strings as a trie of scan and select nodes
    public static void writeTrie(long nodeOffset, Buffer node, int byteStringOffset, ArrayList byteStrings, int fromIndex, int toIndex, ArrayList indexes) throws IOException {
        int prefixIndex;
        // The range must be non-empty, and every string in it must be at least byteStringOffset
        // long. Otherwise the byte reads below would go past the end of a string.
        if (fromIndex >= toIndex) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (int i = fromIndex; i < toIndex; i++) {
            if (((ByteString) byteStrings.get(i)).size() < byteStringOffset) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        ByteString from = (ByteString) byteStrings.get(fromIndex);
        ByteString to = (ByteString) byteStrings.get(toIndex - 1);
        // A string that ends exactly at this offset becomes the node's prefix match. Sorted order
        // puts it first in the range, and it is consumed before the remaining strings are split.
        if (byteStringOffset == from.size()) {
            prefixIndex = ((Number) indexes.get(fromIndex)).intValue();
            fromIndex++;
            from = (ByteString) byteStrings.get(fromIndex);
        } else {
            prefixIndex = -1;
        }
        // Because the list is sorted, if the first and last strings share this byte then every
        // string between them does too, so a single scan node can cover the run.
        if (from.getByte(byteStringOffset) == to.getByte(byteStringOffset)) {
            int min = Math.min(from.size(), to.size());
            int scanByteCount = 0;
            for (int i = byteStringOffset; i < min && from.getByte(i) == to.getByte(i); i++) {
                scanByteCount++;
            }
            // Offsets count one entry per four bytes of node.size. For example, an empty node at
            // nodeOffset 0 with three scan bytes puts its child at 0 + 0 + 2 + 3 + 1 = 6: two
            // header entries, the scan bytes, then one child pointer.
            long childNodesOffset = node.size() / 4 + nodeOffset + 2 + scanByteCount + 1L;
            // A scan node stores its byte count negated, so a reader can tell it from a select
            // node, whose choice count is positive.
            node.writeInt(-scanByteCount);
            node.writeInt(prefixIndex);
            int scanEnd = byteStringOffset + scanByteCount;
            while (byteStringOffset < scanEnd) {
                node.writeInt(from.getByte(byteStringOffset) & 255);
                byteStringOffset++;
            }
            // With only one string left, the scan must reach exactly its end, and its index
            // becomes the terminal entry.
            if (fromIndex + 1 == toIndex) {
                if (scanEnd != ((ByteString) byteStrings.get(fromIndex)).size()) {
                    throw new IllegalStateException("Check failed.");
                }
                node.writeInt(((Number) indexes.get(fromIndex)).intValue());
                return;
            }
            Buffer childNodes = new Buffer();
            // A child pointer is written negated, so a reader can tell it from a result index
            // taken from indexes.
            node.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * (-1));
            writeTrie(childNodesOffset, childNodes, scanEnd, byteStrings, fromIndex, toIndex, indexes);
            node.writeAll(childNodes);
            return;
        }
        // Counts the distinct bytes at this offset. For example, "ab", "ac" and "b" at offset 0
        // give 2 choices.
        int selectChoiceCount = 1;
        for (int i = fromIndex + 1; i < toIndex; i++) {
            if (((ByteString) byteStrings.get(i - 1)).getByte(byteStringOffset) != ((ByteString) byteStrings.get(i)).getByte(byteStringOffset)) {
                selectChoiceCount++;
            }
        }
        // Header of two entries plus one byte and one pointer per choice. Three choices at
        // nodeOffset 0 on an empty node place the children at 2 + 6 = 8.
        long childNodesOffset = node.size() / 4 + nodeOffset + 2 + selectChoiceCount * 2;
        node.writeInt(selectChoiceCount);
        node.writeInt(prefixIndex);
        for (int i = fromIndex; i < toIndex; i++) {
            byte rangeByte = ((ByteString) byteStrings.get(i)).getByte(byteStringOffset);
            if (i == fromIndex || rangeByte != ((ByteString) byteStrings.get(i - 1)).getByte(byteStringOffset)) {
                node.writeInt(rangeByte & 255);
            }
        }
        Buffer childNodes = new Buffer();
        while (fromIndex < toIndex) {
            byte rangeByte = ((ByteString) byteStrings.get(fromIndex)).getByte(byteStringOffset);
            int rangeEnd = toIndex;
            for (int i = fromIndex + 1; i < toIndex; i++) {
                if (rangeByte != ((ByteString) byteStrings.get(i)).getByte(byteStringOffset)) {
                    rangeEnd = i;
                    break;
                }
            }
            // A lone string that ends right after this byte gets its index written inline instead
            // of a child node.
            if (fromIndex + 1 == rangeEnd && byteStringOffset + 1 == ((ByteString) byteStrings.get(fromIndex)).size()) {
                node.writeInt(((Number) indexes.get(fromIndex)).intValue());
            } else {
                node.writeInt((int) (childNodes.size() / 4 + childNodesOffset) * (-1));
                writeTrie(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, fromIndex, rangeEnd, indexes);
            }
            fromIndex = rangeEnd;
        }
        node.writeAll(childNodes);
    }

    public static final void checkOffsetCount(long size, long offset, long byteCount) {
        // OR-ing the two values tests both for negativity at once. Comparing size - offset avoids
        // overflowing offset + byteCount. For example, size 10, offset 4 and byteCount 7 throw
        // because 6 < 7.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static void checkIndexRange(int fromIndex, int toIndex, int size) {
        // Out-of-bounds is checked before an inverted range, so fromIndex 5 and toIndex 3 with
        // size 2 report out of bounds.
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        } else if (fromIndex <= toIndex) {
        } else {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static ProbeResult classifyIOException(IOException iOException, boolean ambiguous) {
        Throwable th = iOException;
        // With ambiguous set, the exception is not inspected at all.
        if (ambiguous) {
            return ProbeResult.AMBIGUOUS;
        }
        while (th != null) {
            if (th instanceof UnknownHostException) {
                return ProbeResult.DNS;
            }
            // SSLPeerUnverifiedException and SSLHandshakeException are SSLException subclasses, so
            // both checks give TLS. They stay ahead of the generic socket checks.
            if (th instanceof SSLPeerUnverifiedException ? true : th instanceof SSLHandshakeException) {
                return ProbeResult.TLS;
            }
            if (th instanceof SSLException) {
                return ProbeResult.TLS;
            }
            // ConnectException and NoRouteToHostException extend SocketException, so they must be
            // tested before the SocketException break below.
            if (th instanceof ConnectException ? true : th instanceof NoRouteToHostException) {
                return ProbeResult.CONNECT;
            }
            // SocketTimeoutException extends InterruptedIOException, so this and the check below
            // both give CONNECT.
            if (th instanceof SocketTimeoutException) {
                return ProbeResult.CONNECT;
            }
            // A socket error or an early EOF stops the walk through the cause chain and falls
            // through to RESET_PRE_HEADERS.
            if (th instanceof SocketException ? true : th instanceof EOFException) {
                break;
            }
            if (th instanceof InterruptedIOException) {
                return ProbeResult.CONNECT;
            }
            // Walks the cause chain until it ends. An exception matching none of the types also
            // ends in RESET_PRE_HEADERS.
            th = th.getCause();
        }
        return ProbeResult.RESET_PRE_HEADERS;
    }

    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static FontRequestEmojiCompatConfig createEmojiFontConfig(Context context) {
        ProviderInfo providerInfo = null;
        FontRequest fontRequest;
        // The signature reader differs from API 28 on.
        SignatureReader signatureReader = Build.VERSION.SDK_INT >= 28 ? new SignatureReaderApi28(14) : new SignatureReader(14);
        PackageManager packageManager = context.getPackageManager();
        java.util.Objects.requireNonNull(packageManager, "Package manager required to locate emoji font provider");
        Iterator<ResolveInfo> it = packageManager.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).iterator();
        // Use the first provider that belongs to a system app
        while (it.hasNext()) {
            ProviderInfo candidate = it.next().providerInfo;
            if (candidate == null) {
                continue;
            }
            ApplicationInfo applicationInfo = candidate.applicationInfo;
            // Providers whose application info is missing or lacks this flag are skipped. The
            // first matching one wins.
            if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                providerInfo = candidate;
                break;
            }
        }
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String packageName = providerInfo.packageName;
                Signature[] signatures = signatureReader.getSignatures(packageManager, packageName);
                ArrayList arrayList = new ArrayList();
                for (Signature signature : signatures) {
                    arrayList.add(signature.toByteArray());
                }
                // All signatures of the package go into one inner list, passed as a single
                // certificate set.
                fontRequest = new FontRequest(authority, packageName, "emojicompat-emoji-font", Collections.singletonList(arrayList));
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
                fontRequest = null;
            }
        } else {
            fontRequest = null;
        }
        // Null when no system provider exists or its package can't be found.
        return fontRequest != null ? new FontRequestEmojiCompatConfig(new FontRequestMetadataLoader(context, fontRequest)) : null;
    }

    public static ArrayList splitCsv(String s) {
        Iterable parts = StringsKt.split(s, new char[]{','}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            // For example, "a, ,b," yields [a, b]: parts are trimmed and empty ones are removed.
            arrayList.add(StringsKt.trim((String) it.next()).toString());
        }
        ArrayList nonEmpty = new ArrayList();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (((String) next).length() > 0) {
                nonEmpty.add(next);
            }
        }
        return nonEmpty;
    }

    public static float getEdgeEffectDistance(EdgeEffect edgeEffect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.getDistance();
        }
        // Before API 31 no stretch distance is tracked, so 0 is reported.
        return 0.0f;
    }

    public static Set getEmojiConsistencySet() {
        try {
            Object invoke = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", new Class[0]).invoke(null, new Object[0]);
            if (invoke == null) {
                return Collections.emptySet();
            }
            Set set = (Set) invoke;
            for (Object obj : set) {
                // A single element that is not an int[] makes the whole set count as empty.
                if (!(obj instanceof int[])) {
                    return Collections.emptySet();
                }
            }
            return set;
        } catch (Throwable th) {
            return Collections.emptySet();
        }
    }

    public static App getApp() {
        App app = App.instance;
        if (app != null) {
            return app;
        }
        // Throws when App.instance was never set. The throw below is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("instance");
        throw null;
    }

    public static PrecomputedTextCompat.Params createTextLayoutParams(TextView textView) {
        if (Build.VERSION.SDK_INT >= 28) {
            return new PrecomputedTextCompat.Params(textView.getTextMetricsParams());
        }
        // A copy of the paint, so the view's own paint is not shared.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields are always laid out left to right.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDirectionHeuristic = TextDirectionHeuristics.LTR;
        } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() & 15) == 3) {
            // Phone input follows the direction of the locale's digits
            byte directionality = Character.getDirectionality(android.icu.text.DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            textDirectionHeuristic = (directionality == 1 || directionality == 2) ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
        } else {
            boolean rtl = textView.getLayoutDirection() == 1;
            switch (textView.getTextDirection()) {
                case 2:
                    textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDirectionHeuristic = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDirectionHeuristic = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDirectionHeuristic = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    break;
                case 7:
                    textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    // With no explicit direction, the view's RTL layout direction picks the RTL
                    // first-strong default.
                    if (rtl) {
                        textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    }
                    break;
            }
        }
        return new PrecomputedTextCompat.Params.Builder(textPaint).setTextDirection(textDirectionHeuristic)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    public static boolean isTraceEnabled() {
        boolean enabled = false;
        try {
            // Trace.isEnabled is tried first. Where it is missing, the error is caught and the
            // reflective isTagEnabled path is used.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError unused) {
        }
        try {
            if (isTagEnabledMethod == null) {
                // The tag and method are cached in static fields. If getMethod fails,
                // isTagEnabledMethod stays null and the lookup is retried on the next call.
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            Object invoke = isTagEnabledMethod.invoke(null, Long.valueOf(traceTag));
            return ((Boolean) invoke).booleanValue();
        } catch (Exception e) {
            // Exceptions thrown inside isTagEnabled are propagated. Lookup and access failures
            // just report tracing as disabled.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            return enabled;
        }
    }

    public static List singletonListOf(Object obj) {
        List singletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    public static float pullEdgeEffect(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.onPullDistance(deltaDistance, displacement);
        }
        edgeEffect.onPull(deltaDistance, displacement);
        // Before API 31 the whole delta is reported as consumed.
        return deltaDistance;
    }

    public static void openUrl(Activity activity, Uri uri) {
        String scheme;
        Intrinsics.checkNotNullParameter(activity, "activity");
        String uriScheme = uri.getScheme();
        if (uriScheme != null) {
            // The scheme is lowercased so "HTTPS" also opens in a custom tab.
            scheme = uriScheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
        } else {
            scheme = null;
        }
        try {
            if (Intrinsics.areEqual(scheme, "http") || Intrinsics.areEqual(scheme, "https")) {
                CustomTabsIntent.Builder tabsBuilder = new CustomTabsIntent.Builder();
                tabsBuilder.setShowTitle(true);
                CustomTabsIntent tabsIntent = tabsBuilder.build();
                Intent intent = (Intent) tabsIntent.intent;
                intent.setData(uri);
                activity.startActivity(intent, tabsIntent.startAnimationBundle);
                return;
            }
            // Non-web schemes, including a missing one, go straight to a plain VIEW intent.
            activity.startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(268435456));
        } catch (Exception e) {
            try {
                // If the first launch fails, a plain VIEW intent is tried. A toast is shown only
                // if that also fails.
                activity.startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(268435456));
            } catch (Exception ignored) {
                Toast.makeText(activity, "没有可打开该链接的应用", 0).show();
            }
        }
    }

    public static HttpRequest parseHttpRequest(BufferedInputStream bufferedInputStream) throws IOException {
        InputStream inputStream = null;
        boolean keepAlive = true;
        int emptyLines = 0;
        String requestLine = readAsciiLine(bufferedInputStream);
        if (requestLine == null) {
            return null;
        }
        while (true) {
            // Up to four blank lines before the request line are skipped. A fifth raises "empty
            // request".
            if (requestLine.length() != 0) {
                List parts = StringsKt.split(requestLine, new char[]{' '}, false, 0);
                // The split is on single spaces, so a request line with doubled spaces has more
                // than three parts and is rejected.
                if (parts.size() != 3) {
                    throw new IOException("bad request line");
                }
                String method = (String) parts.get(0);
                String target = (String) parts.get(1);
                String version = (String) parts.get(2);
                // Only origin-form targets pass: CONNECT, absolute URLs and targets starting with
                // "//" are rejected.
                if (!Intrinsics.areEqual(method, "CONNECT") && StringsKt.startsWith(target, "/", false) && !StringsKt.startsWith(target, "//", false)) {
                    if (!StringsKt.startsWith(version, "HTTP/1.", false)) {
                        throw new IOException("bad version");
                    }
                    int queryStart = StringsKt.indexOf(target, '?', 0, false);
                    String path = queryStart >= 0 ? target.substring(0, queryStart) : target;
                    Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
                    String query = queryStart >= 0 ? target.substring(queryStart + 1) : null;
                    Headers headers = new Headers(0);
                    int headerBytes = 0;
                    while (true) {
                        String headerLine = readAsciiLine(bufferedInputStream);
                        if (headerLine == null) {
                            throw new IOException("eof in headers");
                        }
                        if (headerLine.length() != 0) {
                            // Only characters are counted, not line endings, so the limit covers
                            // up to 32768 characters of header text.
                            headerBytes += headerLine.length();
                            if (headerBytes > 32768) {
                                throw new IOException("headers too large");
                            }
                            int colon = StringsKt.indexOf(headerLine, ':', 0, false);
                            // A line with no colon, or with a colon at position 0, is dropped
                            // without error.
                            if (colon > 0) {
                                String rawName = headerLine.substring(0, colon);
                                Intrinsics.checkNotNullExpressionValue(rawName, "substring(...)");
                                String name = StringsKt.trim(rawName).toString();
                                String rawValue = headerLine.substring(colon + 1);
                                Intrinsics.checkNotNullExpressionValue(rawValue, "substring(...)");
                                String value = StringsKt.trim(rawValue).toString();
                                Intrinsics.checkNotNullParameter(name, "name");
                                Intrinsics.checkNotNullParameter(value, "value");
                                headers.entries.add(new Pair(name, value));
                            }
                        } else {
                            String contentLength = headers.getValue("Content-Length");
                            String trimmedLength;
                            Long parsedLength;
                            long length;
                            // A missing or non-numeric Content-Length becomes -1.
                            if (contentLength != null && (trimmedLength = StringsKt.trim(contentLength).toString()) != null && (parsedLength = StringsKt.toLongOrNull(trimmedLength, 10)) != null) {
                                length = parsedLength;
                            } else {
                                length = -1L;
                            }
                            String transferEncoding = headers.getValue("Transfer-Encoding");
                            boolean chunked = transferEncoding != null ? StringsKt.contains(transferEncoding, "chunked", true) : false;
                            // Chunked encoding takes precedence over Content-Length, and the
                            // length is then passed as -1. With no chunking and a length of 0 or
                            // less, there is no body stream.
                            if (chunked) {
                                inputStream = new ChunkedInputStream(bufferedInputStream);
                            } else if (length > 0) {
                                inputStream = new FixedLengthInputStream(bufferedInputStream, length);
                            }
                            String connection = headers.getValue("Connection");
                            // HTTP/1.1 keeps the connection unless it sees "Connection: close".
                            // Other versions keep it only on an explicit "keep-alive".
                            if (version.equals("HTTP/1.1")) {
                                if (connection != null ? connection.equalsIgnoreCase("close") : false) {
                                    keepAlive = false;
                                }
                            } else if (connection != null) {
                                keepAlive = connection.equalsIgnoreCase("keep-alive");
                            } else {
                                keepAlive = false;
                            }
                            return new HttpRequest(method, path, query, headers, inputStream, chunked ? -1L : length, keepAlive);
                        }
                    }
                } else {
                    throw new IOException("rejected target");
                }
            } else if (++emptyLines > 4) {
                throw new IOException("empty request");
            } else {
                requestLine = readAsciiLine(bufferedInputStream);
                if (requestLine == null) {
                    return null;
                }
            }
        }
    }

    public abstract void setPaused(boolean paused);

    public static RouteSettings parseConfig(JSONObject object, String source) throws JSONException {
        Iterable flavorNames;
        int version = object.optInt("version", -1);
        // A missing version reads as -1 and is rejected like 0.
        if (version < 1) {
            throw new IllegalArgumentException("version");
        }
        JSONArray domains = object.optJSONArray("domains");
        if (domains != null) {
            IntRange range = RangesKt.until(0, domains.length());
            ArrayList domainEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator it = range.iterator();
            while (((IntIterator) it).hasNext()) {
                // A domains entry that is not an object throws JSONException.
                JSONObject domain = domains.getJSONObject(((IntIterator) it).nextInt());
                String string = domain.getString("host");
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String host = StringsKt.trim(string).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(host, "toLowerCase(...)");
                Pattern hostPattern = Pattern.compile("^[a-z0-9.-]{3,253}$");
                Intrinsics.checkNotNullExpressionValue(hostPattern, "compile(...)");
                // One malformed host rejects the whole config instead of skipping the entry.
                if (hostPattern.matcher(host).matches()) {
                    JSONArray flavorArray = domain.optJSONArray("flavors");
                    if (flavorArray != null) {
                        IntRange flavorRange = RangesKt.until(0, flavorArray.length());
                        ArrayList names = new ArrayList();
                        Iterator flavorIt = flavorRange.iterator();
                        while (((IntIterator) flavorIt).hasNext()) {
                            String optString = flavorArray.optString(((IntIterator) flavorIt).nextInt());
                            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                            String name = StringsKt.trim(optString).toString();
                            if (name.length() <= 0) {
                                name = null;
                            }
                            if (name != null) {
                                names.add(name);
                            }
                        }
                        flavorNames = names;
                    } else {
                        flavorNames = EmptyList.INSTANCE;
                    }
                    ArrayList flavors = new ArrayList();
                    List flavorList = flavors;
                    for (String value : (Iterable<String>) flavorNames) {
                        Object parsed;
                        try {
                            // valueOf is case-sensitive. Unknown flavor names are dropped.
                            parsed = RouteFlavor.valueOf(value);
                        } catch (Throwable th) {
                            parsed = new Result.Failure(th);
                        }
                        if (parsed instanceof Result.Failure) {
                            parsed = null;
                        }
                        RouteFlavor routeFlavor = (RouteFlavor) parsed;
                        if (routeFlavor != null) {
                            flavors.add(routeFlavor);
                        }
                    }
                    int weight = domain.optInt("weight", 10);
                    // A domain with no recognized flavors gets SYSTEM_DNS then DIRECT_IP.
                    if (flavors.isEmpty()) {
                        flavorList = ArraysKt.asList(new RouteFlavor[]{RouteFlavor.SYSTEM_DNS, RouteFlavor.DIRECT_IP});
                    }
                    domainEntries.add(new DomainEntry(host, weight, flavorList));
                } else {
                    throw new IllegalArgumentException("host");
                }
            }
            if (!domainEntries.isEmpty()) {
                Notice notice = null;
                JSONObject noticeObject = object.optJSONObject("notice");
                if (noticeObject != null) {
                    String title = noticeObject.optString("title", "");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    String body = noticeObject.optString("body", "");
                    Intrinsics.checkNotNullExpressionValue(body, "optString(...)");
                    String url = noticeObject.optString("url", "");
                    Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                    Notice candidate = new Notice(title, body, url);
                    // A notice with only a url and no title or body is ignored.
                    if (title.length() > 0 || body.length() > 0) {
                        notice = candidate;
                    }
                }
                long issuedAt = object.optLong("issuedAt", 0L);
                // Without expiresAt the config never expires.
                long expiresAt = object.optLong("expiresAt", Long.MAX_VALUE);
                Iterable edgeIpValues = optStringList(object.optJSONArray("edgeIps"));
                ArrayList edgeIps = new ArrayList();
                for (Object edgeIp : edgeIpValues) {
                    if (Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$").matcher((String) edgeIp).matches()) {
                        edgeIps.add(edgeIp);
                    }
                }
                Iterable decoyValues = optStringList(object.optJSONArray("decoys"));
                ArrayList decoys = new ArrayList(CollectionsKt.collectionSizeOrDefault(decoyValues, 10));
                for (Object decoy : decoyValues) {
                    String lowerCase = ((String) decoy).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    decoys.add(lowerCase);
                }
                Iterable retiredValues = optStringList(object.optJSONArray("retired"));
                ArrayList retired = new ArrayList(CollectionsKt.collectionSizeOrDefault(retiredValues, 10));
                for (Object retiredHost : retiredValues) {
                    String lowerCase = ((String) retiredHost).toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    retired.add(lowerCase);
                }
                List mirrors = optStringList(object.optJSONArray("mirrors"));
                String publicOrigin = object.optString("publicOrigin", "https://origin.example");
                Intrinsics.checkNotNullExpressionValue(publicOrigin, "optString(...)");
                String origin = StringsKt.trimEnd(publicOrigin, new char[]{'/'});
                ArtifactInfo apkInfo = parseUpdateInfo(object.optJSONObject("apk"), true);
                ArtifactInfo bundleInfo = parseUpdateInfo(object.optJSONObject("bundle"), false);
                String telegram = object.optString("tg", "example_bot");
                Intrinsics.checkNotNullExpressionValue(telegram, "optString(...)");
                // A leading "@" is removed from the tg handle.
                return new RouteSettings(version, issuedAt, expiresAt, domainEntries, edgeIps, decoys, retired, mirrors, origin, apkInfo, bundleInfo, notice, StringsKt.removePrefix(telegram, "@"), source, false);
            }
            throw new IllegalArgumentException("domains empty");
        }
        throw new IllegalArgumentException("domains");
    }

    public abstract void onError(Throwable th);

    public abstract void onLoaded(MetadataRepo metadataRepo);

    public abstract void setEnabled(boolean enabled);

    public abstract List resolveAddresses(List list, String str);

    public abstract InputFilter[] withInputFilters(InputFilter[] inputFilterArr);

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
