/*
 * Keeps a singleton registry of update-check tasks, each with an increasing id and a checker, and
 * runs their queries on a background HandlerThread. a(Context) must run first to start that
 * thread; after that a task is registered, queried by its id and later removed. Query results
 * reach onQueryResult, which g calls only while the task still has a checker. As a com.qihoo.c.f,
 * the class also passes info objects that meet its conditions on to com.qihoo.a.a().
 */
package com.qihoo.f;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class d
  implements com.qihoo.c.f
{
  private static d instance = new d();
  HandlerThread queryThread;
  Handler queryHandler;
  Handler mainHandler;
  private List tasks;
  /**
   * Starts at 0, rises by one per registration and is never reused, so ids stay unique after
   * removals.
   */
  private int nextTaskId;
  k updates;
  private String tag = "UpdateEngine";

  public d()
  {
    this.updates = new k();
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.tasks = new ArrayList();
  }

  public static d a()
  {
    return instance;
  }

  /**
   * The query is posted to the background handler, so a(Context) must be called first or
   * queryHandler is null.
   */
  private void query(h  task) {
	    com.qihoo.utils.j.b(task != null);
	    if (task != null) {
	      // A one-element array lets the posted query and onQueryResult share a flag; it starts
	      // false, so case 2 reports nothing unless it is set to true.
	      Boolean[] needUpdate = new Boolean[1];
	      needUpdate[0] = Boolean.valueOf(false);
	      this.queryHandler.post(new e(this, task, needUpdate));
	    }
}

  void onQueryResult(h task,Boolean[] needUpdate) {
    com.qihoo.utils.j.a("UpdateEngine", task.d + ": onQueryUpdateInfoSucess");
    // A checker result of 2 calls back only when needUpdate[0] is true; 3 and any other value hand
    // the first element of task.f to updates.
    switch (task.a.a(task, needUpdate))
    {
    case 2:
      if (needUpdate[0].booleanValue()) {
        task.a.a(false, 2, task, null);
      }
      break;
    case 3:
    default:
      this.updates.a((com.qihoo.h.a) task.f.get(0));
    }
  }

  final boolean b(h task) {
    return (task != null) && (task.a != null);
  }

  public int a(String key, c checker) {
    com.qihoo.utils.j.a(this.queryThread != null, "please call UpdateEngine.init()");
    h task = new h();
    task.d = key;
    task.c = this.nextTaskId++;
    task.a = checker;
    this.tasks.add(task);
    return task.c;
  }

  public void a(int taskId) {
    h found = null;
    if ((this.tasks != null) && (this.tasks.size() > 0)) {
      Iterator iterator=tasks.iterator();
      while (iterator.hasNext()) {
    		h task=(h) iterator.next();
        if (task.c == taskId) {
          found = task;
          break;
        }
      }
    }
    if (found != null) {
      // Clearing the checker first makes b(task) false, so a query already posted for this task
      // skips onQueryResult.
      found.a = null;
      this.tasks.remove(found);
    }
  }

  public void a(Context context) {
    this.queryThread = new HandlerThread("query-update-info");
    this.queryThread.start();
    this.queryHandler = new Handler(this.queryThread.getLooper());
  }

  public void a(Context context, int taskId)
  {
    h found = null;
    if ((this.tasks != null) && (this.tasks.size() > 0)) {
    	
      Iterator iterator=tasks.iterator();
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
    query(found);
  }

  @Override
  public void a(com.qihoo.c.a.a info)
  {
  }

  @Override
  public void a(com.qihoo.c.a.a info, boolean changed)
  {
    if (info != null) {
      com.qihoo.utils.j.a(this.tag, "onDownloadChange " + info.o + " " + info.u + " " + info.t + " " + info.m);
      // Only status 200 with l set and c equal to 1 go on; a null info or anything else is
      // ignored.
      if ((info.o != 200) || (!info.l)) {
        return;
      }
      if (1 != info.c) {
        return;
      }
      com.qihoo.a.a().a(com.qihoo.utils.e.a(), info);
    }
  }

  public boolean a(com.qihoo.h.a update)
  {
    return this.updates.a(update);
  }
}
