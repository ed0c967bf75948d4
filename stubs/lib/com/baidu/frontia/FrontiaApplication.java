/*
 * Stand-in for com.baidu.frontia.FrontiaApplication, the Application base class of the Baidu Frontia
 * SDK (push and cloud services), which is not available here. The app only extends it, so it is a
 * plain android.app.Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
