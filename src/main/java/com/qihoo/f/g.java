package com.qihoo.f;

class g
  implements Runnable
{
  final e a;

  g(e query)
  {
    this.a = query;
  }

  @Override
  public void run() {
    // Runs only while the task still has a checker; a removed task has none.
    if (this.a.c.b(this.a.a)) {
      d.access$1300(this.a.c, this.a.a, this.a.b);
    }
  }
}
