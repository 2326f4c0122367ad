package com.qihoo.f;

class g
  implements Runnable
{
  final e query;

  g(e query)
  {
    this.query = query;
  }

  @Override
  public void run() {
    // Runs only while the task still has a checker; a removed task has none.
    if (this.query.engine.b(this.query.task)) {
      this.query.engine.onQueryResult(this.query.task, this.query.needUpdate);
    }
  }
}
