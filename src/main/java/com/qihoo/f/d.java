package com.qihoo.f;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.qihoo.a_2;
import com.qihoo.utils.e_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton update engine; queries run on a background HandlerThread that a(Context) starts.
 */
public class d
  implements com.qihoo.c.f
{
  private static d g = new d();
  HandlerThread a;
  Handler b;
  Handler e;
  private List f;
  private int h;
  k d;
  private String c = "UpdateEngine";

  public d()
  {
    this.d = new k();
    this.e = new Handler(Looper.getMainLooper());
    this.f = new ArrayList();
  }

  public static d a()
  {
    return g;
  }

  // Gives the query runnable access to the private result handler.
  static void access$1300(d engine, h task, Boolean[] needUpdate) {
    engine.a(task, needUpdate);
  }

  /**
   * The query is posted to the background handler, so a(Context) must be called first or b is
   * null.
   */
  private void a(h  task) {
	    com.qihoo.utils.j.b(task != null);
	    if (task != null) {
	      // A one-slot array the checker can set to report that an update is needed; it starts
	      // false.
	      Boolean[] needUpdate = new Boolean[1];
	      needUpdate[0] = Boolean.valueOf(false);
	      this.b.post(new e(this, task, needUpdate));
	    }
}

  private void a(h task,Boolean[] needUpdate) {
    com.qihoo.utils.j.a("UpdateEngine", task.d + ": onQueryUpdateInfoSucess");
    // Result 2 reports only when the flag was set; 3 and any other value hand the first entry of
    // task.f to k.
    switch (task.a.a(task, needUpdate))
    {
    case 2:
      if (needUpdate[0].booleanValue()) {
        task.a.a(false, 2, task, null);
      }
      break;
    case 3:
    default:
      this.d.a((com.qihoo.h.a) task.f.get(0));
    }
  }

  final boolean b(h task) {
    return (task != null) && (task.a != null);
  }

  /**
   * Registers a checker and returns a fresh id from a running counter, e.g. 0, 1, 2.
   */
  public int a(String key, c checker) {
    com.qihoo.utils.j.a(this.a != null, "please call UpdateEngine.init()");
    h task = new h();
    task.d = key;
    task.c = (this.h++);
    task.a = checker;
    this.f.add(task);
    return task.c;
  }

  /**
   * Removing a task nulls its checker, so a query already posted for it skips its result handling.
   */
  public void a(int taskId) {
    h tmp = null;
    if ((this.f != null) && (this.f.size() > 0)) {
      Iterator iterator=f.iterator();
      while (iterator.hasNext()) {
    		h task=(h) iterator.next();
        if (task.c == taskId) {
          tmp = task;
          break;
        }
      }
    }
    if (tmp != null) {
      tmp.a = null;
      this.f.remove(tmp);
    }
  }

  public void a(Context context) {
    this.a = new HandlerThread("query-update-info");
    this.a.start();
    this.b = new Handler(this.a.getLooper());
  }

  /**
   * Unknown ids do nothing.
   */
  public void a(Context context, int taskId)
  {
    h found = null;
    if ((this.f != null) && (this.f.size() > 0)) {
    	
      Iterator iterator=f.iterator();
      while (iterator.hasNext()) {
    		h task=(h) iterator.next();
        if (task.c == taskId) {
          found = task;
          break;
        }
      }
    }
    if (found == null) {
      return;
    }
    a(found);
  }

  @Override
  public void a(com.qihoo.c.a.a info)
  {
  }

  @Override
  public void a(com.qihoo.c.a.a info, boolean changed)
  {
    if (info != null) {
      com.qihoo.utils.j.a(this.c, "onDownloadChange " + info.o + " " + info.u + " " + info.t + " " + info.m);
      // Goes on only for status 200 with l set and c equal to 1.
      if ((info.o != 200) || (!info.l)) {
        return;
      }
      if (1 != info.c) {
        return;
      }
      a_2.a().a(e_2.a(), info);
    }
  }

  public boolean a(com.qihoo.h.a update)
  {
    return this.d.a(update);
  }
}
