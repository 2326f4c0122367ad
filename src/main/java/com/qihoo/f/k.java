/*
 * Keeps a synchronized list and accepts each distinct update, by equals, only once.
 */
package com.qihoo.f;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes each update in once.
 */
class k
{
  private final List updates = new ArrayList();

  synchronized boolean a(com.qihoo.h.a update)
  {
    if (this.updates.contains(update)) {
      // A repeat returns false, so callers can tell a new update from a duplicate.
      return false;
    }
    return this.updates.add(update);
  }
}
