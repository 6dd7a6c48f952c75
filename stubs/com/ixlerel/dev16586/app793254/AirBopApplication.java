package com.ixlerel.dev16586.app793254;

import android.app.Application;

/**
 * Stand-in for the push-messaging client's Application base class, which is not rebuilt here:
 * it registers for nothing and only hands on Android's own Application.
 */
public class AirBopApplication extends Application {
}
