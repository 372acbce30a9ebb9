/*
 * Parses a small JSON document describing an APK into an ApkMetadata and provides the strict
 * readers it uses, plus a few standalone helpers. parseMetadata drives a JsonReader over one flat
 * object, sending each named field to readLongValue or readString, which reject any token of the
 * wrong type. Every parse or type problem surfaces as InvalidResponseException. checkNotNull,
 * positiveDifferenceWithin and safeEquals share no state with the parser.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.updater.ApkMetadata;
import app.updater.InvalidResponseException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class MetadataJson {
    /**
     * Lets checkNotNull rethrow any Throwable without a throws clause, because the unchecked cast
     * to T is erased at runtime.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static void checkNotNull(final Serializable argument, final String name)
    {
        try {
			if (argument != null) return;

            Throwable e = new NullPointerException(name.concat(" must not be null"));
            final String className = MetadataJson.class.getName();
            StackTraceElement[] stackTrace = e.getStackTrace();
            // lastIndex ends at the deepest frame belonging to this class; if none matches, it
            // becomes 0 after the increment and the full trace is kept. Example: frames
            // [checkNotNull, caller, ...] give lastIndex 0, so the trace starts at the caller.
            int lastIndex = -1;
            int i = 0;
            final int length = stackTrace.length;
            // Drop the frames of this class from the reported stack trace.
            while (i < length) {
                if (className.equals(stackTrace[i].getClassName())) {
                    lastIndex = i;
                }
                i++;
            }
            lastIndex++;
            e.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex, length));
            throw e;
        }  catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static long readLongValue(final JsonReader json)
            throws IOException {
        // The number is read as its raw text so that the digit pattern can be checked before
        // converting.
        if (json.peek() != JsonToken.NUMBER) {
            throw new InvalidResponseException();
        }
        final String value = json.nextString();
        // Allows 1 to 10 digits with no sign and no leading zero, so 0, -5 and 0123 are rejected.
        // The largest accepted value, 9999999999, fits in a long, so parseLong cannot overflow.
        if (!value.matches("[1-9][0-9]{0,9}")) {
            throw new InvalidResponseException();
        }
        return Long.parseLong(value);
    }

    public static ApkMetadata parseMetadata(final String apkJsonString)
            throws InvalidResponseException {
        // A null input yields null rather than an exception.
        if (apkJsonString == null) {
            return null;
        }
        // Avoid parsing input longer than 32768 characters.
        if (apkJsonString.length() > 32 * 1024) {
            throw new InvalidResponseException();
        }

        final Set<String> usedFields = new HashSet<>();

        long versionCode = 0;
        String versionName = null;
        long size = 0;
        String sha256 = null;
        String notes = null;
        String pkgName = null;

        try (JsonReader json = new JsonReader(new StringReader(apkJsonString))) {
            json.beginObject();
            while (json.hasNext()) {
                final String name = json.nextName();
                // A field name that appears twice is rejected instead of letting the later value
                // win.
                if (!usedFields.add(name)) {
                    throw new InvalidResponseException();
                }
                switch (name) {
                    case "version_code":
                        versionCode = readLongValue(json);
                        break;
                    case "version_name":
                        versionName = readString(json);
                        break;
                    case "size":
                        size = readLongValue(json);
                        break;
                    case "sha256":
                        sha256 = readString(json);
                        break;
                    case "notes":
                        notes = readString(json);
                        break;
                    case "package_name":
                        pkgName = readString(json);
                        break;
                    default:
                        throw new InvalidResponseException();
                }
            }
            json.endObject();
            // Rejects any content after the closing brace of the object.
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw new InvalidResponseException();
            }
        } catch (final IOException | RuntimeException e) {
            throw new InvalidResponseException();
        }

        // Fields that never appeared keep their defaults of 0 or null.
        return new ApkMetadata(pkgName, versionCode, versionName, size, sha256, notes);
    }

    /**
     * Compute a positive difference, within a given range.
     *
     * @param a            The minuend of the difference.
     * @param b            The subtrahend of the difference.
     * @param mostExpected The maximal expected difference.
     * @return The difference a - b if it is in the range (0, mostExpected].
     * Returns 0 if the difference is non-positive or exceeds the maximum.
     */
    public static long positiveDifferenceWithin(final long a, final long b, final long mostExpected) {

        // Example: a=10, b=3 gives 7, which is returned when mostExpected is 7 or more and becomes
        // 0 when it is 5.
        final long difference = a - b;
        return ((difference > 0) && (difference <= mostExpected)) ? difference : 0L;
    }

    public static String readString(final JsonReader json)
            throws IOException {
        if (json.peek() != JsonToken.STRING) {
            throw new InvalidResponseException();
        }
        return json.nextString();
    }

    public static boolean safeEquals(final Object a, final Object b) {
        // Two nulls are equal, and a null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }
}
