/*
 * Static factories that build unmodifiable lists, maps and sets from fixed arguments or from
 * parallel arrays. The backing is chosen by size: empty, singleton, ArrayMap or HashMap. The array
 * form first checks that both arrays have equal length, then hands zero and one entries to the
 * empty and singleton factories.
 */
package com.google.android.gms.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class d {
  public static <T> List<T> a(T paramT) {
    return Collections.singletonList(paramT);
  }
  
  public static <K, V> Map<K, V> a() {
    return Collections.emptyMap();
  }

  public static <K, V> Map<K, V> a(K paramK, V paramV) {
    return Collections.singletonMap(paramK, paramV);
  }

  public static <K, V> Map<K, V> a(K paramK1, V paramV1, K paramK2, V paramV2, K paramK3, V paramV3, K paramK4, V paramV4, K paramK5, V paramV5, K paramK6, V paramV6) {
    // Capacity 6 matches the six pairs; a repeated key keeps the later value, so the map can end
    // up with fewer than six entries.
    Map<K, V> map = new android.support.v4.util.ArrayMap<K, V>(6);
    map.put(paramK1, paramV1);
    map.put(paramK2, paramV2);
    map.put(paramK3, paramV3);
    map.put(paramK4, paramV4);
    map.put(paramK5, paramV5);
    map.put(paramK6, paramV6);
    return Collections.unmodifiableMap(map);
  }

  public static <K, V> Map<K, V> a(K[] paramArrayOfK, V[] paramArrayOfV) {
    // A length mismatch throws IllegalArgumentException before any element is read, so a shorter
    // value array never causes an index error.
    b(paramArrayOfK, paramArrayOfV);
    int i = paramArrayOfK.length;
    switch (i) {
      default:
        Map<K, V> map1;
        // Up to 32 entries use the compact ArrayMap; larger inputs use a HashMap with load factor
        // 1.0, so it does not resize until the entry count exceeds its capacity.
        if (i <= 32) {
          map1 = new android.support.v4.util.ArrayMap<K, V>(i);
        } else {
          map1 = new HashMap<K, V>(i, 1.0F);
        }
        for (int i1 = 0; i1 < i; i1++) {
          map1.put(paramArrayOfK[i1], paramArrayOfV[i1]);
        }
        return Collections.unmodifiableMap(map1);
      case 1:
        return a(paramArrayOfK[0], paramArrayOfV[0]);
      case 0:
        break;
    } 
    return a();
  }

  public static <T> Set<T> a(T paramT1, T paramT2, T paramT3) {
    // Duplicates collapse, so passing (x, x, y) yields a two-element set.
    a<T> arraySet = new a<>(3);
    arraySet.add(paramT1);
    arraySet.add(paramT2);
    arraySet.add(paramT3);
    return Collections.unmodifiableSet(arraySet);
  }

  private static <K, V> void b(K[] paramArrayOfK, V[] paramArrayOfV) {
    if (paramArrayOfK.length != paramArrayOfV.length) {
      int i = paramArrayOfK.length;
      int j = paramArrayOfV.length;
      StringBuilder stringBuilder = new StringBuilder(66);
      stringBuilder.append("Key and values array lengths not equal: ");
      stringBuilder.append(i);
      stringBuilder.append(" != ");
      stringBuilder.append(j);
      throw new IllegalArgumentException(stringBuilder.toString());
    }
  }
}
