package com.yandex.auth.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.yandex.auth.AuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Различные утилиты общего назначения.
 */
public class AuthUtils {

    static {
        AuthHelper.buildTag(AuthUtils.class);
    }

    private static final String DEFAULT_STRING = "";

    private static final String UTF_8 = "UTF-8";

    /**
     * Проверка является ли текущее устройство планшетом
     *
     * @return true, если работаем на планшете. false - в противном случае.
     */
    @SuppressWarnings("javadoc")
    public static boolean isTablet(Context context) {
        // A device counts as a tablet only if its physical diagonal is at least 7 inches and its
        // shorter side is at least 600dp. For example, 1200x1920 px at density 2 and 320 dpi gives
        // 600x960 dp and a diagonal of about 7.08 inches, so it counts.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float dpWidth = (float) metrics.widthPixels / metrics.density;
        final float dpHeight = (float) metrics.heightPixels / metrics.density;

        // xdpi and ydpi turn pixels into physical inches, while density only turns them into dp.
        final float scaleWidth = (float) metrics.widthPixels / metrics.xdpi;
        final float scaleHeight = (float) metrics.heightPixels / metrics.ydpi;

        final double diagonalSize = Math.sqrt((scaleWidth * scaleWidth) + (scaleHeight * scaleHeight));

        return diagonalSize >= 7.0 && Math.min(dpWidth, dpHeight) >= 600;
    }

    /**
     * Безопасное закрытие ресурса
     */
    public static void closeQuietly(Cursor closeable) {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Создание неглубокой копии даты.
     *
     * @return копию даты
     */
    public static Date copyDate(Date src) {
        // Date is mutable, so the caller gets a separate instance; null stays null.
        return src == null ? null : new Date(src.getTime());
    }

    /**
     * Проверка является ли строка пустой.
     *
     * @return true, если строка null, пустая или содержит только пробельные символы. false в противном случае.
     */
    @SuppressWarnings("javadoc")
    public static boolean isBlank(String str) {
        // trim strips every character up to U+0020, so strings of spaces, tabs or newlines count
        // as blank.
        return str == null || str.trim().equals("");
    }

    public static <T> boolean isArrayEmpty(T[] val) {
        return val == null || val.length == 0;
    }

    public static <T> boolean isCollectionEmpty(Collection<T> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * Создание массива с нулевой длинной, если исходный был null
     * (пустой массив нужного типа создаёт вызывающий код, через varargs)
     */
    @SafeVarargs
    public static <T> T[] orEmptyArray(T[] source, T... empty) {
        return source == null ? empty : source;
    }

    /**
     * Создание пустой коллекции, если исходная была null
     */
    public static <T> Iterable<T> orEmptyIterable(Iterable<T> source) {
        return source == null ? Collections.<T>emptyList() : source;
    }

    /**
     * Создание неглубокой копии массива сертификатов. Если массив не задан возвращается <code>null</code>.
     */
    @SuppressWarnings("javadoc")
    public static X509Certificate[] copyCertificates(X509Certificate[] src) {
        X509Certificate[] result = null;
        if (src != null) {
            // The array is new but holds the same certificate objects, so changing the copy's
            // slots does not touch src.
            result = new X509Certificate[src.length];
            System.arraycopy(src, 0, result, 0, src.length);
        }
        return result;
    }

    public static boolean equalsNullable(Object obj1, Object obj2) {
        // True when both are null or obj1.equals(obj2); false when exactly one is null.
        return (obj1 == null || obj1.equals(obj2)) && (obj1 != null || obj2 == null);
    }

    public static boolean isSdkAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Создание копии ResultReceiver через запись в Parcel и чтение из него.
     */
    public static ResultReceiver copyResultReceiver(ResultReceiver src) {
        // The copy carries only the binder of src, so results sent to it reach src's receiver. src
        // must not be null.
        Parcel parcel = Parcel.obtain();
        src.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading; the parcel is
        // recycled only after the copy exists.
        parcel.setDataPosition(0);
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Возвращает {@code true} если телефон имеет активное сетевое соединение, иначе возвращает {@code false}
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context gives false without touching any system service.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;
    }

    public static boolean isDebuggable(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String bytesToUtf8(byte[] data) {
        try {
            // Every Java platform must support UTF-8, so the empty-string fallback is not
            // expected; null data throws.
            return new String(data, UTF_8);
        } catch (UnsupportedEncodingException e) {
            return DEFAULT_STRING;
        }
    }

    public static String getMessageOrEmpty(Throwable throwable) {
        // A null message becomes an empty string, so callers can concatenate without null checks.
        return throwable.getMessage() != null ? throwable.getMessage() : DEFAULT_STRING;
    }

    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] data) {
        // Returns null when the bytes cannot be decoded; data itself must not be null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    public static void logException(Exception e) {
        android.util.Log.e(getClassName(AuthUtils.class), "Unexpected exception", e);
    }

    public static String getClassName(Class<?> clazz) {
        return AuthHelper.buildTag(clazz);
    }

    public static int getIntField(Object target, String fieldName) {
        // Integer.MIN_VALUE signals any failure, so a field that really holds that value looks the
        // same as a failure. Only fields declared on the runtime class itself are found, not
        // inherited ones.
        int result = Integer.MIN_VALUE;
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            result = field.getInt(target);
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean setIntField(Object target, String fieldName, int value) {
        // Any failure, such as an unknown field or one not accessible from here, gives false
        // instead of throwing.
        boolean result = false;
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.set(target, value);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Функция возвращает значение по ключу key, если в bundle лежит Integer или String.
     * Если String не удалось преобразовать в Integer, то вернется 2.
     *
     * @param bundle в данном bundle ищем ключ
     * @param key искомый ключ
     * @return если ничего не найдено, то возвращаем 2
     */
    public static int getIntFromBundle(Bundle bundle, String key) {
        // Integer.MIN_VALUE means no int under the key, so a stored int of that value also goes to
        // the string path. A missing key yields a null string, which parseInt rejects, so the
        // result is 2.
        int result = bundle.getInt(key, Integer.MIN_VALUE);
        if (result == Integer.MIN_VALUE) {
            try {
                result = Integer.parseInt(bundle.getString(key));
            } catch (NumberFormatException e) {
                result = 2;
            }
        }
        return result;
    }
}
