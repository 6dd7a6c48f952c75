/*
 * Base for screen tests. launch starts a player activity from its launcher intent and lets the
 * host run; the helpers then act on that screen by view id, list row or context-menu text, calling
 * settle wherever an action starts background work. Rows in a RecyclerView only exist after a
 * layout pass, so row lays the list out first. After every test, close tears down the activity and
 * then the host.
 */
package com.ixlerel.dev16586.app793254;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Drives a player screen as a user would, with Android's part done by a Host. */
abstract class ScreenDriver {
    final Host host = new Host().bindServices();
    /** Extras the launcher intent carries, as a shortcut's would. */
    final Intent extras = new Intent();
    ActivityController<Activity> controller;
    Activity screen;

    /** Starts the player from its launcher entry, as a user does. */
    @SuppressWarnings("unchecked")
    void launch(String player) throws Exception {
        LocalMediaServer.start(new File("stubs/www"));
        // The extras field must be filled before launch, since putExtras copies it into the
        // launcher intent here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Host.PREFIX + player).putExtras(extras);
        // Fails here if the manifest has no launcher entry for this player class.
        assertNotNull(host.app.getPackageManager().resolveActivity(launcher, 0));
        // setup() takes the activity through create, start and resume, so its views exist when
        // settle runs.
        controller = Robolectric.buildActivity((Class<Activity>) Class.forName(Host.PREFIX + player), launcher).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    /** Lets the services and the screen run for a while. */
    void settle() throws InterruptedException {
        // 30 rounds of pumping the host, each followed by a 10 ms sleep, take at least 300 ms per
        // call.
        for (int i = 0; i < 30; i++) {
            host.pump();
            Thread.sleep(10);
        }
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int index) {
        // Scrolling, then an exact 1000 × 4000 measure and layout, makes the RecyclerView bind a
        // holder for index; without the layout pass findViewHolderForAdapterPosition returns null
        // and itemView throws.
        list().scrollToPosition(index);
        list().measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1000, 4000);
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and picks the context menu entry with this text. */
    void contextMenu(int index, int entry) throws InterruptedException {
        // Unlike a bare pick, this lets what the chosen entry starts run before returning.
        pick(index, entry);
        settle();
    }

    /** Picks a row's context menu entry and leaves what it starts still running. */
    void pick(int index, int entry) {
        assertTrue(row(index).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // entry is a string resource id, compared with each item's text; the first match is
            // clicked, and no match fails the test, naming the text.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(entry));
    }

    static String title(Dialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

}
