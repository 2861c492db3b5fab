// Stand-in for the host app's startup director, which runs startup steps.
package com.tencent.mobileqq.startup.director;

public class StartupDirector {
}
