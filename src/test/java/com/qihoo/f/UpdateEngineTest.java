/*
 * Tests d through Checker, which writes each query and callback into heard and marks whether it
 * ran on the main looper. Each test registers checkers by name, fires them with query and reads
 * heard; registration order gives the ids 0, 1 and 2. query polls while idling the main looper
 * because the test expects the checker to run there.
 */
package com.qihoo.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();

    /** A checker that finds one update and answers as told. */
    private class Checker implements c {
        final int answer;
        final boolean flag;
        final com.qihoo.h.a update = new com.qihoo.h.a();

        Checker(int answer, boolean flag) {
            this.answer = answer;
            this.flag = flag;
        }

        @Override
        public int a(h task, Boolean[] needUpdate) {
            heard.add("query " + task.d + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
            // Each query adds this same update object, the one engine.a(update) is later asked
            // about.
            task.f.add(update);
            needUpdate[0] = flag;
            return answer;
        }

        @Override
        public void a(boolean success, int code, h task, Object extra) {
            heard.add("callback " + success + " " + code + " " + task.d + " " + extra);
        }
    }

    private void query(d engine, int id) throws InterruptedException {
        int before = heard.size();
        engine.a(app, id);
        // Up to 100 rounds of 10 ms until heard grows; the extra 50 ms and idle then let a
        // callback that follows the query arrive too.
        for (int i = 0; i < 100 && heard.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queriesAreAnsweredOnTheMainThreadEachTime() throws Exception {
        d engine = new d();
        engine.a(app);
        Checker flagged = new Checker(2, true);
        Checker unflagged = new Checker(2, false);
        Checker found = new Checker(3, false);
        assertEquals(0, engine.a("flagged", flagged));
        assertEquals(1, engine.a("unflagged", unflagged));
        assertEquals(2, engine.a("found", found));

        query(engine, 0);
        // Answer 2 with the flag set brings a callback with false, code 2 and null extra; a second
        // query repeats both, making 4 entries.
        assertEquals("[query flagged on main, callback false 2 flagged null]", heard.toString());
        query(engine, 0);
        assertEquals(4, heard.size());

        query(engine, 1);
        assertEquals("query unflagged on main", heard.get(4));
        // With the flag clear only the query is heard, and engine.a then gives true for the
        // update.
        assertEquals(5, heard.size());
        assertTrue(engine.a(unflagged.update));

        query(engine, 2);
        // Answer 3: again only the query, and engine.a gives false.
        assertFalse(engine.a(found.update));
        assertEquals(6, heard.size());
    }

    @Test
    public void removedAndUnknownIdsDoNothing() throws Exception {
        d engine = new d();
        engine.a(app);
        int id = engine.a("gone", new Checker(2, true));
        engine.a(id);
        query(engine, id);
        query(engine, 42);
        // A removed id and an id never handed out both reach no checker.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void onlyAFinishedPackageGoesToTheInstaller() {
        d engine = new d();
        com.qihoo.c.a.a info = new com.qihoo.c.a.a();
        info.o = 200;
        info.l = true;
        info.c = 2;
        info.m = "/sdcard/update.apk";
        // With c = 2 nothing starts even at o = 200; with c = 1, o = 206 starts nothing and o =
        // 200 starts an activity.
        engine.a(info, true);
        info.c = 1;
        info.o = 206;
        engine.a(info, true);
        assertNull(shadowOf(app).getNextStartedActivity());

        info.o = 200;
        engine.a(info, true);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}
