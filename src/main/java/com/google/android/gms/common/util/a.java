/*
 * Implements a Set on top of an ArrayMap that maps each element to itself, so membership,
 * insertion and removal all go through the map's key lookup and iteration walks its key set.
 * Adding a whole collection of this same class uses one bulk putAll instead of adding elements one
 * by one.
 */
package com.google.android.gms.common.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class a<E> extends AbstractSet<E> {
  private final android.support.v4.util.ArrayMap<E, E> a;
  
  public a() {
    this.a = new android.support.v4.util.ArrayMap<>();
  }
  
  public a(int paramInt) {
    this.a = new android.support.v4.util.ArrayMap<>(paramInt);
  }
  
  @Override public boolean add(E paramE) {
        // An element already present makes add return false and leaves the map unchanged, as
        // Set.add requires.
        boolean bool = this.a.containsKey(paramE);
        if (bool) {
            bool = false;
        } else {
            this.a.put(paramE, paramE);
            bool = true;
        }
        return bool;
    }
  
  public boolean addAll(Collection<? extends E> paramCollection) {
    return (paramCollection instanceof a) ? a((a)paramCollection) : super.addAll(paramCollection);
  }
  
  public boolean a(a<? extends E> paramSet) {
    // Growth is found by comparing sizes, because putAll overwrites keys already present: adding
    // {x, y} to {x} takes size 1 to 2 and returns true, while adding {x} returns false.
    int i = size();
    this.a.putAll((android.support.v4.util.SimpleArrayMap<? extends E, ? extends E>) paramSet.a);
    return (size() > i);
  }
  
  public void clear() {
    this.a.clear();
  }
  
  public boolean contains(Object paramObject) {
    return this.a.containsKey(paramObject);
  }
  
  public Iterator<E> iterator() {
    return this.a.keySet().iterator();
  }
  
  public boolean remove(Object paramObject) {
        boolean bool = this.a.containsKey(paramObject);
        if (bool) {
            this.a.remove(paramObject);
            bool = true;
        } else {
            bool = false;
        }
        return bool;
    }
  
  public int size() {
    return this.a.size();
  }
}
