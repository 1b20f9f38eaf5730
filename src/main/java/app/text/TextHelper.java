/*
 * Stateless static helpers that join strings and StringBuilders and log through CLog or
 * android.util.Log. Others build a Bundle, an AWS DefaultRequest or a FilterEngineException, fill
 * maps, lists and sets, or subscribe an observer on the main thread. Methods that take a
 * StringBuilder append to the caller's builder, and those among them returning a String return its
 * whole contents. trimmedText is how InviteDriversHelper reads phone-number fields.
 */
package app.text;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.DefaultRequest;
import com.talvario.sdk.CLog;
import com.talvario.sdk.internal.types.EventSource;
import com.talvario.sdk.internal.types.FilterEngineException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {

    /**
     * String.valueOf turns null into "null", so lengthPlusInt(null, 2) is 6, and
     * lengthPlusInt(12345, 1) is also 6.
     */
    public static int lengthPlusInt(Object o, int offset) {
        return String.valueOf(o).length() + offset;
    }

    public static Bundle makeStringBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * http becomes the DefaultRequest's service name, and exactly one header is added before the
     * request is returned.
     */
    public static DefaultRequest<?> newRequestWithHeader(AmazonWebServiceRequest req, String http, String header, String val) {
        DefaultRequest<?> defaultRequest = new DefaultRequest<>(req, http);
        defaultRequest.addHeader(header, val);
        return defaultRequest;
    }

    /**
     * Logs ex's message after whatever sb already holds. It then returns, without throwing, a new
     * FilterEngineException wrapping cause rather than ex, and the caller decides whether to throw
     * it.
     */
    public static FilterEngineException logAndWrapFailure(Exception ex, StringBuilder sb, String tag, Exception cause) {
        sb.append(ex.getMessage());
        CLog.e(tag, sb.toString());
        return new FilterEngineException(cause);
    }

    /**
     * Stores ch, boxed, under key and returns result, boxed. The two chars are independent, so the
     * returned value need not match the stored one.
     */
    public static Character putCharEntry(char ch, HashMap map, Object key, char result) {
        map.put(key, ch);
        return result;
    }

    /**
     * capacity only sizes the builder up front, and longer text still fits because the builder
     * grows.
     */
    public static String joinWithCapacity(int capacity, String first, String second, String third) {
        return new StringBuilder(capacity).append(first).append(second).append(third).toString();
    }

    /**
     * Strips leading and trailing characters up to the space character, so a field holding only
     * blanks yields "". Callers treat that as no entry.
     */
    public static String trimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The text starts with a space and uses each part's toString, so a null adapter or layout
     * manager shows as "null".
     */
    public static String appendExceptionLabel(RecyclerView rv, StringBuilder sb) {
        sb.append(" " + rv + ", adapter:" + rv.getAdapter() + ", layout:" + rv.getLayoutManager() + ", context:" + rv.getContext());
        return sb.toString();
    }

    /**
     * Class.toString puts "class " or "interface " before the name, and a null obj throws
     * NullPointerException.
     */
    public static String appendObjectClass(Object obj, StringBuilder sb) {
        sb.append(obj.getClass());
        return sb.toString();
    }

    /**
     * Concatenation prints a null String or Object argument as "null" in this and every concat
     * helper below.
     */
    public static String concatWithInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatIntSuffix(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Parts join in argument order with no separators, so ("w=", 3, ",h=", 4) gives "w=3,h=4".
     */
    public static String concatIntStringInt(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }

    public static String concatWithLong(String prefix, long value) {
        return prefix + value;
    }

    public static String concatWithObject(String prefix, Object obj) {
        return prefix + obj;
    }

    public static String concatObjectSuffix(String prefix, Object obj, String suffix) {
        return prefix + obj + suffix;
    }

    public static String concatObjectPair(String first, Object second, String third, Object fourth) {
        return first + second + third + fourth;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder newBuilderFrom(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderWithLong(String prefix, long value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    /**
     * Returns the builder's whole contents, not only the added part. With sb holding "n=", the
     * call (5, "px") returns "n=5px" and leaves sb holding that.
     */
    public static String appendIntString(StringBuilder sb, int intVal, String str) {
        sb.append(intVal);
        sb.append(str);
        return sb.toString();
    }

    public static String appendLongString(StringBuilder sb, long longVal, String str) {
        sb.append(longVal);
        sb.append(str);
        return sb.toString();
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String appendObjectString(StringBuilder sb, Object obj, String str) {
        sb.append(obj);
        sb.append(str);
        return sb.toString();
    }

    public static String appendIntChar(StringBuilder sb, int intVal, char ch) {
        sb.append(intVal);
        sb.append(ch);
        return sb.toString();
    }

    /**
     * The two chars follow str with nothing between, so ("a", ':', ' ') adds "a: ".
     */
    public static String appendStringCharChar(StringBuilder sb, String str, char ch1, char ch2) {
        sb.append(str);
        sb.append(ch1);
        sb.append(ch2);
        return sb.toString();
    }

    public static String appendObjectChar(StringBuilder sb, Object obj, char ch) {
        sb.append(obj);
        sb.append(ch);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String first, String second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    /**
     * Like joinWithCapacity with four parts, but it returns the builder so more can be appended.
     */
    public static StringBuilder newBuilderWithCapacity(int capacity, String first, String second, String third, String fourth) {
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth);
    }

    public static StringBuilder buildWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildWithObject(String prefix, Object obj, String suffix) {
        return new StringBuilder().append(prefix).append(obj).append(suffix);
    }

    public static StringBuilder buildThreeStrings(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder buildPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * Logs at warning level through android.util.Log rather than CLog.
     */
    public static void logWarnWithCapacity(int capacity, String first, String second, String third, String tag) {
        Log.w(tag, new StringBuilder(capacity).append(first).append(second).append(third).toString());
    }

    /**
     * Appends the current thread's name, a separator and the given object.
     */
    public static String appendThreadInfo(String suffix, StringBuilder sb, String sep, Object errorObj) {
        // suffix is only handed to the null check and is never appended. The name is read from the thread
        // running this call.
        Thread t = Thread.currentThread();
        Intrinsics.checkNotNullExpressionValue(t, suffix);
        sb.append(t.getName());
        sb.append(sep);
        sb.append(errorObj);
        return sb.toString();
    }

    public static String appendThrowableMessage(Throwable t, StringBuilder sb) {
        sb.append(t.getMessage());
        return sb.toString();
    }

    public static void concatDiscard(String prefix, Object value) {
        String discard = prefix + value;
    }

    /**
     * str follows the parser's description of its current position.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String str) {
        sb.append(parser.getPositionDescription());
        sb.append(str);
        return sb.toString();
    }

    /**
     * Returns nothing, so the caller reads the result from sb.
     */
    public static void appendStringCharString(StringBuilder sb, String first, char ch, String second) {
        sb.append(first);
        sb.append(ch);
        sb.append(second);
    }

    /**
     * The whole builder content, not only appendStr, goes to CLog.i as the third argument.
     */
    public static void logInfoAppended(StringBuilder sb, String appendStr, String tag, String msg, EventSource source) {
        sb.append(appendStr);
        CLog.i(tag, msg, sb.toString(), source);
    }

    /**
     * The int key is boxed to Integer for the map, and the returned list is new and holds only
     * firstElement.
     */
    public static ArrayList putAndNewList(int key, Map map, Object value, int listCapacity, Object firstElement) {
        map.put(key, value);
        ArrayList list = new ArrayList(listCapacity);
        list.add(firstElement);
        return list;
    }

    /**
     * Adds to the given list, then returns a different, empty list with capacity newCapacity.
     */
    public static ArrayList addPutAndNewList(ArrayList list, Object addElement, int key, Map map, Object value, int newCapacity) {
        list.add(addElement);
        map.put(key, value);
        return new ArrayList(newCapacity);
    }

    /**
     * Set semantics drop repeats, so the set grows by zero to four elements.
     */
    public static void addAllToSet(Set set, Object o1, Object o2, Object o3, Object o4) {
        set.add(o1);
        set.add(o2);
        set.add(o3);
        set.add(o4);
    }

    /**
     * Only delivery moves to the main thread; where the source itself runs is unchanged.
     */
    public static void subscribeObserver(Observable observable, Observer observer) {
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * tag is the message prefix and logTag is the CLog tag, so ("id=", 7, "X", src) logs "id=7"
     * under "X".
     */
    public static void logWarnObject(String tag, Object obj, String logTag, EventSource source) {
        CLog.w(logTag, tag + obj, source);
    }

    /**
     * format goes in as the second CLog.i argument and the joined text as the third.
     */
    public static void logInfoPair(String prefix, Object suffix, String tag, String format, EventSource source) {
        CLog.i(tag, format, prefix + suffix, source);
    }

    public static void logInfoStrings(String prefix, String suffix, String tag, String format, EventSource source) {
        CLog.i(tag, format, prefix + suffix, source);
    }

    public static void logVerboseBool(String prefix, boolean value, String tag) {
        CLog.v(tag, prefix + value);
    }

    public static void logVerboseAppend(StringBuilder sb, int value, String suffix, String tag) {
        sb.append(value);
        sb.append(suffix);
        CLog.v(tag, sb.toString());
    }

    public static void logVerboseStrings(String first, String second, String tag) {
        CLog.v(tag, first + second);
    }

    public static void logVerboseObject(String prefix, Object obj, String tag) {
        CLog.v(tag, prefix + obj);
    }

    /**
     * Unlike newBuilderFrom, which appends a null as "null", this constructor throws
     * NullPointerException for a null str.
     */
    public static StringBuilder newBuilder(String str) {
        return new StringBuilder(str);
    }

    public static StringBuilder appendSuffix(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }

    public static StringBuilder buildWithLong(String prefix, long value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderWithObject(String prefix, Object obj, String suffix) {
        return new StringBuilder().append(prefix).append(obj).append(suffix);
    }

    /** Logs id + message at verbose level under tag. */
    public static String appendThreeStrings(StringBuilder sb, int id, String message, String tag) {
        // Text already in sb comes first in both the logged line and the returned string.
        sb.append(id);
        sb.append(message);
        CLog.v(tag, sb.toString());
        return sb.toString();
    }

    /**
     * Logs at debug level, unlike the verbose helpers above.
     */
    public static void concatAndLog(String prefix, String value, String tag) {
        CLog.d(tag, prefix + value);
    }

    public static void logInfoPairString(String prefix, Object value, String tag, String key, EventSource source) {
        CLog.i(tag, key, prefix + value, source);
    }

    public static void logObject(String prefix, Object obj, String tag, EventSource source) {
        CLog.w(tag, prefix + obj, source);
    }

}
