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
    // Runs only while the task still has a checker, and clears it afterwards, so each query result
    // is handled at most once.
    if (this.a.c.b(this.a.a)) {
      d.access$1300(this.a.c, this.a.a, this.a.b);
      this.a.a.a = null;
    }
  }
}
