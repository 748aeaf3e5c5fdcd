package ru.yandex.golem.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Scanner;

public class UrlUtils {

  private static final String PARAMETERS_SEPARATOR = "&";
  private static final String VALUES_SEPARATOR = "=";

  private UrlUtils() {

  }

  /**
   * Parse fragment part of URL and put all fragment entries like "#key=value" into HashMap<String, String>.
   * Example: a URL ending in "#key1=value1&key2=value2"
   * @param urlAsString string url with a fragment like #key=value&key2=value2
   * @return HashMap<String, String>
   */
  public static HashMap<String, String> getFragmentValues(final String urlAsString) {
    // An empty or absent fragment yields an empty map, never null.
    HashMap<String, String> fragmentEntries = new HashMap<>();
    Uri urlUri = Uri.parse(urlAsString);
    String urlFragment = urlUri.getEncodedFragment();
    if (!TextUtils.isEmpty(urlFragment)) {
      Scanner valuesInfoScaner = new Scanner(urlFragment);
      valuesInfoScaner.useDelimiter(PARAMETERS_SEPARATOR);
      while (valuesInfoScaner.hasNext()) {
        // split drops trailing empty strings, so "key=" gives one element and maps to "". An entry
        // with several "=", such as "a=b=c", has more than two parts and is skipped.
        String[] entryInfo = valuesInfoScaner.next().split(VALUES_SEPARATOR);
        if (entryInfo != null) {
          if (entryInfo.length == 1) {
            fragmentEntries.put(Uri.decode(entryInfo[0]), "");
          } else if (entryInfo.length == 2) {
            // Duplicate keys keep the last value seen.
            fragmentEntries.put(Uri.decode(entryInfo[0]), Uri.decode(entryInfo[1]));
          }
        }
      }
    }
    return fragmentEntries;
  }

}
