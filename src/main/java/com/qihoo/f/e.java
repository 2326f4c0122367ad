package com.qihoo.f;

/**
 * Posted on the engine's background thread; hands the query over to the main thread.
 */
class e
  implements Runnable
{
  final d c;
  final h a;
  final Boolean[] b;

  e(d engine, h task, Boolean[] needUpdate)
  {
    this.c = engine;
    this.a = task;
    this.b = needUpdate;
  }

  @Override
  public void run() {
    this.c.e.post(new g(this));
  }
}
