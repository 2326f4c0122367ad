package com.qihoo.f;

/**
 * The update checker a caller hands to the engine: a(task, needUpdate) queries and answers 2 (set
 * needUpdate[0] to report it), 3 or another value; a(boolean, int, task, Object) is called back.
 */
public interface c
{
  /**
   * needUpdate[0] is how the checker passes its answer back when returning 2.
   */
  int a(h task, Boolean[] needUpdate);

  void a(boolean success, int code, h task, Object extra);
}
