/*
 * Entry MIDlet that keeps one ConnectionListScreen and a static reference to itself, so the static
 * helpers can reach its Display. launchMain() records the first DataUsageStart date and then
 * onLoad() shows the list screen.
 */
package com.eldano.mobiledesktop;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.BaseMidlet;
import unnamed.ConnectionListScreen;
import unnamed.Settings;

public class MobileDesktop
extends BaseMidlet
{
    private ConnectionListScreen screen;

    private static MobileDesktop instance;

    public MobileDesktop()
    {
        super("Mobile Desktop");
        // The instance must be set before any static helper runs, since each one dereferences it.
        instance = this;
        screen = new ConnectionListScreen(instance);
    }

    public final void launchMain()
    {
        // Set only when missing, so the recorded start date survives later launches.
        if (Settings.getDate("DataUsageStart") == null)
            Settings.setDate("DataUsageStart", new Date());

        onLoad();
    }

    public final void onLoad()
    {
        screen.hideRegisterCommand();

        Display.getDisplay(this).setCurrent(screen);
    }

    public static int getDefaultPollInterval() { return 1000; }

    public final int getDefaultIndex() { return 45; }

    public static void showDisplayable(Displayable displayable) { Display.getDisplay(instance).setCurrent(displayable); }

    public static Display getAppDisplay() { return Display.getDisplay(instance); }

    public static void showDesktop() { showDisplayable(instance.screen); }

    public static void runOnUiThread(Runnable r) { Display.getDisplay(instance).callSerially(r); }
}
