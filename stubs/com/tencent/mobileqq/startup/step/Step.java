// Stand-in for the host app's startup step and its factory: a step that has nothing to do here.
package com.tencent.mobileqq.startup.step;

import com.tencent.mobileqq.startup.director.StartupDirector;

public class Step {

    public boolean step() {
        return true;
    }

    public static class AmStepFactory {

        public static Step createStep(int id, StartupDirector director, int[] children) {
            return new Step();
        }
    }
}
