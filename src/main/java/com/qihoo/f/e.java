package com.qihoo.f;

/**
 * Posted on the engine's background thread; hands the query over to the main thread.
 */
class e
  implements Runnable
{
  final d engine;
  final h task;
  final Boolean[] needUpdate;

  e(d engine, h task, Boolean[] needUpdate)
  {
    this.engine = engine;
    this.task = task;
    this.needUpdate = needUpdate;
  }

  @Override
  public void run() {
    // Only reposts; the query itself runs later on mainHandler's thread.
    this.engine.mainHandler.post(new g(this));
  }
}
