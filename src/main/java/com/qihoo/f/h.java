package com.qihoo.f;

import java.util.ArrayList;
import java.util.List;

/**
 * One registered update query: its checker a, id c, key d and the updates f it found.
 */
public class h
{
  public c a;
  public int c;
  public String d;
  /**
   * Starts empty; the checker adds the updates it finds.
   */
  public List f = new ArrayList();
}
