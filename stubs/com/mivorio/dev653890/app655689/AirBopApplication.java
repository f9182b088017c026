/*
 * Stand-in for the push-messaging SDK's application base class (not served by any registry): a plain Application.
 */
package com.mivorio.dev653890.app655689;

import android.app.Application;

public class AirBopApplication extends Application {
}
